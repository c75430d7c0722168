/*
 * Drives the whole add-a-place flow on a 360x640 dp screen: from the map into the settings,
 * through the brand, photo and address screens, and back to the map, where the marker popup
 * submits the place. Each step uses follow to pick up the activity the previous screen started. It
 * uses click or AppHost.run to let the app's background work and main looper settle before
 * checking. At the end it reads what StandInServer received, one pin report and a photo keyed by
 * the pin's id, and checks that the edit session is gone.
 */
package com.veltania.hungrynow.activities;

import static com.veltania.hungrynow.activities.Screens.find;
import static com.veltania.hungrynow.activities.Screens.follow;
import static com.veltania.hungrynow.activities.Screens.message;
import static com.veltania.hungrynow.activities.Screens.runUntil;
import static com.veltania.hungrynow.activities.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import app.model2.EditSession;
import app.model2.PlaceFlag;

import com.veltania.hungrynow.R;
import com.veltania.hungrynow.place.Brand;
import com.veltania.hungrynow.views.MarkerPopupView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AddPlaceTest {

    /**
     * Runs the main looper for a second after the click, so that the click's background work and
     * any screen change have landed before the next read.
     */
    private static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        AppHost.run(1000);
    }

    @Test
    public void aPlaceAddedFromTheSettingsIsSubmittedWithItsPhotoFromTheMap() throws Exception {
        // The server is started and reset before the app launches, so that the counts asserted at
        // the end (one pin report, one photo) can come from this run.
        StandInServer.start();
        StandInServer.reset();
        ActivityController<MainActivity> main = Screens.startMain();

        // Settings, from the navigation bar of the map, then the presence question.
        ActivityController<SettingsActivity> settings = Screens.openSettingsRow(main, R.string.addMissing);
        Screens.answer(message(settings.get()), true);

        // Brand: the next step opens once a brand is chosen.
        ActivityController<MarkerBrandActivity> brand = follow(settings, MarkerBrandActivity.class);
        // The next button is disabled until a brand is tapped; it is checked both before and after
        // the tap.
        assertFalse(brand.get().findViewById(R.id.nextButton).isEnabled());
        // Six brands fit the screen: nothing to scroll, so neither arrow shows.
        assertEquals(View.GONE, brand.get().findViewById(R.id.leftArrows).getVisibility());
        assertEquals(View.GONE, brand.get().findViewById(R.id.rightArrows).getVisibility());
        Screens.tapBrand(brand.get().findViewById(R.id.settingsGrid), "Kfc");
        AppHost.run(1000);
        assertTrue(brand.get().findViewById(R.id.nextButton).isEnabled());
        click(brand.get(), R.id.nextButton);

        // Photo: the camera's picture comes back as the result of its request.
        ActivityController<MarkerPhotoActivity> photo = follow(brand, MarkerPhotoActivity.class);
        assertFalse(photo.get().findViewById(R.id.nextButton).isEnabled());
        click(photo.get(), R.id.captureButton);
        Intent capture = shadowOf(photo.get()).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // A 640x480 bitmap of one colour is returned under the "data" extra, the shape
        // ACTION_IMAGE_CAPTURE uses for its thumbnail result. receiveResult hands it to the
        // activity as the answer to the request recorded just above.
        Bitmap picture = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.rgb(200, 40, 40));
        shadowOf(photo.get()).receiveResult(capture, Activity.RESULT_OK, new Intent().putExtra("data", picture));
        AppHost.run(500);
        assertNotNull(((ImageView) photo.get().findViewById(R.id.photoImage)).getDrawable());
        assertTrue(photo.get().findViewById(R.id.nextButton).isEnabled());
        click(photo.get(), R.id.nextButton);

        // Address: filled in from the reverse geocode of the position, the nearest known address.
        MarkerAddressActivity address = follow(photo, MarkerAddressActivity.class).get();
        View form = address.getWindow().getDecorView();
        // The reverse geocode finishes in the background, so the test waits until the city field
        // is filled before reading all four fields.
        runUntil(() -> text(form, R.id.cityWidget).length() > 0);
        assertEquals("70", text(form, R.id.streetNumberWidget));
        assertEquals("Rue de Rivoli", text(form, R.id.streetWidget));
        assertEquals("75004", text(form, R.id.postalCodeWidget));
        assertEquals("Paris", text(form, R.id.cityWidget));
        click(address, R.id.nextButton);

        // Back on the map, the marker popup submits the pin, then its photo, and thanks.
        Intent back = shadowOf(address).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        main.restart().newIntent(back).resume();
        // find may return null until the popup is added, so the lookup is null-checked before its
        // visibility is read.
        runUntil(() -> find(main.get().getWindow().getDecorView(), MarkerPopupView.class) != null
                && find(main.get().getWindow().getDecorView(), MarkerPopupView.class).getVisibility() == View.VISIBLE);
        find(main.get().getWindow().getDecorView(), MarkerPopupView.class).findViewById(R.id.submitButton).performClick();
        // The photo is sent after the pin, so waiting on the photo means both uploads are done.
        // The extra second lets the thanks message appear.
        runUntil(() -> StandInServer.photos().size() == 1);
        AppHost.run(1000);
        assertEquals(1, StandInServer.pinReports().size());
        JSONObject pin = new JSONObject(StandInServer.pinReports().get(0));
        JSONObject place = pin.getJSONObject("push_pin");
        // "a" holds the street number and street joined by a space ("70" + " " + "Rue de Rivoli").
        // "as" holds the CREATED flag value and "t" the chosen brand's value.
        assertEquals("70 Rue de Rivoli", place.getString("a"));
        assertEquals(PlaceFlag.CREATED.getValue(), place.getInt("as"));
        assertEquals(Brand.KFC.getValue(), place.getInt("t"));
        // The photo map is keyed by the id from the pin report. The first two bytes, 0xFF 0xD8,
        // are the JPEG start-of-image marker, so the bitmap went up encoded as JPEG.
        byte[] jpeg = StandInServer.photos().get(pin.getString("id"));
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(View.VISIBLE, message(main.get()).getVisibility());
        assertNull(EditSession.getInstance());
    }
}
