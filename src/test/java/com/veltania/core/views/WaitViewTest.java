/*
 * Checks that a WaitView shown then hidden, and a LoadingRefreshView enabled then hidden, both end
 * GONE. Every call is made before the looper runs, and visibility is read only after idling.
 */
package com.veltania.core.views;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import com.veltania.hungrynow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WaitViewTest {

    @Test
    public void aWaitOrLoadingViewHiddenBeforeItsFirstLayoutStaysHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        WaitView wait = (WaitView) View.inflate(activity, R.layout.wait_view, null);
        LoadingRefreshView loading = (LoadingRefreshView) View.inflate(activity, R.layout.loading_refresh_view, null);
        root.addView(wait);
        root.addView(loading);
        // A no-op click callback is set before refresh is enabled.
        loading.setClickCallback(() -> { });

        wait.show();
        wait.hide();
        loading.setRefreshEnabled(true);
        loading.hide();
        // Idling lets layout and anything posted by show or setRefreshEnabled run; both views must
        // still be GONE afterwards.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(View.GONE, wait.getVisibility());
        assertEquals(View.GONE, loading.getVisibility());
    }
}
