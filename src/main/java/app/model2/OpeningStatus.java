/*
 * Plain opening-status constants without fields or behaviour.
 */
package app.model2;

public enum OpeningStatus {
    NOT_DEFINED,
    OPEN,
    CLOSED,
    OPEN_24_HOURS,
    AUTOMATE,
    UNKNOWN
}
