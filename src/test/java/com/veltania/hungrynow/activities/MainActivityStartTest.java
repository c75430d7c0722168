/*
 * Launches the app from its launcher intent and checks the handover from splash to map. The
 * content starts invisible. After a fix and six seconds of app time, no SplashScreenView is left
 * beside the content, the map layout is visible, and the camera and a marker sit on the fix. A
 * MessageNotificationView must also be the content's last child.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.veltania.core.views.MessageNotificationView;
import com.veltania.core.views.SplashScreenView;
import com.veltania.hungrynow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityStartTest {

    @Test
    public void startsFromTheLauncherAndShowsTheMapAfterTheSplash() throws Exception {
        Activity activity = AppHost.launch();
        assertTrue(activity instanceof MainActivity);
        ViewGroup content = (ViewGroup) activity.findViewById(R.id.contentLayout);
        // INVISIBLE rather than GONE while the splash is up.
        assertEquals(View.INVISIBLE, content.getVisibility());

        AppHost.fix(48.8570, 2.3500);
        AppHost.run(6000);

        // The splash has flipped away, the map shows the position and the server's welcome.
        ViewGroup mainView = (ViewGroup) content.getParent();
        // The content's siblings are scanned, since the splash is expected under the same parent.
        for (int i = 0; i < mainView.getChildCount(); i++) {
            assertFalse(mainView.getChildAt(i) instanceof SplashScreenView);
        }
        assertEquals(View.VISIBLE, content.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.mapLayout).getVisibility());
        GoogleMap map = AppHost.map(activity);
        assertEquals(new LatLng(48.8570, 2.3500), map.getCameraPosition().target);
        assertTrue(AppHost.markerAt(map, 48.8570, 2.3500));
        // The welcome notification is expected on top, as the last child added.
        assertTrue(content.getChildAt(content.getChildCount() - 1) instanceof MessageNotificationView);
    }
}
