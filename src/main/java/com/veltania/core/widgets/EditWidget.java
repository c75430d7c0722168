package com.veltania.core.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;

import app.util.CommonUtils;
import app.places.AttrIds;
import c.c.b.event.FocusChangeDispatcher;
import app.billing.MapUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The text widget, able to support different fonts.
 * 
 */
public class EditWidget extends EditText {

	/**
	 * Both backgrounds must be set before the widget manages its background or adds a focus
	 * listener.
	 */
	private Drawable focusBackground;
	private Drawable blurBackground;
	
	public EditWidget(Context context, AttributeSet attrSet) {
		super(context, attrSet);
		initAttributes(context, attrSet);
	}

	public EditWidget(Context context, AttributeSet attrSet, int defStyle) {
		super(context, attrSet, defStyle);
		initAttributes(context, attrSet);
	}

	/**
	 * Initialize the widget with the attributes found in the XML view inflation
	 * specified for the instance.
	 * 
	 * @param context
	 *            The context of the application where the widget is used.
	 * @param attrs
	 *            A custom set of attributes configured for the view.
	 */
	private void initAttributes(Context context, AttributeSet attrs) {
		TypedArray styles = context.obtainStyledAttributes(attrs, AttrIds.textWidget);
		String fontName = styles.getString(AttrIds.textWidgetFont);
		
		List<String> SERIF_LANGUAGES = Arrays.asList("vie", "zho", "chi", "jpn", "kor");
		String language = Locale.getDefault().getISO3Language();
		// In the layout preview the default typeface and background are kept.
		if (isInEditMode()) {
			return;
		}
		
		// getISO3Language gives three-letter codes such as "kor". These locales always get serif.
		// A blank font name also falls back to serif.
		if (SERIF_LANGUAGES.contains(language) || CommonUtils.isBlank(fontName)) {
			setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		} else {
			setTypeface(MapUtils.loadTypeface(fontName));
		}

		focusBackground = styles.getDrawable(AttrIds.textWidgetFocusBackground);
		blurBackground = styles.getDrawable(AttrIds.textWidgetBlurBackground);
		// If either background is missing, the background is left as inflated and focus changes
		// are not tracked.
		if (focusBackground != null && blurBackground != null) {
			if (hasFocus()) {
				MapUtils.setBackgroundCompat(this, focusBackground);
			} else {
				MapUtils.setBackgroundCompat(this, blurBackground);
			}
	
			// This goes through the overridden setter, so later listeners are chained with this
			// one.
			setOnFocusChangeListener(new View.OnFocusChangeListener() {
				
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					// widget has been blurred while in error state
					if (!hasFocus && getError() != null) {
						MapUtils.setBackgroundCompat(v, blurBackground);
					} else {
						// otherwise
						MapUtils.setBackgroundCompat(v, focusBackground);
					}
				}
			});
		}
		
		styles.recycle();
	}
	
	
	/**
	 * Generate the the control's text as a plain string.
	 * 
	 * @return The plain text contents of the widget.
	 */
	public String getTextString() {
		Editable editable = getText();
		return (editable != null) ? editable.toString() : null;
	}
	
	/**
	 * Add the specified listener to receive focus change events. If the widget
	 * already contains a reference to a <code>FocusChangeListener</code>, the
	 * listener is "chained" to the <code>FocusChangeDispatcher</code>.
	 */
	@Override
	public void setOnFocusChangeListener(View.OnFocusChangeListener listener) {
		View.OnFocusChangeListener existingListener = getOnFocusChangeListener();
		if (existingListener != null) {
			FocusChangeDispatcher dispatcher;
			if (existingListener instanceof FocusChangeDispatcher) {
				dispatcher = (FocusChangeDispatcher) existingListener;
			} else {
				dispatcher = new FocusChangeDispatcher();
				dispatcher.addListener(existingListener);
			}
			dispatcher.addListener(listener);
			super.setOnFocusChangeListener(dispatcher);
		} else {
			super.setOnFocusChangeListener(listener);
		}
	}
	
	/**
	 * The overridden text setter intercepts updates that occur in a window where
	 * the widget is not in focus. In this case, the drawable states are updated
	 * as appropriate.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		if (isInEditMode()) {
			return;
		}

		// TextView's constructor can call setText before these fields are assigned. In that case
		// they are still null and this step is skipped.
		if(focusBackground != null && blurBackground != null) {
			if (!hasFocus() && getError() != null) {
				MapUtils.setBackgroundCompat(this, blurBackground);
			} else {
				MapUtils.setBackgroundCompat(this, focusBackground);
			}
		}
	}
	
}
