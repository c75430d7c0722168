/*
 * Client platforms; values are ordinals, so ANDROID is 1, IOS 2 and WINDOWS 3.
 */
package app.model;

public enum Platform implements ValueEnum {
    NOT_DEFINED, // used for enum deserialization
    ANDROID,
    IOS,
    WINDOWS;
    @Override
    public Object[] getValues() {
        return values();
    }

    @Override
    public int getValue() {
        return ordinal();
    }
}
