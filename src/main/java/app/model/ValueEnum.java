/*
 * Enum contract: getValues lists all constants, getValue gives one constant's number.
 */
package app.model;

public interface ValueEnum {
    Object[] getValues();
    int getValue();
}
