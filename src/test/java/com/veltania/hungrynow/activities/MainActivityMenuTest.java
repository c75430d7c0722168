/*
 * Checks the menu's settings. It opens the menu, sets every seekbar row to progress 30 and flips
 * the first two switch rows. It then checks the orientation lock and keep-screen-on right away,
 * and the saved radius and one new search after the menu closes. The count of searches is taken
 * before and after, so only the increase is tested.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.veltania.core.widgets.SettingsSeekbarWidget;
import com.veltania.core.widgets.SettingsSwitchWidget;
import com.veltania.hungrynow.AppConfig;
import com.veltania.hungrynow.R;
import com.veltania.hungrynow.views.MenuView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityMenuTest {

    @Test
    public void theMenuOpensAndItsRadiusLandscapeAndStandbySettingsTakeEffect() throws Exception {
        MainActivity activity = AppHost.start(48.8570, 2.3500);
        // The count of kind-2 requests made during startup is the baseline for the single extra
        // search expected after closing.
        int searches = StandInServer.serviceRequests(2);
        MenuView menu = AppHost.openMenu(activity);
        assertEquals(View.VISIBLE, menu.getVisibility());
        ViewGroup rows = (ViewGroup) menu.findViewById(R.id.menuListView);
        List<SettingsSwitchWidget> switches = new ArrayList<>();
        // Only the list's laid-out children are walked; switches are collected in screen order and
        // then used by position.
        for (int i = 0; i < rows.getChildCount(); i++) {
            View row = rows.getChildAt(i);
            if (row instanceof SettingsSeekbarWidget) {
                ((SeekBar) row.findViewById(R.id.seekbar)).setProgress(30);   // 5 km
            } else if (row instanceof SettingsSwitchWidget) {
                switches.add((SettingsSwitchWidget) row);
            }
        }
        // The switches are picked by position, so reordering the menu rows changes which settings
        // these clicks flip.
        switches.get(0).findViewById(R.id.leftIcon).performClick();   // landscape: off
        switches.get(1).findViewById(R.id.leftIcon).performClick();   // standby: disabled
        // Both effects apply on the click itself, before the menu closes.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
        // Keep-screen-on is checked on the parent of contentLayout, not on the layout itself.
        assertTrue(((View) activity.findViewById(R.id.contentLayout).getParent()).getKeepScreenOn());

        // The radius is saved when the menu closes, and the places are searched again with it.
        menu.findViewById(R.id.closeButton).performClick();
        AppHost.run(2000);
        assertEquals(View.GONE, menu.getVisibility());
        // Progress 30 is saved as a radius of 5 only when the menu closes, and the close brings
        // exactly one new kind-2 search.
        assertEquals(5, AppConfig.getSearchRadius());
        assertEquals(searches + 1, StandInServer.serviceRequests(2));
    }
}
