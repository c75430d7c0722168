package com.veltania.core.widgets;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.TextView;

import app.places.AttrIds;
import app.billing.MapUtils;
import app.util.CommonUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * TextView that picks the largest text size between minTextSize and maxTextSize at which the text
 * fits its laid-out bounds. It also supports an XML font, underline and all caps.
 */
public class TextWidget extends TextView {

	private interface SizeChecker {
		/**
		 * Check if the given text size fits in the available area
		 * 
		 * @param textSize The text size to check
		 * @param availableArea The available area
		 * @return -1 if the text fits, 1 if it has to get smaller
		 */
		int checkFit(float textSize, RectF availableArea);
	}

	/** Binary search for finding best size */
	private static float binarySearchSize(float start, float end, SizeChecker sizeTester, RectF availableSpace) {
		// Steps in whole units over [start, end - 1], e.g. 10..99 with a first probe at 54.5. A
		// fit records the probe, and a miss narrows the range without recording anything.
		float lastBest = start;
		float low = start;
		float high = end - 1;
		while (low <= high) {
			final float currentSize = (low + high) / 2;
			final int fitResult = sizeTester.checkFit(currentSize, availableSpace);
			if (fitResult < 0) {
				lastBest = currentSize;
				low = currentSize + 1;
			} else if (fitResult > 0) {
				high = currentSize - 1;
			} else {
				// Reached only if the checker returns 0, which the checker here never does.
				return currentSize;
			}
		}
	
		return lastBest;
	}
	
	/** The available area for the text */
	private RectF availableRect;

	/** Paint used to measure font */
	private TextPaint measurePaint;

	/** Measured bounds of the text */
	private RectF textBounds = new RectF();

	// state
	/** The max text size available */
	private float maxTextSize = 100.0f;

	/** Line spacing multiplier */
	private float lineSpacingMultiplier = 1.0f;

	/** Additional spacing */
	private float lineSpacingExtra = 0.0f;

	/** Min text size */
	private float minTextSize = 10.0f;

	/** The max lines of the text */
	private int maxLines = 1;

	/** Initialized */
	private boolean initialized;

	/** If the sizing is automatic or forced */
	private boolean autoSize = true;

	/** If the widget forces all caps */
	private boolean allCaps = false;

	/** The widget measurement stuff */
	private final SizeChecker sizeChecker = new SizeChecker() {

		@Override
		public int checkFit(float textSize, RectF availableSpace) {
			// Update the text paint object

			measurePaint.setTextSize(textSize);
			final String text = getText().toString();

			// single line
			if (maxLines == 1) {
				// One line: the height is the font spacing and the width is the advance of the
				// whole text.
				textBounds.bottom = measurePaint.getFontSpacing();
				textBounds.right = measurePaint.measureText(text);
			} else {
				// Wraps at the available width. More lines than maxLines means the size is too
				// big.
				final StaticLayout layout = new StaticLayout(text, measurePaint,
					(int) availableSpace.right, Layout.Alignment.ALIGN_CENTER, lineSpacingMultiplier,
					lineSpacingExtra, true);


				if (layout.getLineCount() > maxLines) {
					return 1;
				}

				textBounds.bottom = layout.getHeight();

				float maxWidth = -1.0f;
				for (int i = 0; i < layout.getLineCount(); i++) {
					if (maxWidth < layout.getLineWidth(i)) {
						maxWidth = layout.getLineWidth(i);
					}
				}
				// The widest wrapped line gives the width.
				textBounds.right = maxWidth;
			}

			// Places the bounds at the origin to match availableRect, whose left and top stay 0.
			textBounds.offsetTo(0, 0);
			return availableSpace.contains(textBounds) ? -1 : 1;
		}
	};

