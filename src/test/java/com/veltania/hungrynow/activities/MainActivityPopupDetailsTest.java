/*
 * Checks what the popup fetches for a place whose search result lacked details: a place-details
 * request for phone and hours, and a reverse-geocode request when there is no address. It also
 * checks that a late geocode answer is written to the place it was asked for, not to the one shown
 * by then. Each test starts the app 0.001° north and east of the place so that its pin is the
 * nearest one, then opens the popup through Screens.
 */
package com.veltania.hungrynow.activities;

import static com.veltania.hungrynow.activities.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Point;
import android.os.Looper;
import android.view.View;

import app.model2.MarkerState;

import com.google.android.gms.maps.model.LatLng;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.place.Venue;
import com.veltania.hungrynow.views.PopupView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

/** What a popup fetches for a place that its search left short of details. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityPopupDetailsTest {

    /** Starts the app a little away from the place (its closest), taps its pin and lets the popup's requests end. */
    private static PopupView openPopupAt(double latitude, double longitude) throws Exception {
        // The 0.001° offsets put the fix about 130 m from the place (111 m north and about 70 m
        // east at these latitudes).
        PopupView popup = Screens.openPopup(AppHost.start(latitude + 0.001, longitude + 0.001), latitude, longitude);
        AppHost.run(1000);
        return popup;
    }

    @Test
    public void aGooglePlaceShowsThePhoneAndHoursOfItsDetails() throws Exception {
        // A KFC that only Google knows: its nearby search result has neither.
        PopupView popup = openPopupAt(48.853, 2.338);

        // The details request carries the place's id in placeid; the trailing & makes the id match
        // as a whole.
        assertTrue(StandInServer.requests().stream().anyMatch(r -> r.startsWith(
                "GET " + StandInServer.GOOGLE + "/maps/api/place/details/json?placeid=ChIJors-6ILi8IHn5kxsC7tVO-H&")));
        assertEquals("01 99 00 01 09", text(popup, R.id.phoneText));
        // Hours and minutes sit in four views and are joined with spaces to compare as one string.
        assertEquals("11 H00 23 H00", text(popup, R.id.restaurantFromHour) + " " + text(popup, R.id.restaurantFromMinute)
                + " " + text(popup, R.id.restaurantToHour) + " " + text(popup, R.id.restaurantToMinute));
        assertEquals(View.VISIBLE, popup.findViewById(R.id.restaurantLayout).getVisibility());
    }

    @Test
    public void aPlaceWithNoAddressShowsGooglesNearestOne() throws Exception {
        // A Subway that OpenStreetMap has without any addr: tags, and a phone whose geocoder fails.
        StandInServer.failWith(StandInServer.GOOGLE + "/maps/api/geocode/json#device", 503);
        PopupView popup = openPopupAt(51.499, -0.105);

        // The latlng parameter carries the place's coordinates with six decimals.
        assertTrue(StandInServer.requests().stream().anyMatch(r -> r.startsWith(
                "GET " + StandInServer.GOOGLE + "/maps/api/geocode/json?latlng=51.499000,-0.105000&")));
        assertEquals("8 Waterloo Rd, London", text(popup, R.id.addressText));
    }

    @Test
    public void anAddressFoundLateStaysWithItsOwnPlace() throws Exception {
        // The phone's geocoder answers the Subway without an address only after the popup has
        // moved on to another place.
        StandInServer.delay(StandInServer.GOOGLE + "/maps/api/geocode/json#device", 3000);
        // This test skips openPopupAt so the looper can be advanced by hand while the device
        // geocode is still held back by 3 s.
        MainActivity main = AppHost.start(51.4995, -0.1045);
        Point point = AppHost.map(main).getProjection().toScreenLocation(new LatLng(51.499, -0.105));
        // A press and then 2 s of looper time leave the popup shown with its geocode request still
        // pending.
        AppHost.press(main.findViewById(R.id.mapView), point.x, point.y);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        PopupView popup = Screens.find(main.getWindow().getDecorView(), PopupView.class);
        // Reads the Venue the popup is showing from its private pushPin field.
        Field shown = PopupView.class.getDeclaredField("pushPin");
        shown.setAccessible(true);
        Venue subway = (Venue) shown.get(popup);
        // A clone with its own address and no marker states serves as a second place; its display
        // text is read before the late answer arrives.
        Venue other = (Venue) subway.clone();
        other.setAddress("1 Other St");
        other.setMarkerStates(EnumSet.noneOf(MarkerState.class));
        String address = other.getDisplayText();

        // The popup is dismissed and then shown for the clone, so the delayed geocode comes back
        // while the other place is shown.
        popup.dismiss();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        popup.showPushPin(other);
        AppHost.run(5000);
        // The popup keeps the clone's address, while the late result was written to the original
        // Venue.
        assertEquals(address, text(popup, R.id.addressText));
        assertEquals("8 Waterloo Rd, London", subway.getDisplayText());
    }
}
