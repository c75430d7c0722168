/*
 * Checks the main activity's path when both location providers are off: it asks for the location
 * source settings, and when that screen comes back cancelled the map layout shows the location
 * error.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.veltania.hungrynow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityLocationOffTest {

    @Test
    public void withLocationLeftOffTheMapShowsTheLocationError() throws Exception {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // Both GPS and network are disabled before launch, so the app finds no provider at
        // startup.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        Activity activity = AppHost.launch();
        // Six seconds of looper time let startup reach its request for the settings screen.
        AppHost.run(6000);

        // The settings screen the app asks for comes back with location still off.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.intent.getAction());
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AppHost.run(3000);

        // The error is read from the body view inside mapLayout and compared exactly, capitals
        // included.
        assertEquals("LOCATION IS TURNED OFF.", ((TextView) activity.findViewById(R.id.mapLayout).findViewById(R.id.body)).getText().toString());
    }
}
