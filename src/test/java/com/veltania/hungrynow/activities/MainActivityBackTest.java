/*
 * Checks back handling on the map screen: the first back closes the open menu without finishing,
 * and the second finishes the activity. Each press is followed by running the clock, so the menu's
 * hiding and the exit can play out.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.veltania.hungrynow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityBackTest {

    @Test
    public void backClosesTheMenuFirstThenFinishes() throws Exception {
        MainActivity activity = AppHost.start(48.8570, 2.3500);
        View menu = AppHost.openMenu(activity);

        activity.onBackPressed();
        AppHost.run(1000);
        assertEquals(View.GONE, menu.getVisibility());
        assertFalse(activity.isFinishing());

        activity.onBackPressed();
        // The second press gets two seconds of clock before finishing is checked.
        AppHost.run(2000);
        assertTrue(activity.isFinishing());
    }
}
