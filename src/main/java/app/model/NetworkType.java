/*
 * Lists the connection kinds; each constant's wire value is its ordinal, so new constants go only
 * at the end, or every value stored earlier changes meaning.
 */
package app.model;

public enum NetworkType implements ValueEnum {
    UNKNOWN,
    CELLULAR_GPRS,
    CELLULAR_1XRTT,
    CELLULAR_EVDO,
    CELLULAR_EDGE,
    CELLULAR_3G,
    CELLULAR_HSPA,
    CELLULAR_EVDV,
    DESKTOP_PASSTHRU,
    WIFI,
    CELLULAR_LTE,
    CELLULAR_EHRPD;

    @Override
    public Object[] getValues() {
        return values();
    }

    @Override
    public int getValue() {
        return ordinal();
    }
}
