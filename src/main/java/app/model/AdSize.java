/*
 * Ad size kinds; each constant's value is its ordinal, so NOT_DEFINED is 0.
 */
package app.model;

public enum AdSize implements ValueEnum {
    NOT_DEFINED,
    SMALL,
    BIG,
    SPLASH,
    BAND;
    @Override
    public Object[] getValues() {
        return values();
    }

    @Override
    public int getValue() {
        return ordinal();
    }
}
