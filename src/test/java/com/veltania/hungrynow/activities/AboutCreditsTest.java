/*
 * Opens AboutActivity, follows the film entry to CreditsActivity, and checks the credits screen.
 * Each name and its value share a text size, and the scroll animation survives a focus loss. The
 * scroll runs ten seconds, and then the activity finishes. The Screens helpers open activities,
 * click views, read the next started screen and advance the clock. Frames stay paused so the clock
 * moves only through advance until the end.
 */
package com.veltania.hungrynow.activities;

import static com.veltania.hungrynow.activities.Screens.advance;
import static com.veltania.hungrynow.activities.Screens.click;
import static com.veltania.hungrynow.activities.Screens.nextScreen;
import static com.veltania.hungrynow.activities.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.veltania.hungrynow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * A fixed screen size and density keep the pixel text sizes compared below repeatable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AboutCreditsTest {

    @Test
    public void theFilmOpensTheCreditsWhichScrollOnceAndClose() {
        AboutActivity about = open(AboutActivity.class);
        click(about, R.id._03july);
        // nextScreen gives the class name of the activity the click asked to start; the credits
        // screen is then built separately.
        assertEquals(CreditsActivity.class.getName(), nextScreen(about));

        ActivityController<CreditsActivity> controller = Robolectric.buildActivity(CreditsActivity.class).setup();
        // Frames wait for the clock, so the ten seconds of the scroll pass only as the test says.
        ShadowChoreographer.setPaused(true);
        // The scroll animation is expected to be attached once the window gains focus.
        controller.windowFocusChanged(true);
        CreditsActivity credits = controller.get();
        View layout = credits.findViewById(R.id.creditsLayout);
        // Each name and its value are sized alike, in pixels.
        TableRow row = (TableRow) ((TableLayout) credits.findViewById(R.id._03JulyTeamLayout)).getChildAt(0);
        // The two text sizes may differ by at most half a pixel.
        assertEquals(((TextView) row.getChildAt(0)).getTextSize(), ((TextView) row.getChildAt(1)).getTextSize(), 0.5f);
        Animation scroll = layout.getAnimation();
        assertNotNull(scroll);
        // Losing and getting the focus back (a dialog, the notification shade) neither restarts
        // nor ends the scroll.
        controller.windowFocusChanged(false);
        controller.windowFocusChanged(true);
        // assertSame requires the very same Animation object to still be attached, not a fresh
        // one.
        assertSame(scroll, layout.getAnimation());
        advance(5000);
        // At 5 of the 10 seconds, the scroll has started but not ended, and the activity is still
        // open.
        assertTrue(scroll.hasStarted() && !scroll.hasEnded());
        assertFalse(credits.isFinishing());
        // Let the frames run: the scroll ends ten seconds after it started, then the credits close.
        ShadowChoreographer.setPaused(false);
        // With frames resumed, 100 ms more lets the animation see that the clock has passed its
        // end.
        advance(100);
        assertTrue(credits.isFinishing());
        // The close must come no sooner than ten seconds after the scroll's start time.
        assertTrue(SystemClock.uptimeMillis() >= scroll.getStartTime() + 10000);

        // The about screen is still open behind the credits, and its back button finishes it.
        click(about, R.id.backButton);
        assertTrue(about.isFinishing());
    }
}
