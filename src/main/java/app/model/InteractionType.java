/*
 * Interaction kinds recorded for placements; DISPLAY is 1 and CLICK is 2 by ordinal.
 */
package app.model;

public enum InteractionType implements ValueEnum {
    NOT_DEFINED, DISPLAY, CLICK;
    @Override
    public Object[] getValues() {
        return values();
    }

    @Override
    public int getValue() {
        return ordinal();
    }
}
