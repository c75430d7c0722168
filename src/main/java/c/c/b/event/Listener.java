/*
 * Callback that an EventBus invokes with each event dispatched under the name it registered for.
 */
package c.c.b.event;

public interface Listener {
  void onEvent(Event event);
}
