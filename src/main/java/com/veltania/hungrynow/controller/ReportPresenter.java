/*
 * Works on the venue of the EditSession that was current when the presenter was built. It reads
 * the venue's text and brand. It fills the session's address by reverse geocoding the original
 * place, with a second geocoder as fallback. It reports the original place through a PushPin
 * posted by a JsonPostTask. On success the place is marked pending and the global session is
 * cleared.
 */
package com.veltania.hungrynow.controller;

import android.location.Address;
import android.location.Location;

import app.analytics.AnalyticsManager;
import app.model2.EditSession;
import app.model2.MapPlace;
import app.model2.PlaceFlag;
import app.model2.PushPin;
import app.util.GoogleGeocodeTask;
import app.util.ReverseGeocodeTask;
import c.c.b.event.EventBus;
import com.veltania.hungrynow.network.JsonPostTask;
import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.place.Venue;

import java.util.EnumSet;
import java.util.UUID;

/**
 * Sends a pin that marks the session's original place DELETED.
 */
public class ReportPresenter extends EventBus {

    public interface ReportCallback {
        void onComplete(Exception ex);
    }

    /**
     * Captured at construction, so a session replaced later is not seen.
     */
    private EditSession session = EditSession.getInstance();

    /**
     * Returns null when no session existed at construction.
     */
    public String getAddressText() {
        if (session != null) {
            Venue v = (Venue) session.getPlace();
            return v.getDisplayText();
        }
        return null;
    }

    public Brand getBrand() {
        return ((Venue)session.getPlace()).getBrand();
    }

    public void refreshLocation() {
        // Uses the original place's location, not the edited one.
        Location location = session.getOriginal().getLocation();
        new ReverseGeocodeTask() {
            @Override
            public void onPostExecute(Address address) {
                // Only a result with no error and a non-null address is taken; anything else falls
                // through to the second geocoder.
                if (getError() == null && address != null) {
                    session.setAddress(address);
                } else {
                    // fall back to the second geocoder
                    new GoogleGeocodeTask() {
                        @Override
                        public void onPostExecute(Address address) {
                            // The fallback's result is stored as given, null included.
                            session.setAddress(address);
                        }
                    }.execute(location.getLatitude(), location.getLongitude());
                }
            }
        }.execute(location.getLatitude(), location.getLongitude());

    }

    public void sendReport(String comment, String email, final ReportCallback callback) {
        AnalyticsManager am = AnalyticsManager.getInstance();
        am.setCustomId(email);
        // The pin carries the last analytics location, not the place's location.
        PushPin pin = new PushPin(am.getLastLocation());
        pin.setId(UUID.randomUUID());
        // The country is null until an address has been set, for example before refreshLocation
        // has finished.
        pin.setCountry(session.getAddress() != null ? session.getAddress().getCountryCode() : null);
        final Venue vOrig = (Venue)session.getOriginal();
        final MapPlace v;
        // A place with no uuid is sent as a full copy under a new uuid. A known place is sent as
        // an empty Venue holding only its uuid.
        if (vOrig.getUuid() == null) {
            v = vOrig.clone();
            v.setUuid(UUID.randomUUID());
        } else {
            v = new Venue();
            v.setUuid(vOrig.getUuid());
        }
        // setStates replaces every flag with DELETED alone.
        v.setStates(EnumSet.of(PlaceFlag.DELETED));
        pin.setPlace(v);
        pin.setComment(comment);
        pin.setEmail(email);

        new JsonPostTask() {
            @Override
            protected void onPostExecute(Void v) {
                Exception ex = getError();
                // On failure the original place and the session are left unchanged; on success the
                // place becomes PENDING and the session is cleared.
                if (ex == null) {
                    // Copying the sent uuid back means an unknown place keeps the random uuid it
                    // was reported under, while a known place keeps its own.
                    vOrig.setUuid(pin.getPlace().getUuid());
                    vOrig.setStates(EnumSet.of(PlaceFlag.PENDING));
                    // Clearing the global session does not clear this presenter's own field, which
                    // still refers to the old session.
                    EditSession.setInstance(null);
                }
                if (callback != null) {
                    callback.onComplete(ex);
                }
            }
        }.execute(pin);
    }
}
