package app.places;

/**
 * Fixed integer ids, assigned once when the class initializes.
 */
public final class ResIds {
	public static final int firstResId;
	public static final int secondResId;

	static {
		firstResId = 2131034276;
		secondResId = 2131034299;
	}
}
