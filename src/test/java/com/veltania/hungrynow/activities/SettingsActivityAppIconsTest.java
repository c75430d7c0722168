/*
 * Checks that starting the app downloads each app icon once, that the settings list then shows
 * those icons from the cache, and that a later start which fetches the configuration again does
 * not download them again. StandInServer records every request, and iconDownloads counts the icon
 * ones among them. The test compares that count after the first start with the count after a
 * second start, which AppHost drives at the same fix.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import app.model2.SettingsRow;
import app.util.CommonUtils;

import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SettingsActivityAppIconsTest {

    /**
     * Counts every recorded request whose URL holds the icon resource query. Nothing here resets
     * the count, so it adds up across both starts in the test.
     */
    private static long iconDownloads() {
        return StandInServer.requests().stream().filter(r -> r.contains("/Resource.ashx?t=2&")).count();
    }

    @Test
    public void theAppIconsAreDownloadedWithTheConfigurationAndShownFromTheCache() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        MainActivity main = AppHost.start(48.8570, 2.3500);
        assertEquals(3, iconDownloads());

        AppHost.tap(main.findViewById(R.id.settingsButton), 5, 5);
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(main).getNextStartedActivity()).setup();
        SettingsActivity settings = controller.get();
        ListView list = (ListView) settings.findViewById(R.id.settingsListView);
        int apps = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            SettingsRow row = (SettingsRow) list.getAdapter().getItem(i);
            // Rows without an app are headers or settings and are skipped. Only app rows carry an
            // icon.
            if (row.getApp() != null) {
                // Each row shows its own app's icon (the stand-in paints it in the app's text colour).
                ImageView icon = (ImageView) list.getAdapter().getView(i, null, list).findViewById(R.id.settingsAppIcon);
                Bitmap bitmap = ((BitmapDrawable) icon.getDrawable()).getBitmap();
                // The pixel at 48,48 of the icon bitmap must equal the app's text colour parsed
                // from its colour string.
                assertEquals(Color.parseColor(row.getApp().getTextColor()), bitmap.getPixel(48, 48));
                apps++;
            }
        }
        assertEquals(3, apps);
        controller.pause().stop().destroy();

        // The next start fetches the configuration again, as a day has passed, but not the icons.
        AppConfig.getConfigurationInfo().setDate(CommonUtils.addDays(new Date(), -1));
        // The old MainActivity is closed by hand, through back, pause, stop and destroy, so that
        // the launch below builds a fresh one and goes through the start path again.
        main.onBackPressed();
        AppHost.run(1000);
        Instrumentation android = InstrumentationRegistry.getInstrumentation();
        android.callActivityOnPause(main);
        android.callActivityOnStop(main);
        android.callActivityOnDestroy(main);
        AppHost.launch();
        AppHost.fix(48.8570, 2.3500);
        AppHost.run(6000);
        // The configuration request count reaching 2 over both starts shows it was fetched again.
        // The icon count staying at 3 shows the second start took the icons from the cache.
        assertEquals(2, StandInServer.serviceRequests(1));
        assertEquals(3, iconDownloads());
    }
}
