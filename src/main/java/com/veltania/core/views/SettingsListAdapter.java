/*
 * Turns SettingsRow items into settings list rows. Spacer and separator rows are created fresh on
 * each call, while app, section, seekbar, switch and default rows reuse a convertView of the
 * matching widget class and are then rebound to their row. One gradient PaintDrawable, built in
 * the constructor, is the pressed background for app and default rows.
 */
package com.veltania.core.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Space;

import app.places.DrawableIds;
import app.places.LayoutIds;
import app.model2.SettingsRow;
import app.billing.MapUtils;

import com.veltania.core.widgets.SettingsApplicationWidget;
import com.veltania.core.widgets.SettingsListItemWidget;
import com.veltania.core.widgets.SettingsSectionWidget;
import com.veltania.core.widgets.SettingsSeekbarWidget;
import com.veltania.core.widgets.SettingsSwitchWidget;

import java.util.List;

/**
 * Builds a different widget for each row type, and a null type falls back to DEFAULT. Each row
 * type is its own view type, so the list passes back only a recycled row of the same type, and
 * every reused row is bound again to its new position.
 */
public class SettingsListAdapter extends ArrayAdapter<SettingsRow> {

	/**
	 * rowSpacing sets the spacer heights in getView; the other values are passed on to the
	 * widgets.
	 */
	public static class SettingsListStyle {
		public int rowSpacing; public float textScale; public float rowTextScale;
	}

	private final List<SettingsRow> items;
	private final PaintDrawable background;
	private final SettingsListStyle style;
	private final LayoutInflater inflater;

	public SettingsListAdapter(Context context, SettingsListStyle style, List<SettingsRow> items) {
		super(context, LayoutIds.settingsListItem, items);
		this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.style = style;
		this.items = items;

		ShapeDrawable.ShaderFactory shaderFactory = new ShapeDrawable.ShaderFactory() {

			@Override
			public Shader resize(int width, int height) {
				// White at the edges, translucent grey from 2% to 98% of the height; MIRROR only
				// matters outside that height.
				Shader shader=new LinearGradient(0, 0, 0, height, new int[] { 0xFFFFFFFF, 0x45B4ADA8,
						0x45B4ADA8, 0xFFFFFFFF }, new float[] { 0, .02f, .98f, 1 }, Shader.TileMode.MIRROR);
				return shader;
			}};

		background = new PaintDrawable();
		background.setShape(new RectShape());
		background.setShaderFactory(shaderFactory);
	}

	@Override
	public int getViewTypeCount() {
		// One view type per RowType constant, so every ordinal returned below falls in the range 0
		// to this count minus one, as the list requires.
		return SettingsRow.RowType.values().length;
	}

	@Override
	public int getItemViewType(int position) {
		SettingsRow.RowType type = items.get(position).getType();
		// A null type counts as DEFAULT, the same choice getView makes.
		return (type != null ? type : SettingsRow.RowType.DEFAULT).ordinal();
	}

	@SuppressLint("InflateParams")
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {

    // A position past the end gives null rather than an exception.
    if (position > items.size() - 1)
      return null;

    View view = null;

    SettingsRow row = items.get(position);
    SettingsRow.RowType type = SettingsRow.RowType.DEFAULT;

    if (row.getType() != null)
    	type = row.getType();

    switch (type) {
	  	case SPACE:

	  		Space space = new Space(getContext());
	  		// Two thirds of rowSpacing in integer arithmetic: 30 gives 20, 31 gives 20 as well.
	  		// Width 0 lets the list stretch it.
	  		space.setLayoutParams(new AbsListView.LayoutParams(0, style.rowSpacing * 2 / 3));

	  		return space;

	  	case ROW_SPACE:

	  		Space rowSpace = new Space(getContext());
	  		rowSpace.setLayoutParams(new AbsListView.LayoutParams(0, style.rowSpacing));
	  		return rowSpace;

	  	case APP:

	  		SettingsApplicationWidget applicationWidget = null;

	  		// instanceof is also false for a null convertView, so that case inflates a new widget.
	  		if (convertView instanceof SettingsApplicationWidget) {
	  			applicationWidget = (SettingsApplicationWidget)convertView;
	  		} 
	  		else {
	  			applicationWidget = (SettingsApplicationWidget) inflater.inflate(LayoutIds.settingsApplication, null);
	  			// Style and pressed background are set only when inflating; a reused widget
	  			// already has them.
	  			applicationWidget.applyStyle(style);

	  			StateListDrawable drawable = new StateListDrawable();
	  			drawable.addState(new int[] { android.R.attr.state_pressed }, this.background);
	  			drawable.addState(new int[] {}, null);
	  			MapUtils.setBackgroundCompat(applicationWidget, drawable);
	  		}

	  		applicationWidget.setSettingsListItem(row);
	  		view = applicationWidget;
	  		break;

	  	case SECTION_TITLE:

	  		SettingsSectionWidget sectionWidget = null;

	  		if (convertView instanceof SettingsSectionWidget) {
	  			sectionWidget = (SettingsSectionWidget)convertView;
	  		} 
	  		else {
	  			sectionWidget = (SettingsSectionWidget) inflater.inflate(LayoutIds.settingsSection, null);
	  			sectionWidget.applyDimensions(style);
	  		}

	  		sectionWidget.setSettingsListItem(row);
	  		view = sectionWidget;
	  		break;

	  	case SEPARATOR:

	  		// A new full-width separator stretched by FIT_XY on each call; a convertView is never
	  		// reused here.
	  		ImageView sview = new ImageView(getContext());
	  		sview.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT));
	  		sview.setScaleType(ImageView.ScaleType.FIT_XY);
	  		sview.setImageResource(DrawableIds.separator);

