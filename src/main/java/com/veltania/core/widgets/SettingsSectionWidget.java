/*
 * Shows a section header row in the settings list: applyDimensions sizes the row and caches the
 * header text view, and setSettingsListItem later writes the row's value into it, so it needs
 * applyDimensions first.
 */
package com.veltania.core.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import app.places.Ids;
import app.model2.SettingsRow;

import com.veltania.core.views.SettingsListAdapter;

/**
 * Section header label
 */
public class SettingsSectionWidget extends FrameLayout {

	private TextWidget headerText;
	
	public SettingsSectionWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsSectionWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void applyDimensions(final SettingsListAdapter.SettingsListStyle style) {
		// Header rows are 90% of a normal row's height, truncated; a rowSpacing of 100 gives 90.
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (style.rowSpacing * 0.9)));

		headerText = (TextWidget) findViewById(Ids.SECTION_TEXT);
		headerText.setTextSize(style.textScale);
	}
	
	/**
	 * @param item The model with the data
	 */
	public void setSettingsListItem(final SettingsRow item) {
		headerText.setText(item.getValue());
	}
}
