/*
 * Reads and writes the address fields of the venue being edited in the shared EditSession, and
 * fills them in by geocoding the session's location. Street and house number are stored on the
 * session itself. Postal code and city are stored on the Venue from session.getPlace(), so that
 * place must be a Venue or those accessors throw ClassCastException. resolveAddress tries
 * ReverseGeocodeTask first and falls back to GoogleGeocodeTask on error or no result. Every path
 * ends by calling the listener's onDone when a listener is given.
 */
package com.veltania.hungrynow.controller;

import android.location.Address;
import android.location.Location;

import app.billing.MapUtils;
import app.model2.EditSession;
import app.util.GoogleGeocodeTask;
import app.util.ReverseGeocodeTask;
import c.c.b.event.EventBus;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.place.Venue;

import java.util.Locale;

public class LocationPresenter extends EventBus {

    private EditSession session = EditSession.getInstance();

    private Venue getVenue() {
        return ((Venue)session.getPlace());
    }

    public void setPostalCode(String text) {
        getVenue().setPostalCode(text);
    }

    public void setThoroughfare(String text) {
        session.setStreet(text);
    }

    public void setSubThoroughfare(String text) {
        session.setHouseNumber(text);
    }

    public Brand getBrand() {
        return ((Venue)session.getPlace()).getBrand();
    }

    public String getLocality() {
        return getVenue().getCity();
    }

    public interface LocationReadyListener {
        void onDone();
    }

    /**
     * Returns null when the session has no location. Locale.US keeps a dot as the decimal
     * separator, so latitude 52.5 and longitude 13.4 print as 52.500000,13.400000 after the
     * localized label.
     */
    public String formatCoordinates() {
        Location loc = session.getLocation();
        String s = null;
        if (loc != null) {
            s = String.format(Locale.US, "%s %.6f,%.6f", MapUtils.getString(R.string.location),
                    loc.getLatitude(), loc.getLongitude());
        }
        return s;
    }

    public String getPostalCode() {
        return getVenue().getPostalCode();
    }

    public String getThoroughfare() {
        return session.getStreet();
    }

    public String getSubThoroughfare() {
        return session.getHouseNumber();
    }

    public void resolveAddress(final LocationReadyListener listener) {
        final Location location = session.getLocation();
        if (location != null) {
            new ReverseGeocodeTask() {
                @Override
                public void onPostExecute(Address address) {
                    if (getError() == null && address != null) {
                        // Geocoded values overwrite all four fields, house number included, only
                        // when street, city or postal code is still null, so a complete address is
                        // kept. Each field takes whatever the result holds, which may be null.
                        if (getThoroughfare() == null || getLocality() == null || getPostalCode() == null) {
                            setSubThoroughfare(address.getSubThoroughfare());
                            setThoroughfare(address.getThoroughfare());
                            setPostalCode(address.getPostalCode());
                            setLocality(address.getLocality());
                        }
                        // The Address is stored even when the fields above were left unchanged.
                        session.setAddress(address);

                        if (listener != null) {
                            listener.onDone();
                        }
                    } else {
                        // fall back to the second geocoder
                        new GoogleGeocodeTask() {
                            @Override
                            public void onPostExecute(Address address) {
                                // This path does not check getError and needs only a non-null
                                // address to fill the fields.
                                if (address != null && (getThoroughfare() == null || getLocality() == null || getPostalCode() == null)) {
                                    setSubThoroughfare(address.getSubThoroughfare());
                                    setThoroughfare(address.getThoroughfare());
                                    setPostalCode(address.getPostalCode());
                                    setLocality(address.getLocality());
                                }
                                // Runs whether or not the second lookup found anything, so the
                                // session's address may be set to null here.
                                session.setAddress(address);

                                if (listener != null) {
                                    listener.onDone();
                                }
                            }
                        }.execute(location.getLatitude(), location.getLongitude());
                    }
                }
            }.execute(location.getLatitude(), location.getLongitude());
        } else if (listener != null) {
            // Without a location no lookup runs and the listener is told at once.
            listener.onDone();
        }
    }

    public void setLocality(String text) {
        getVenue().setCity(text);
    }
}
