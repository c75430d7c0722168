/*
 * Gathers string resource ids under short names; each field copies one R.string value, so the text
 * itself lives in the string resources and can vary by locale.
 */
package app.places;

import com.veltania.hungrynow.R;

/**
 * String ids of the shared views.
 */
public final class StringIds {
	public static final int AD_LABEL = R.string.ad;
	public static final int errorRequired = R.string.errorRequired;
	public static final int hintEnter = R.string.hintEnter;
	public static final int hintFrom = R.string.hintFrom;
	public static final int queryLimitReached = R.string.queryLimitReached;
	public static final int searchFailed = R.string.searchFailed;
	public static final int subtitlePosition = R.string.subtitlePosition;
	public static final int titlePosition = R.string.titlePosition;
}
