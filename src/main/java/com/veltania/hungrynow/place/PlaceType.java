/*
 * Place kinds carrying explicit integer codes apart from their ordinals, so MARKER's getCode
 * returns 102.
 */
package com.veltania.hungrynow.place;

public enum PlaceType {
    NOT_DEFINED(0),
    CONFIGURATION(1),
    PLACE(2),
    STATION(3),
    ATM(4),
    MARKER(102),
    MARKER_PHOTO(103);

    private final int code;

    PlaceType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
