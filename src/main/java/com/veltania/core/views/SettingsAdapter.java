/*
 * Shows SelectionState items as SettingsItemWidget rows, configured with the fixed size, scale,
 * style and service type given to the constructor. When the list offers no recycled view, the
 * widget already built for that position is returned again from widgets, so each position is
 * inflated and configured at most once on that path. Since every row reports disabled, the list
 * itself treats no row as clickable, and the SelectionListener reaches the widgets only through
 * configure.
 */
package com.veltania.core.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import app.places.LayoutIds;
import app.model2.SelectionState;
import app.model2.ServiceType;

import com.veltania.core.widgets.SettingsItemWidget;

public class SettingsAdapter extends ArrayAdapter<SelectionState> {

	public static interface SelectionListener {
		 public abstract void onSelected(SelectionState state);
	}

	private SelectionState[] items;
	/**
	 * One slot per item, sized from items in the constructor and filled lazily by getView.
	 */
	private SettingsItemWidget[] widgets;
	private int layoutWidth;
	private int layoutHeight;
	private float iconScale;
	private float textScale;
	private boolean useButtonStyle = false;
	private Context context;
	private SelectionListener listener;
	private ServiceType itemType;

	public SettingsAdapter(Context context, SelectionState[] items, int layoutWidth, int layoutHeight, float iconScale, float textScale, 
			boolean useButtonStyle, ServiceType itemType) {

		super(context, LayoutIds.settingsItem, items);
		this.context = context;
		this.items = items;
		this.layoutWidth = layoutWidth;
		this.layoutHeight = layoutHeight;
		this.iconScale = iconScale;
		this.textScale = textScale;
		this.useButtonStyle = useButtonStyle;
		this.itemType = itemType;
		this.widgets = new SettingsItemWidget[items.length];
	}

	/**
	 * Only widgets configured after this call get the listener; a widget already cached keeps the
	 * one passed when it was created.
	 */
	public void setListener(SelectionListener listener) {
		this.listener = listener;
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		SelectionState model = items[position];
		SettingsItemWidget view = null;

		// A recycled widget is given this position's model; it keeps the configuration it was
		// created with.
		if (convertView != null) {
			view = (SettingsItemWidget)convertView;
			view.setSelectionModel(model);
		} 
		else {
			// Widgets are cached per position
			view = widgets[position];

			// A cached widget is returned as it is, without setSelectionModel being called again.
			if (view == null) {

				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = (SettingsItemWidget)inflater.inflate(LayoutIds.settingsItem, null);

				view.configure(listener, layoutWidth, layoutHeight, iconScale, textScale, useButtonStyle, itemType);
				view.setSelectionModel(model);
				widgets[position] = view;
			}
		}

		return view;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return false;
	}
}
