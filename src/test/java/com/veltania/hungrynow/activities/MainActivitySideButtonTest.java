/*
 * Checks the sponsor side button on the map for a tab set to use external images, when only its
 * disabled image is in CacheStore. The activity must still build a two-state background, with the
 * cached image in one state and a downloaded one in the other. It must also size the button widget
 * no narrower than the toggle inside it.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;

import app.adcache.CacheStore;

import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.TabConfig;
import com.veltania.hungrynow.place.TabState;

import java.io.OutputStream;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivitySideButtonTest {

    @Test
    public void aSponsorTabGetsBothImagesWhenOnlyOneIsCached() throws Exception {
        // A sponsor tab whose button images come from the service; the disabled one is still
        // cached from an earlier run, the other has to be downloaded.
        TabConfig sponsor = new TabConfig();
        sponsor.setFilters(new String[] {"McDonalds"});
        sponsor.setTabImageName("Sponsor");
        sponsor.setExternalImage(true);
        sponsor.setTabState(TabState.INACTIVE);
        // The override is set before AppHost.start, so it is already in effect when the activity
        // is created.
        AppConfig.setOverrideInfo(sponsor);
        Bitmap grey = Bitmap.createBitmap(96, 192, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.GRAY);
        // The key carries the tab image name Sponsor set above, so this entry belongs to the
        // sponsor tab.
        try (OutputStream out = CacheStore.openOutputStream("Tab_DisabledButton_Sponsor")) {
            grey.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Expires one day (86400000 ms) from now, so the entry is still current while the test
        // runs.
        CacheStore.putEntry("Tab_DisabledButton_Sponsor", new Date(System.currentTimeMillis() + 86400000L));

        MainActivity activity = AppHost.start(48.8570, 2.3500);

        View button = activity.findViewById(R.id.sponsorButton);
        View toggle = button.findViewById(R.id.sideButton);
        // The widget keeps the side art's aspect, so it is wider than the toggle it holds.
        assertTrue(button.getWidth() + " < " + toggle.getWidth(), button.getWidth() >= toggle.getWidth());
        LayerDrawable layers = (LayerDrawable) toggle.getBackground();
        StateListDrawable states = (StateListDrawable) layers.getDrawable(0);
        // Both bitmaps are sampled at their centre (48, 96 of the 96×192 size written above).
        // State 0 must hold a colour other than grey, so it is the downloaded image. State 1 must
        // be the cached grey one.
        assertEquals(Color.parseColor("#C62828"), ((BitmapDrawable) states.getStateDrawable(0)).getBitmap().getPixel(48, 96));
        assertEquals(Color.GRAY, ((BitmapDrawable) states.getStateDrawable(1)).getBitmap().getPixel(48, 96));
    }
}
