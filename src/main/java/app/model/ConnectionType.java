/*
 * Network connection kinds; values are ordinals, so new constants belong at the end to keep
 * existing numbers.
 */
package app.model;

public enum ConnectionType implements ValueEnum {
    NOT_DEFINED, // used for enum deserialization
    CELLULAR,
    SATELLITE,
    WIFI,
    IP_ADDRESS,
    UNKNOWN;
    @Override
    public Object[] getValues() {
        return values();
    }

    @Override
    public int getValue() {
        return ordinal();
    }
}