	public TextWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		readAttributes(context, attrs);
	}

	public TextWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		readAttributes(context, attrs);
	}

	/** Last width */
	private int lastWidth;

	/** Last height */
	private int lastHeight;

	/** Last text size */
	private float lastTextSize;

	/** Last fitted text */
	private String lastText;

	/** Refits the current content */
	private void refitCurrentText() {
		refitText(getText().toString());
	}

	/**
	 * Adjust the size of the font so that the text fits into the widget size
	 * 
	 * @param text The source text
	 */
	private void refitText(String text) {
		// Nothing to measure before layout params exist.
		if (getLayoutParams() == null)
			return;

		final ViewGroup.LayoutParams params = getLayoutParams();
		int targetWidth = params.width;
		int targetHeight = params.height;

		// Falls back to the measured size, which is 0 before the first measure; the zero check
		// below then skips the fit.
		if(targetWidth == ViewGroup.LayoutParams.MATCH_PARENT || targetHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
			targetWidth = getMeasuredWidth();
			targetHeight = getMeasuredHeight();
		}

		// Skips the fit during construction, with auto-size off, for empty text, for wrap_content
		// or zero size, and when text, width, height and maxTextSize match the last fit.
		if (initialized && autoSize && !TextUtils.equals(text, "") && targetWidth != ViewGroup.LayoutParams.WRAP_CONTENT && 
			targetHeight != ViewGroup.LayoutParams.WRAP_CONTENT && targetWidth != 0 && targetHeight != 0 &&
			(targetWidth != lastWidth || targetHeight != lastHeight || maxTextSize != lastTextSize || !text.equals(lastText))) {
			final int widthLimit = targetWidth - getCompoundPaddingLeft() - getCompoundPaddingRight();
			final int heightLimit = targetHeight - getCompoundPaddingBottom() - getCompoundPaddingTop();

			availableRect.right = widthLimit;
			availableRect.bottom = heightLimit;

			// create paint
			measurePaint = new TextPaint(getPaint());

			// Calls super because the override here would switch autoSize off.
			super.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				binarySearchSize(minTextSize, maxTextSize, sizeChecker, availableRect));

			//recycle
			measurePaint = null;
			
			lastWidth = targetWidth;
			lastHeight = targetHeight;
			lastTextSize = maxTextSize;
			lastText = text;
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void readAttributes(Context context, AttributeSet attrs) {
		final TypedArray attributes = context.obtainStyledAttributes(attrs, AttrIds.TEXT_WIDGET);

		// font
		final String fontFamily = attributes.getString(AttrIds.FONT_NAME);

		// languages that use the system serif font
		final List<String> serifLanguages = Arrays.asList("vie", "zho", "chi", "jpn", "kor");
		// Three-letter code, e.g. "jpn", compared with the list above.
		final String iso = Locale.getDefault().getISO3Language();
		// Layout previews stop here, so initialized stays false and nothing is fitted.
		if(isInEditMode()){
			return;
		}

		// custom font only for other languages and when a font is given
		if(serifLanguages.contains(iso) || CommonUtils.isBlank(fontFamily)){
			setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		} else {
			setTypeface(MapUtils.loadTypeface(fontFamily));
		}

		final boolean underlined = attributes.getBoolean(AttrIds.UNDERLINED, false);
		setUnderlined(underlined);

		autoSize = attributes.getBoolean(AttrIds.AUTO_SIZE, true);
		allCaps = attributes.getBoolean(AttrIds.ALL_CAPS, false);
		
		// The super constructor set the XML text while allCaps was still false, so that text is
		// upper-cased here.
		if(allCaps) {
			final CharSequence currentText = getText();
			if(currentText != null) {
				setText(currentText.toString().toUpperCase(Locale.getDefault()));
			}
		}

		minTextSize = attributes.getFloat(AttrIds.MIN_TEXT_SIZE, minTextSize);
		maxTextSize = attributes.getFloat(AttrIds.MAX_TEXT_SIZE, maxTextSize);
		attributes.recycle();

		// sanity check
		maxLines = getMaxLines();
		// No XML line limit (MAX_VALUE) becomes a single line. Refits are still skipped here
		// because initialized is false.
		if (maxLines == Integer.MAX_VALUE) {
			setMaxLines(1);
		}

		// Set last so that refits triggered during construction are ignored.
		availableRect = new RectF();
		initialized = true;
	}
	
	/**
	 * @return The upper font size
	 */
	public float getMaxTextSize() {
		return maxTextSize;
	}

	/**
	 * Reset state 
	 */
	public void reset() {
		// Restores only the upper bound. minTextSize and autoSize keep their values.
		maxTextSize = 100;
		super.setText("");
	}

	@Override
	protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		if (width != oldWidth || height != oldHeight) {
			refitCurrentText();
		}
	}

	@Override
	protected void onTextChanged(final CharSequence text, final int start, final int before,
		final int after) {
		super.onTextChanged(text, start, before, after);
		// setText also refits; the size cache stops the second call from searching again.
		refitCurrentText();
	}

	/**
	 * @param autoSize If the size of the font will adjust to the container
	 */
	public void setAutoSize(boolean autoSize) {
		this.autoSize = autoSize;
	}

	@Override
	public void setLineSpacing(float add, float mult) {
		super.setLineSpacing(add, mult);
		// Stored for the StaticLayout used in measuring.
		lineSpacingMultiplier = mult;
		lineSpacingExtra = add;
	}

	@Override
	public void setLines(int lines) {
		super.setLines(lines);
		maxLines = lines;
		refitCurrentText();
	}

	@Override
	public void setMaxLines(int maxlines) {
		super.setMaxLines(maxlines);
		maxLines = maxlines;
		refitCurrentText();
	}

	/**
	 * @param maxTextSize Upper bound
	 */
	public void setMaxTextSize(float maxTextSize) {
		this.maxTextSize = maxTextSize;
		refitCurrentText();
	}

	/**
	 * @param minTextSize Lower bound
	 */
	public void setMinTextSize(float minTextSize) {
		this.minTextSize = minTextSize;
		refitCurrentText();
	}

	@Override
	public void setSingleLine() {
		super.setSingleLine();
		maxLines = 1;
		refitCurrentText();
	}

	@Override
	public void setText(CharSequence text, BufferType type) {
		// Null is passed through without upper-casing or fitting.
		if(text != null) {
			final String fitText;
			if(allCaps){
				fitText = text.toString().toUpperCase(Locale.getDefault());
			} else {
				fitText = text.toString();
			}
			super.setText(fitText, type);
			refitText(fitText);
		} else {
			super.setText(null, type);
		}
	}

	@Override
	public void setTextSize(float size) {
		// The size is taken as pixels, not TextView's default sp. Any explicit size turns auto-fit
		// off until setAutoSize(true).
		autoSize = false;
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
	}

	public void setUnderlined(boolean underlined) {
		if(underlined) {
			setPaintFlags(getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
		} else {
			setPaintFlags(getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
		}
	}
	
	@Override
	public void setTextSize(int unit, float size) {
		autoSize = false;
		super.setTextSize(unit, size);
	}

	@Override
	public void setSingleLine(boolean singleLine) {
		super.setSingleLine(singleLine);
		if (singleLine) {
			maxLines = 1;
		} else {
			// Turning single-line off allows unlimited lines when fitting.
			maxLines = Integer.MAX_VALUE;
		}
		refitCurrentText();
	}
}
