/*
 * Supplies the per-venue settings of a map marker to MarkerWidget: the brand's snake-case name as
 * its name, a colour looked up from that name, the Cubano font, and a time flag taken from the
 * kilometre-unit setting.
 */
package com.veltania.hungrynow.widgets;

import app.billing.MapUtils;
import app.model2.PlaceBase;

import com.google.android.gms.maps.GoogleMap;
import com.veltania.core.widgets.MarkerWidget;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.place.Venue;

import java.util.Map;

/**
 * Marker for one venue. The brand's snake-case name serves as the marker name and picks the text
 * colour.
 */
public class CubanoMapWidget extends MarkerWidget {
	
	private final Venue model;
	
	public CubanoMapWidget(Venue model, GoogleMap map, Map<String, PlaceBase> markers) {
		
		super(model, map, markers);
		
		this.model = model;
	}
		
	@Override
	protected String getName() {
		return model.getBrand().getSnakeCaseName();
	}	
	
	@Override
	protected int getTextColor() {
		// Reads the name through getName, so a change to getName changes the colour too.
		return MapUtils.getColorByName(getName()); 
	}
	
	@Override
	protected boolean isTimeShown() {
		return AppConfig.getKilometerUnit();
	}		
	
	@Override
	protected String getKey() { 
		return "";
	}
	
	@Override
	protected String getFontName() {
		return "Cubano";
	}
}
