/*
 * Adapts ClusterMarkerWidget for venue clusters: the text colour comes from the brand of the
 * cluster's tail, time display follows the kilometre-unit setting, and both fonts are fixed.
 */
package com.veltania.hungrynow.widgets;

import app.billing.MapUtils;
import app.model2.PlaceBase;
import app.model2.PlaceCluster;

import com.google.android.gms.maps.GoogleMap;
import com.veltania.core.widgets.ClusterMarkerWidget;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.place.Venue;

import java.util.Map;

/**
 * Cluster marker coloured by the brand name of the route's tail venue, with fixed script and
 * headline fonts.
 */
public class ThirstyMapWidget extends ClusterMarkerWidget {	
	
	private final PlaceCluster model;
	
	public ThirstyMapWidget(PlaceCluster model, GoogleMap map, Map<String, PlaceBase> markers) {
		
		super(model, map, markers);
		
		this.model = model;
	}
	
	@Override
	protected int getTextColor() {
		// The tail must be a Venue; any other PlaceBase makes this cast throw ClassCastException.
		return MapUtils.getColorByName(((Venue)this.model.getTail()).getBrand().getSnakeCaseName()); 
	}
	
	@Override
	protected boolean isTimeShown() {
		return AppConfig.getKilometerUnit();
	}	
	
	@Override
	protected String getFontName() {
		return "Thirsty Script";
	}
	
	@Override
	protected String getBigFontName() {
		return "Cubano";
	}	
}
