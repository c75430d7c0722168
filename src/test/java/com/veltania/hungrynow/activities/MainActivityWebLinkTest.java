/*
 * Checks that a search answered with a web page makes the map screen open WebBrowserActivity, with
 * a url extra that points at the service.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityWebLinkTest {

    @Test
    public void aSearchAnsweredWithAWebPageOpensItInTheInAppBrowser() throws Exception {
        StandInServer.start();
        StandInServer.reset();
        StandInServer.setSearchWebPage(true);
        MainActivity activity = AppHost.start(48.8570, 2.3500);

        Intent started = shadowOf(activity).getNextStartedActivity();
        // Other activities may have been started first, so started intents are taken in order
        // until the browser one turns up. If there is none, started ends up null and the next line
        // throws.
        while (started != null && !WebBrowserActivity.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals(WebBrowserActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getStringExtra("url").contains(StandInServer.PROVIDER + "/Service.ashx?p="));
    }
}
