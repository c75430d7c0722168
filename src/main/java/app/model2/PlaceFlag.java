/*
 * Place flags, each a single bit, so that a set of flags can be stored as one integer mask.
 */
package app.model2;

import java.util.EnumSet;

import app.model.ValueEnum;

public enum PlaceFlag implements ValueEnum {
    NOT_DEFINED(0x00),
    CREATED(0x01),
    UPDATED(0x02),
    DELETED(0x04),
    VALIDATED(0x08),
    INVALIDATED(0x10),
    PENDING(0x20),
    EXCLUDED(0x40),
    OUT_OF_STOCK(0x80);

    PlaceFlag(final int value) {
        this.value = value;
    }

    private final int value;

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public Object[] getValues() {
        // Returns every constant, as the ValueEnum interface requires.
        return PlaceFlag.values();
    }

    /**
     * Decodes a bit mask into the set of flags it contains.
     */
    public static EnumSet<PlaceFlag> fromMask(final int mask) {
        EnumSet<PlaceFlag> result = EnumSet.noneOf(PlaceFlag.class);
        PlaceFlag[] values = PlaceFlag.values();

        for (int i = 0, j = values.length; i < j; i++)
        {
            int value = values[i].getValue();
            // A flag is included when all of its bits are set in the mask, so 0x05 decodes to
            // CREATED and DELETED. NOT_DEFINED, whose value is zero, is never added.
            if (value != 0 && (mask & value) == value)
            {
                result.add(values[i]);
            }
        }

        return result;
    }
}
