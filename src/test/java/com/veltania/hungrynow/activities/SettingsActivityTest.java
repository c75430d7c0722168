/*
 * Drives the settings screen under Robolectric. It checks the order of the labelled rows and the
 * number of app rows, and that tapping a row opens the right screen or intent. It also checks that
 * the sound and distance switches flip the stored settings, and that adding a place depends on
 * location being on. setUp starts the app through Screens and opens SettingsActivity. row finds a
 * row by its label, and tap and toggle act on that row and then let the main looper run, so the
 * screen has answered before each assert.
 */
package com.veltania.hungrynow.activities;

import static com.veltania.hungrynow.activities.Screens.answer;
import static com.veltania.hungrynow.activities.Screens.click;
import static com.veltania.hungrynow.activities.Screens.idle;
import static com.veltania.hungrynow.activities.Screens.message;
import static com.veltania.hungrynow.activities.Screens.nextScreen;
import static com.veltania.hungrynow.activities.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;

import app.location.LocationActivity;
import app.model2.EditAction;
import app.model2.EditSession;
import app.model2.SettingsRow;
import app.places.Ids;
import app.util.Prefs;

import com.veltania.core.views.MessageView;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    private LocationActivity host;
    private SettingsActivity settings;
    private ListView list;

    @Before
    public void setUp() {
        // The host is kept so the location test can reach its LocationManager.
        host = Screens.startApp();
        settings = open(SettingsActivity.class);
        list = settings.findViewById(R.id.settingsListView);
    }

    /**
     * Returns the adapter position of the first row whose value equals the label resource id. When
     * no row matches it fails the test, so a removed or relabelled row breaks the test at once.
     */
    private int row(int label) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((SettingsRow) list.getAdapter().getItem(i)).getValue() == label) {
                return i;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private void tap(int position) {
        // The click goes through the list's item click listener, with the position passed both as
        // position and as id and with no row view.
        list.performItemClick(null, position, position);
        idle();
    }

    /** Taps the switch of an on/off row. */
    private void toggle(int label) {
        int position = row(label);
        // The row view is built on its own from the adapter rather than taken from the list's
        // children. Its Ids.LEFT_ICON child is the switch that gets clicked.
        View switchRow = list.getAdapter().getView(position, null, list);
        switchRow.findViewById(Ids.LEFT_ICON).performClick();
        idle();
    }

    @Test
    public void rowsOpenTheirScreensAndSwitchTheSettings() {
        // The rows, the three apps the configuration offers in France among them.
        List<Integer> labels = new ArrayList<>();
        // App rows are only counted. Rows whose value is 0 carry no label and are left out, so
        // only labelled rows are compared, in their order.
        int apps = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SettingsRow item = (SettingsRow) list.getAdapter().getItem(i);
            if (item.getApp() != null) {
                apps++;
            } else if (item.getValue() != 0) {
                labels.add(item.getValue());
            }
        }
        assertEquals(List.of(R.string.selectFavorites, R.string.addMissing, R.string.applications, R.string.contact,
                R.string.feedback, R.string.shareApp, R.string.rateApp, R.string.tools, R.string.sound,
                R.string.distanceUnit, R.string.about), labels);
        assertEquals(3, apps);

        tap(row(R.string.selectFavorites));
        assertEquals(FavoritesActivity.class.getName(), nextScreen(settings));
        tap(row(R.string.feedback));
        assertEquals(FeedbackActivity.class.getName(), nextScreen(settings));
        tap(row(R.string.about));
        assertEquals(AboutActivity.class.getName(), nextScreen(settings));
        tap(row(R.string.shareApp));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(settings).getNextStartedActivity().getAction());
        tap(row(R.string.rateApp));
        // Tapping rate is checked only by the "rate" preference it leaves behind.
        assertNotNull(Prefs.getString("rate"));
        // The row right after the applications header is the first app row. Its tap must open a
        // store page for that app.
        tap(row(R.string.applications) + 1);
        assertTrue(shadowOf(settings).getNextStartedActivity().getData().toString().startsWith("market://details?id=com.example."));

        // Sound is on and France counts in kilometres until the switches turn them over.
        assertTrue(AppConfig.getSoundOn());
        assertTrue(AppConfig.getKilometerUnit());
        // Toggling sound twice shows that the switch turns the setting back on as well as off.
        toggle(R.string.sound);
        toggle(R.string.distanceUnit);
        assertFalse(AppConfig.getSoundOn());
        assertFalse(AppConfig.getKilometerUnit());
        toggle(R.string.sound);
        assertTrue(AppConfig.getSoundOn());

        // Adding a place asks for presence first; continuing starts the brand step with a new session.
        tap(row(R.string.addMissing));
        // Answering yes to the presence question is what lets the brand step start.
        answer(message(settings), true);
        assertEquals(MarkerBrandActivity.class.getName(), nextScreen(settings));
        assertEquals(EditAction.ADD, EditSession.getInstance().getAction());

        // The logo and back both return to the map.
        click(settings, R.id.logoButton);
        assertEquals(MainActivity.class.getName(), nextScreen(settings));
        // Back opens the map too, and it also finishes the settings screen.
        click(settings, R.id.backButton);
        assertEquals(MainActivity.class.getName(), nextScreen(settings));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void addingAPlaceNeedsTheLocation() {
        // The session is cleared first, so the null check at the end proves the tap created none.
        EditSession.setInstance(null);
        // Location off: a message only.
        shadowOf(host.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(host.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        tap(row(R.string.addMissing));
        MessageView message = message(settings);
        assertEquals(View.VISIBLE, message.getVisibility());
        // The yes button's row is hidden, so the message offers no way to go on. No screen opens
        // and no session is made.
        assertEquals(View.GONE, ((View) message.findViewById(Ids.yesButton).getParent()).getVisibility());
        assertNull(nextScreen(settings));
        assertNull(EditSession.getInstance());
    }
}
