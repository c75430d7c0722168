/*
 * Tab states whose numeric value is the ordinal, as getValue shows, so reordering the constants
 * changes the numbers 0 to 4.
 */
package com.veltania.hungrynow.place;

import app.model.ValueEnum;

public enum TabState implements ValueEnum {

    /** 0. Not defined */
    NOT_DEFINED,
    /** 1. Active */
    ACTIVE,
    /** 2. Inactive */
    INACTIVE,
    /** 3. Disabled */
    DISABLED,
    /** 4. Hidden */
    HIDDEN;

    @Override
    public Object[] getValues() {
        return TabState.values();
    }

    @Override
    public int getValue() {
        return ordinal();
    }
}
