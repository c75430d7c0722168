/*
 * Checks the address step when reverse geocoding fails. The geocode endpoint is made to answer
 * 500, and the edit session is set up as if the brand and photo steps had run. The address screen
 * is then opened directly. The form shows only the raw position, and it refuses to move on while
 * the street is empty.
 */
package com.veltania.hungrynow.activities;

import static com.veltania.hungrynow.activities.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.TextView;

import app.model2.EditAction;
import app.model2.EditSession;

import com.veltania.hungrynow.R;
import com.veltania.hungrynow.controller.BrandMenuPresenter;
import com.veltania.hungrynow.controller.PhotoPresenter;
import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.place.Venue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AddressStepTest {

    @Test
    public void anAddressNoGeocoderFindsIsLeftToTheUser() {
        Screens.startApp();
        // The failure is set before the screen opens, so the very first geocode request already
        // fails.
        StandInServer.failWith(StandInServer.GOOGLE + "/maps/api/geocode/json", 500);
        // The brand and photo steps of an added place.
        EditSession.setInstance(new EditSession(EditAction.ADD, new Venue()));
        new BrandMenuPresenter().setBrand(Brand.KFC);
        new PhotoPresenter().setPhoto(Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888));

        MarkerAddressActivity address = Screens.open(MarkerAddressActivity.class);
        View form = address.getWindow().getDecorView();
        // The test waits for the request for the start position, formatted to six decimals, so
        // that the failure has been handled before the fields are read.
        Screens.runUntil(() -> StandInServer.requests().stream().anyMatch(r -> r.contains("/geocode/json?latlng=48.857000,2.350000&key=")));
        AppHost.run(1000);
        assertEquals("", text(form, R.id.streetWidget));
        assertEquals(address.getString(R.string.location) + " 48.857000,2.350000", text(form, R.id.locationText));
        // The street, postal code and city must then be typed before the next step.
        address.findViewById(R.id.nextButton).performClick();
        assertNotNull(((TextView) address.findViewById(R.id.streetWidget)).getError());
        // No next screen is started while the street field carries an error.
        assertNull(Screens.nextScreen(address));
    }
}
