/*
 * Runs PlaceSearchAdapter's filter against StandInServer and checks what the list and the toasts
 * show. The search helper starts a filter and pumps the main looper until its completion callback
 * fires. Android's Filter does its filtering on a worker thread and posts the result back to the
 * main thread, which is why pumping is needed. Failures injected with failWith are cleared after
 * each test.
 */
package com.veltania.core.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.places.LayoutIds;

import com.veltania.hungrynow.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class PlaceSearchAdapterTest {

    private Application app;
    private PlaceSearchAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // StandInServer is started before the adapter is built and before any search is made.
        StandInServer.start();
        adapter = new PlaceSearchAdapter(app, LayoutIds.listItem, "app-id", "api-key", "fr");
    }

    @After
    public void tearDown() {
        // Clearing failures stops an injected error code from leaking into the next test.
        StandInServer.clearFailures();
    }

    private void search(String text) throws InterruptedException {
        // A one-element array lets the anonymous listener set a flag the enclosing method can
        // read.
        final boolean[] done = {false};
        adapter.getFilter().filter(text, new Filter.FilterListener() {
            @Override
            public void onFilterComplete(int count) {
                done[0] = true;
            }
        });
        // Up to 2000 rounds of idling plus a 10 ms sleep, about 20 seconds, before the assertion
        // below gives up.
        for (int i = 0; i < 2000 && !done[0]; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(true, done[0]);
    }

    @Test
    public void listsThePlacesTheSearchReturns() throws Exception {
        search("Paris");

        // The first result's name and latitude come from the search response, and the row view
        // shows that same name.
        assertEquals("75001 Paris", adapter.getItem(0).getName());
        assertEquals(48.8566, adapter.getItem(0).getLocation().getLatitude(), 1e-6);
        TextView row = (TextView) adapter.getView(0, null, new FrameLayout(app));
        assertEquals("75001 Paris", row.getText().toString());
        // A successful search shows no toast at all.
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void aFailedOrOverQuotaSearchListsNothingAndSaysWhy() throws Exception {
        // A 500 reply must leave the list empty and toast searchFailed.
        StandInServer.failWith(StandInServer.ALGOLIA, 500);
        search("Paris");
        assertEquals(0, adapter.getCount());
        assertEquals(app.getString(R.string.searchFailed), ShadowToast.getTextOfLatestToast());

        // The same search answered with 429 must toast queryLimitReached instead, so the two
        // failures are told apart.
        StandInServer.failWith(StandInServer.ALGOLIA, 429);
        search("Paris");
        assertEquals(0, adapter.getCount());
        assertEquals(app.getString(R.string.queryLimitReached), ShadowToast.getTextOfLatestToast());
    }
}
