/*
 * Checks PositionItineraryView in ITINERARY mode with a departure and an arrival stored in
 * PlacePrefs. Submitting passes both places to onItinerarySubmitted. Once the destination field is
 * emptied and marked, a second submit is not reported. The test also checks that
 * AutoCompleteWidget's touch handling keeps the text when an error is set.
 */
package com.veltania.core.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.location.Location;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import app.model2.Place;
import app.places.PlacePrefs;

import com.veltania.core.widgets.AutoCompleteWidget;
import com.veltania.hungrynow.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PositionItineraryViewTest {

    /**
     * Builds a Place with only a name and a location, enough for the view to submit it and for the
     * listener to print it.
     */
    private static Place place(String name, double lat, double lng) {
        Place place = new Place();
        place.setName(name);
        // The null is cast to String to pick the Location(String) constructor over the copy
        // constructor, which would otherwise make the call ambiguous.
        Location location = new Location((String) null);
        location.setLatitude(lat);
        location.setLongitude(lng);
        place.setLocation(location);
        return place;
    }

    @Test
    public void submitsTheRouteOnlyWhileTheDestinationIsAPickedPlace() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // These stored places are what the first submit is expected to report, joined by " > ".
        PlacePrefs.setDeparturePlace(place("75001 Paris", 48.8566, 2.3522));
        PlacePrefs.setArrivalPlace(place("WC2N 5DN London", 51.5074, -0.1278));
        PositionItineraryView view = (PositionItineraryView) View.inflate(activity, R.layout.position_itinerary_view, null);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(view);
        final List<String> routes = new ArrayList<>();
        // Only onItinerarySubmitted records anything; the other callbacks do nothing and both
        // buttons report disabled.
        view.configure(new PositionItineraryView.PositionListener() {
            public void onPositionButtonClick() {
            }

            public boolean isPositionButtonEnabled() {
                return false;
            }

            public void onItineraryButtonClick() {
            }

            public boolean isItineraryButtonEnabled() {
                return false;
            }

            public void onPositionSubmitted(Place position) {
            }

            public void onItinerarySubmitted(Place from, Place to) {
                routes.add(from.getName() + " > " + to.getName());
            }

            public void onCancelled() {
            }

            public void onConfirmed() {
            }
        }, PositionItineraryView.ViewMode.ITINERARY, "app-id", "api-key", "fr");
        view.show();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.getVisibility());

        View submit = view.findViewById(R.id.submitButton);
        // This first submit uses the stored places and is the one route recorded.
        submit.performClick();
        // A destination left blank is marked as soon as it loses focus.
        AutoCompleteWidget destination = (AutoCompleteWidget) view.findViewById(R.id.secondaryInput);
        // Focusing the destination, clearing it, then moving focus to the primary input is the
        // sequence that marks the blank field.
        destination.requestFocus();
        destination.setText("");
        view.findViewById(R.id.primaryInput).requestFocus();
        // Index 2 of getCompoundDrawables is the right-hand drawable, which must be set once the
        // blank field is marked.
        assertNotNull(destination.getCompoundDrawables()[2]);
        // This second submit must add nothing, so the list still holds only the first route.
        submit.performClick();

        assertEquals(List.of("75001 Paris > WC2N 5DN London"), routes);

        // While the error icon takes the clear icon's place, a tap at the right edge keeps the text.
        destination.setText("WC2N");
        destination.setError("Required");
        long now = SystemClock.uptimeMillis();
        int right = destination.getWidth() - 1;
        // The event is handed straight to onTouch as a lone ACTION_UP at x = width - 1 and y = 5,
        // with no ACTION_DOWN before it.
        destination.onTouch(destination, MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, right, 5, 0));
        assertEquals("WC2N", destination.getTextString());
    }
}
