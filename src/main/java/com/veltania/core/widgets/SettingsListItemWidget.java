/*
 * Fills one settings list row with an icon and a label: applyDimensions sizes the row from the
 * list style and caches the icon and label views, and setSettingsListItem then fills them, so
 * applyDimensions must run first.
 */
package com.veltania.core.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.places.Ids;
import app.model2.SettingsRow;
import app.billing.MapUtils;

import com.veltania.core.views.SettingsListAdapter;

import java.util.Locale;

/**
 * Label with icon
 */
public class SettingsListItemWidget extends LinearLayout {

	private ImageView icon;
	
	private TextWidget label;
	
	public SettingsListItemWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SettingsListItemWidget(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void applyDimensions(final SettingsListAdapter.SettingsListStyle style) {
		setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, style.rowSpacing));

		icon = (ImageView) findViewById(Ids.LIST_ICON);
		final LayoutParams iconParams = ((LayoutParams) icon.getLayoutParams());
		// Each vertical icon margin is 15% of the row height, truncated; a rowSpacing of 100 gives
		// 15 above and 15 below.
		iconParams.topMargin = iconParams.bottomMargin = (int) (style.rowSpacing * 0.15); 

		label = (TextWidget) findViewById(Ids.LIST_LABEL);
		// rowTextScale is applied in pixels and fixes the size, so the label does not auto-fit.
		label.setTextSize(style.rowTextScale);
	}
	
	/**
	 * @param item The model with the data
	 */
	public void setSettingsListItem(final SettingsRow item) {
		icon.setImageResource(item.getKey());
		final String text = MapUtils.getString(item.getValue());
		final String formattedText;
		// The resource text is used as a format pattern only when it is non-empty and the row
		// carries values; otherwise it is shown unchanged, even when empty.
		if(!TextUtils.isEmpty(text) && item.getValues() != null){
			formattedText = String.format(Locale.getDefault(), text, item.getValues());
		} else {
			formattedText = text;
		}
		label.setText(formattedText);
	}
}
