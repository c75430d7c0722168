/*
 * Inflates RateView into an activity and checks that it is visible once the looper has run. It
 * then taps the now button and checks that the listener got NOW exactly once and the view hid
 * itself.
 */
package com.veltania.core.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;


import com.veltania.hungrynow.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RateViewTest {

    @Test
    public void showsAndAnswersTheChoiceTapped() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RateView rateView = (RateView) View.inflate(activity, R.layout.rate_view, null);
        activity.setContentView(rateView);
        final List<RateView.RateChoice> choices = new ArrayList<>();
        rateView.setRateListener(new RateView.RateListener() {
            @Override
            public void onRateChoice(RateView.RateChoice choice) {
                choices.add(choice);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // Visible right after layout, with no explicit show call made.
        assertEquals(View.VISIBLE, rateView.getVisibility());

        rateView.findViewById(R.id.nowButton).performClick();
        // A second of looper time lets the hide finish before visibility is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Exactly one choice is expected, so a tap must not be reported twice.
        assertEquals(List.of(RateView.RateChoice.NOW), choices);
        assertEquals(View.GONE, rateView.getVisibility());
    }
}
