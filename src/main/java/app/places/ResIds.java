/*
 * Holds two fixed integer resource identifiers, set once in a static block.
 */
package app.places;

public final class ResIds {
	public static final int selectedTextColor;
	public static final int thumbColor;

	static {
		selectedTextColor = 2131034276;
		thumbColor = 2131034299;
	}
}
