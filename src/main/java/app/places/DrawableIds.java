/*
 * Gathers drawable resource ids under short names; each field copies one R.drawable value, so
 * renaming a drawable means changing its line here, or the build fails.
 */
package app.places;

import com.veltania.hungrynow.R;

/**
 * Drawable ids of the shared views.
 */
public final class DrawableIds {
	public static final int checkmark = R.drawable.checkmark;
	public static final int clearIcon = R.drawable.clear_icon;
	public static final int distanceUnitIcon = R.drawable.distance_unit_icon;
	public static final int distanceUnitSelector = R.drawable.distance_unit_selector;
	public static final int errorIcon = R.drawable.error_icon;
	public static final int lockIcon = R.drawable.lock_icon;
	public static final int positionIcon = R.drawable.position_icon;
	public static final int separator = R.drawable.separator;
}
