/*
 * Removes the LOCKED marker state from a queue of places step by step through a Handler, so
 * visible items unlock with a 50 ms gap between them. replaceItems cancels any pending step, keeps
 * the items not yet reached, combines them with the new ones via MapUtils.union and restarts from
 * the front.
 */
package app.billing;

import android.os.Handler;

import app.model2.MarkerState;
import app.model2.PlaceBase;

import java.util.EnumSet;
import java.util.List;

public class MessageQueueRunner {
    private List<PlaceBase> items;
    private final Handler handler = new Handler();
    private int index = 0;

    // Unlocks the queued items one by one, pausing after each item that is neither excluded nor filtered
    private final Runnable runner = new Runnable() {
        @Override
        public void run() {
            // Excluded or filtered items are unlocked in the same pass without a pause; reaching
            // the end resets index and drops the list.
            while (index < items.size()) {
                PlaceBase item = items.get(index++);
                EnumSet<MarkerState> state = item.getMarkerStates();
                state.remove(MarkerState.LOCKED);
                item.setMarkerStates(state);
                if (!state.contains(MarkerState.EXCLUDED) && !state.contains(MarkerState.FILTERED)) {
                    handler.postDelayed(this, 50);
                    return;
                }
            }
            index = 0;
            items = null;
        }
    };

    public void replaceItems(List<PlaceBase> items) {
        if (this.items != null) {
            handler.removeCallbacks(runner);
            this.items = MapUtils.union(this.items.subList(index, this.items.size()), items);
        } else {
            this.items = items;
        }
        index = 0;
        handler.post(runner);
    }
}
