/*
 * Mutable holder whose public fields are read and written directly; it carries the providers still
 * pending, two latches, a search radius and the request's outcome (finished, message, error).
 */
package com.veltania.hungrynow;

import android.location.Location;

import com.veltania.hungrynow.place.MapProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * State for one request, made from a location and a country code. The other fields start empty.
 */
public class SearchRequest {
    public List<MapProvider> pendingProviders = new ArrayList<MapProvider>();
    /**
     * Both latches stay null until assigned, so their counts are set by whoever creates them.
     */
    public CountDownLatch readyLatch;
    public CountDownLatch doneLatch;
    public boolean finished;
    /**
     * Set once a batch of this request has framed the camera (BOUNDING_RECTANGLE).
     */
    public boolean framed;
    /**
     * 50000 m is 50 km.
     */
    public int radiusMeters = 50000;
    public String message;
    public String countryCode;
    public Exception error;
    public Location location;

    public SearchRequest(Location location, String countryCode) {
        this.location = location;
        this.countryCode = countryCode;
    }
}
