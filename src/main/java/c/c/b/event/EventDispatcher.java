/*
 * Contract for subscribing and unsubscribing Listener objects under an event name, and for
 * dispatching an Event.
 */
package c.c.b.event;

/**
 * Something listeners can subscribe to by event name; events carry their dispatcher as payload.
 */
public interface EventDispatcher {
  void addListener(String event, Listener listener);

  void removeListener(String event, Listener listener);

  void dispatch(Event event);
}
