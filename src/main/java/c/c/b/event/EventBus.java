/*
 * Keeps listener lists keyed by event name. On dispatch it stamps the event with the owner as
 * payload and calls that name's listeners in registration order on the calling thread. The map is
 * guarded by locking on it, and each list is copy-on-write.
 */
package c.c.b.event;

import android.util.Log;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus implements EventDispatcher {
  private static final String TAG = "e";

  private HashMap<String, CopyOnWriteArrayList<Listener>> listeners = new HashMap<>();
  private EventDispatcher owner;

  public EventBus() {
    this(null);
  }

  public void addListener(String event, Listener listener) {
    synchronized (listeners) {
      CopyOnWriteArrayList<Listener> list = listeners.get(event);

      if (list == null) {
        list = new CopyOnWriteArrayList<>();
        listeners.put(event, list);
      }

      // Adding the same listener twice makes it run twice for each event.
      list.add(listener);
    }
  }

  public void dispatch(Event event) {
    if (event == null) {
      Log.e(TAG, "can not dispatch null event");
      return;
    }

    String eventName = event.getName();

    // set owner of event
    event.setPayload(owner);

    CopyOnWriteArrayList<Listener> list;

    // Only the lookup is locked, and the loop walks a snapshot of the list, so listeners added or
    // removed during dispatch take effect from the next event.
    synchronized (listeners) {
      list = listeners.get(eventName);
    }

    if (list == null) {
      return;
    }

    for (Listener listener : list) {
      listener.onEvent(event);
    }
  }

  public void clearListeners() {
    synchronized (listeners) {
      listeners.clear();
    }

    owner = null;
  }

  public void removeListener(String event, Listener listener) {
    synchronized (listeners) {
      CopyOnWriteArrayList<Listener> list = listeners.get(event);

      if (list == null) {
        return;
      }

      // This removes a single occurrence, and a list left empty is dropped from the map.
      list.remove(listener);

      if (list.size() == 0) {
        listeners.remove(event);
      }
    }
  }

  /**
   * With a null argument the bus owns itself, so the payload is non-null until clearListeners.
   */
  public EventBus(EventDispatcher owner) {
    this.owner = owner != null ? owner : this;
  }
}
