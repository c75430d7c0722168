package com.veltania.core.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;

import app.util.CommonUtils;
import app.places.AttrIds;
import c.c.b.event.FocusChangeDispatcher;
import app.billing.MapUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The autocomplete text widget.
 *
 */
public class AutoCompleteWidget extends AutoCompleteTextView implements View.OnTouchListener {

	/**
	 * Touch listener supplied by callers. setOnTouchListener stores it here so this widget stays
	 * the view's own listener. onTouch forwards to it only the events that miss the clear icon.
	 */
	private View.OnTouchListener touchListener;

	/**
	 * The clear icon and the error icon share the right compound drawable slot. clearIconVisible
	 * and hasError record which one is shown, and at most one is true at a time.
	 */
	private Drawable clearIcon;
	private boolean clearIconVisible;
	private Drawable errorIcon;
	private boolean hasError;
	private Drawable focusBackground;
	private Drawable blurBackground;
	
	public AutoCompleteWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs);
	}

	public AutoCompleteWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(context, attrs);
	}

	private void initAttributes(Context context, AttributeSet attrs) {
		TypedArray styles = context.obtainStyledAttributes(attrs, AttrIds.textWidget);
		String fontName = styles.getString(AttrIds.textWidgetFont);
		
		List<String> SERIF_LANGUAGES = Arrays.asList("vie", "zho", "chi", "jpn", "kor");
		String language = Locale.getDefault().getISO3Language();
		// In the layout preview the default typeface and background are kept.
		if (isInEditMode()) {
			return;
		}
		
		// getISO3Language gives three-letter codes such as "jpn". These locales always get serif,
		// whatever font is configured. A blank font name also falls back to serif.
		if (SERIF_LANGUAGES.contains(language) || CommonUtils.isBlank(fontName)) {
			setTypeface(Typeface.create(Typeface.SERIF, Typeface.NORMAL));
		} else {
			setTypeface(MapUtils.loadTypeface(fontName));
		}
		
		focusBackground = styles.getDrawable(AttrIds.textWidgetFocusBackground);
		blurBackground = styles.getDrawable(AttrIds.textWidgetBlurBackground);

		// The focus listener only fires on changes, so the starting background must come from the
		// current focus.
		if (hasFocus()) {
			MapUtils.setBackgroundCompat(this, focusBackground);
		} else {
			MapUtils.setBackgroundCompat(this, blurBackground);
		}

		styles.recycle();

		// This goes through the overridden setter, so listeners added later are chained with this
		// one rather than replacing it.
		setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// widget has been blurred while in error state
				if (!hasFocus && hasError) {
					MapUtils.setBackgroundCompat(v, blurBackground);
				} else {
					// otherwise
					MapUtils.setBackgroundCompat(v, focusBackground);
				}

				// update clear icon visibility based on new focus and text values
				if (hasFocus) {
					setClearIconVisible((CommonUtils.isBlank(getTextString())) ? false : true);
				} else {
					setClearIconVisible(false);
				}
			}
		});

		// Calling super bypasses the override. Through the override, this widget would be stored
		// as its own external listener and onTouch would call itself.
		super.setOnTouchListener(this);
	}

	/**
	 * Nothing happens unless visibility actually changes. Showing the clear icon takes over the
	 * slot from the error icon, so the error flag is dropped.
	 */
	private void setClearIconVisible(boolean visible) {
		if (clearIconVisible != visible) {
			super.setCompoundDrawables(null, null, (visible) ? clearIcon : null, null);
			clearIconVisible = visible;

			// if clear icon is visible, error icon should not be - error state
			// is over
			if (clearIconVisible) {
				hasError = false;
			}
		}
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

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);

		// if focus is lost, visibility of the clear icon should be false
		if (isFocused()) {
			setClearIconVisible((CommonUtils.isBlank(getTextString())) ? false : true);
		} else {
			setClearIconVisible(false);
		}
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// if the clear icon is shown...
		if (clearIcon != null && clearIconVisible) {
			int x = (int) event.getX();
			int y = (int) event.getY();
			// check whether a hit occurred on the relevant subregion
			boolean clickIsDeletion = x >= (this.getWidth() - this.getPaddingRight() - clearIcon.getIntrinsicWidth())
					&& x <= this.getWidth() && y >= 0 && y <= (this.getBottom() - this.getTop());

			// if it did, then clear the entered text
			if (clickIsDeletion) {
				// Every event on the icon is consumed, but the text is cleared only on ACTION_UP.
				// The resulting blank text then hides the clear icon through onTextChanged.
				if (event.getAction() == MotionEvent.ACTION_UP) {
					this.setText("");
				}
				return true;
			}
		}

		// delegate any other touch events to external listener
		if (touchListener != null) {
			return touchListener.onTouch(v, event);
		}
		return false;
	}

	/**
	 * Set the drawable for the clear icon.
	 * 
	 * @param drawable
	 *            Drawable to use when clear icon is visible.
	 */
	public void setClearIcon(Drawable drawable) {
		clearIcon = drawable;
	}

	// update error icon visibility based on the error text
	@Override
	public void setError(CharSequence error) {
		// Null or empty error text means no error. Only the compound icon shows the error state,
		// because the superclass setError is not invoked.
		boolean hasError = (error != null && error.length() > 0);
		if (this.hasError != hasError) {
			super.setCompoundDrawables(null, null, (hasError) ? errorIcon : null, null);
			this.hasError = hasError;

			// if error icon is visible, clear icon should not be - error state
			// is active
			if (this.hasError) {
				// The error icon has just replaced the clear icon in the shared slot.
				clearIconVisible = false;
			}
		}
	}

	/**
	 * Set the drawable for the error icon.
	 * 
	 * @param drawable
	 *            Drawable to use when error icon is visible.
	 */
	public void setErrorIcon(Drawable drawable) {
		errorIcon = drawable;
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

	@Override
	public void setOnTouchListener(View.OnTouchListener l) {
		// The listener is stored, not passed to super, so clear-icon hits are always checked
		// first.
		touchListener = l;
	}

	/**
	 * The overidden text setter intercepts updates that occur in a window where
	 * the widget is not in focus. In this case, the drawable states are updated
	 * as appropriate.
	 */
	@Override
	public void setText(CharSequence text, BufferType type) {
		super.setText(text, type);
		if (!hasFocus() && hasError) {
			MapUtils.setBackgroundCompat(this, blurBackground);
		} else {
			MapUtils.setBackgroundCompat(this, focusBackground);
		}
	}
}
