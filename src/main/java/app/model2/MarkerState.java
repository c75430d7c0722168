/*
 * Marker display states, with a fixed priority order used to pick a single state from a set.
 */
package app.model2;

import java.util.EnumSet;

public enum MarkerState {
    NOT_DEFINED,

    VISIBLE,

    CLOSEST,

    POPUP,

    CLUSTERED,

    FILTERED,

    EXCLUDED,

    LOCKED;

    /**
     * Returns the state of highest priority contained in the set.
     */
    public static MarkerState highestPriorityState(final EnumSet<MarkerState> states) {
        // States are checked from highest to lowest priority: LOCKED, EXCLUDED, FILTERED,
        // CLUSTERED, POPUP, CLOSEST, VISIBLE. For {VISIBLE, POPUP} the result is POPUP, and an
        // empty set gives NOT_DEFINED. A null set throws NullPointerException.
        if (states.contains(MarkerState.LOCKED)) {
            return MarkerState.LOCKED;
        }

        if (states.contains(MarkerState.EXCLUDED)) {
            return MarkerState.EXCLUDED;
        }

        if (states.contains(MarkerState.FILTERED)) {
            return MarkerState.FILTERED;
        }

        if (states.contains(MarkerState.CLUSTERED)) {
            return MarkerState.CLUSTERED;
        }

        if (states.contains(MarkerState.POPUP)) {
            return MarkerState.POPUP;
        }

        if (states.contains(MarkerState.CLOSEST)) {
            return MarkerState.CLOSEST;
        }

        if (states.contains(MarkerState.VISIBLE)) {
            return MarkerState.VISIBLE;
        }

        return MarkerState.NOT_DEFINED;
    }
}
