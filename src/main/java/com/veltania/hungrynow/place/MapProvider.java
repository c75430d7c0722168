/*
 * Four constants with no fields or methods; NOT_DEFINED is first.
 */
package com.veltania.hungrynow.place;

public enum MapProvider {
    NOT_DEFINED,
    THIRD_OF_JULY,
    GOOGLE,
    OPEN_STREET_MAP
}
