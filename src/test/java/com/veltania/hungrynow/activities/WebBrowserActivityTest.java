/*
 * Opens WebBrowserActivity with a url extra and checks that the page loads in its WebView, that a
 * followed link stays in that view, and that the back button first steps back through the history
 * and then closes the screen. The test adds the history entries to the shadow WebView itself, one
 * per page.
 */
package com.veltania.hungrynow.activities;

import static com.veltania.hungrynow.activities.Screens.click;
import static com.veltania.hungrynow.activities.Screens.find;
import static com.veltania.hungrynow.activities.Screens.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.veltania.hungrynow.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebBrowserActivityTest {

    @Test
    public void theLinkOpensInsideAndBackWalksTheHistoryThenLeaves() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebBrowserActivity.class)
                .putExtra("url", "https://www.example.org/menu");
        WebBrowserActivity browser = open(WebBrowserActivity.class, intent);
        // find looks for the WebView inside the layout container, since the test reaches it
        // through that container.
        WebView web = find(browser.findViewById(R.id.webViewLayout), WebView.class);
        assertEquals("https://www.example.org/menu", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("https://www.example.org/menu");

        // A link followed on the page (or a redirect) stays in the browser, which loads it itself
        // rather than as a second load of its own.
        assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.org/offers"));
        assertEquals("https://www.example.org/menu", shadowOf(web).getLastLoadedUrl());
        shadowOf(web).pushEntryToHistory("https://www.example.org/offers");

        // With two entries in the history, the first press goes back once and keeps the screen
        // open. The second press finds nothing more to go back to and finishes the activity.
        click(browser, R.id.buttonLayout);
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        assertFalse(browser.isFinishing());
        click(browser, R.id.buttonLayout);
        assertTrue(browser.isFinishing());
    }
}
