/*
 * Inflates the switch layout into this LinearLayout from both constructors, so its child views
 * exist as soon as the widget is built, with no configuration step.
 */
package com.veltania.core.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import app.places.LayoutIds;

/**
 * Switch inflated from its layout
 */
public class SwitchWidget extends LinearLayout {

	public SwitchWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout();
	}

	public SwitchWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		inflateLayout();
	}

	private void inflateLayout() {
		inflate(getContext(), LayoutIds.SWITCH, this);
	}
}