	  		return sview;

	  	case SEARCH_RADIUS:
	  	case LOCKED_SEARCH_RADIUS: 
	  	{
	  		SettingsSeekbarWidget widget = null;

	  		if (convertView instanceof SettingsSeekbarWidget) {
	  			widget = (SettingsSeekbarWidget) convertView;
	  		}
	  		else {
	  			widget = (SettingsSeekbarWidget) inflater.inflate(LayoutIds.settingsSeekbar, null);
	  		}
	  		// Key, value, lock and adapter are bound on every call, so a reused seekbar serves this
	  		// row.
	  		widget.configure(style, row.getKey(), row.getValue(), (type == SettingsRow.RowType.LOCKED_SEARCH_RADIUS), row.getAdapter());

	  		view = widget;
	  		break;
	  	}
	  	case ON_OFF:
	  	case DISTANCE_UNIT:
	  	case LOCKED_ON_OFF:
	  	{
	  		SettingsSwitchWidget switchWidget = null;

	  		if (convertView instanceof SettingsSwitchWidget) {
	  			switchWidget = (SettingsSwitchWidget) convertView;
	  		} 
	  		else {
	  			switchWidget = (SettingsSwitchWidget) inflater.inflate(LayoutIds.settingsSwitch, null);
	  		}
	  		boolean locked = (type == SettingsRow.RowType.LOCKED_ON_OFF);
	  		boolean distance = (type == SettingsRow.RowType.DISTANCE_UNIT);

	  		// DISTANCE_UNIT gets the unit icon on the left and the selector on the right,
	  		// LOCKED_ON_OFF gets the lock icon on the left and 0 on the right, and ON_OFF gets 0
	  		// on both sides.
	  		int leftRes = (distance ? DrawableIds.distanceUnitIcon : (locked ? DrawableIds.lockIcon : 0));
	  		int rightRes = (distance ? DrawableIds.distanceUnitSelector : 0);

	  		// As with the seekbar, the row is bound on every call; a recycled switch comes from a
	  		// row of the same type, so the icons it keeps for a 0 are this type's.
	  		switchWidget.configure(style, row.getKey(), row.getValue(), leftRes, rightRes, locked, row.getAdapter());

	  		view = switchWidget;
	  		break;
	  	}
	  	// Covers DEFAULT and any type without its own case above.
	  	default:

	  		SettingsListItemWidget widget = null;

	  		if (convertView instanceof SettingsListItemWidget) {
	  			widget = (SettingsListItemWidget)convertView;
	  		} 
	  		else {
	  			widget = (SettingsListItemWidget) inflater.inflate(LayoutIds.settingsListItem, null);
	  			widget.applyDimensions(style);

	  			StateListDrawable drawable = new StateListDrawable();
	  			drawable.addState(new int[] { android.R.attr.state_pressed }, background);
	  			drawable.addState(new int[] {}, null);
	  			MapUtils.setBackgroundCompat(widget, drawable);
	  		}

	  		widget.setSettingsListItem(row);
	  		view = widget;
	  		break;
  	}

		return view;
	}
}
