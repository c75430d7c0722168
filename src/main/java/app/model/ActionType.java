/*
 * Action kinds exchanged as integers; getValue is the ordinal, so reordering constants changes
 * their wire numbers.
 */
package app.model;

public enum ActionType implements ValueEnum {
    NOT_DEFINED, // used for enum deserialization
    APP,
    APP_LINK,
    WEB_LINK,
    RATE,
    SHARE,
    NATIVE_WEB_LINK,
    ITINERARY,
    CLOSEST_PUSHPIN,
    TAB_ACTIVE;
    @Override
    public Object[] getValues() {
        return values();
    }

    @Override
    public int getValue() {
        return ordinal();
    }
}
