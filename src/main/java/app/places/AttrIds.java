/*
 * Gathers styleable arrays and attribute indexes for the custom widgets. Each index is a position
 * inside its own array and only has meaning on a TypedArray obtained with that array. So
 * imageWidgetScale must be read with imageWidget, and the TextWidget indexes with TEXT_WIDGET or
 * textWidget.
 */
package app.places;

import com.veltania.hungrynow.R;

/**
 * Styleables of the custom widgets. TextWidget, EditWidget and AutoCompleteWidget share one.
 */
public final class AttrIds {
	public static final int[] TEXT_WIDGET = R.styleable.TextWidget;
	public static final int FONT_NAME = R.styleable.TextWidget_fontName;
	public static final int UNDERLINED = R.styleable.TextWidget_underlined;
	public static final int AUTO_SIZE = R.styleable.TextWidget_autoSize;
	public static final int ALL_CAPS = R.styleable.TextWidget_allCaps;
	public static final int MIN_TEXT_SIZE = R.styleable.TextWidget_minTextSize;
	public static final int MAX_TEXT_SIZE = R.styleable.TextWidget_maxTextSize;

	/**
	 * The same array and fontName index as TEXT_WIDGET and FONT_NAME, under other names.
	 */
	public static final int[] textWidget = R.styleable.TextWidget;
	public static final int textWidgetFont = R.styleable.TextWidget_fontName;
	public static final int textWidgetFocusBackground = R.styleable.TextWidget_focusBackground;
	public static final int textWidgetBlurBackground = R.styleable.TextWidget_blurBackground;

	public static final int[] imageWidget = R.styleable.ImageWidget;
	public static final int imageWidgetScale = R.styleable.ImageWidget_scale;
}
