/*
 * Contract for a named event to which a dispatcher can attach a payload.
 */
package c.c.b.event;

public interface Event {
  String getName();

  void setPayload(Object value);
}
