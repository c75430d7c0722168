/*
 * Named event whose payload the dispatcher fills in; subclasses read it through the protected
 * field.
 */
package c.c.b.event;

public class BaseEvent implements Event {
  private String name;
  protected Object payload;

  public BaseEvent(String name) {
    this.name = name;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public void setPayload(Object value) {
    payload = value;
  }
}
