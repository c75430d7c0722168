/*
 * Walks a purchase through PurchaseView with BillingManager bound to BillingStandInService. The
 * product list is checked against the two configured product ids. Then the first product's buy
 * button is pressed, and the buy activity's result is fed back by hand. Order matters: register
 * the service binding, initialise BillingManager and await the latch, then set up and show the
 * view. A cancelled buy must reach the listener as exactly one BillingException with response code
 * -3.
 */
package com.veltania.core.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import app.analytics.AnalyticsManager;
import app.billing.BillingManager;

import com.android.vending.billing.BillingStandInService;
import com.veltania.hungrynow.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PurchaseViewTest {

    @Test
    public void listsTheProductsAndReportsACancelledBuy() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registering the component with this binder means a bindService call for
        // BillingStandInService is answered with the binder newBinder builds.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BillingStandInService.class), BillingStandInService.newBinder(app));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each product id is mapped to a month count, 12 and 24 here.
        Map<String, Integer> months = new HashMap<>();
        months.put("com.veltania.hungrynow.1_year", 12);
        months.put("com.veltania.hungrynow.2_years", 24);
        BillingManager.getInstance().init(activity, "key", months);
        shadowOf(Looper.getMainLooper()).idle();
        // The test waits on AnalyticsManager.initLatch and fails if it is not released within five
        // seconds.
        assertTrue(AnalyticsManager.initLatch.await(5, TimeUnit.SECONDS));

        PurchaseView purchaseView = (PurchaseView) View.inflate(activity, R.layout.purchase_view, null);
        FrameLayout root = new FrameLayout(activity);
        activity.setContentView(root);
        root.addView(purchaseView);
        final List<Exception> errors = new ArrayList<>();
        purchaseView.setup("Unlock", "Buy them", new PurchaseView.PurchaseListener() {
            @Override
            public void onPurchaseError(Exception error) {
                errors.add(error);
            }

            @Override
            public void onCancelled() {
            }

            @Override
            public void onConfirmed() {
            }
        });
        // Showing the view is what starts loading the product rows polled for below.
        purchaseView.show();
        ListView list = (ListView) purchaseView.findViewById(R.id.productList);
        // Rows arrive after asynchronous work, so the looper is pumped until two rows exist or 500
        // rounds of about 10 ms have passed.
        for (int i = 0; i < 500 && list.getChildCount() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row becomes its title and price joined by one space.
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.purchaseTitle)).getText() + " "
                    + ((TextView) list.getChildAt(i).findViewById(R.id.purchasePrice)).getText());
        }
        // Row order is not fixed, so the strings are sorted before comparing; a null comparator
        // means natural String order.
        rows.sort(null);
        assertEquals(List.of("1 year $9.99", "2 years $19.98"), rows);
        assertEquals(View.VISIBLE, purchaseView.getVisibility());

        // The stand-in's buy flow comes back cancelled, as the host hands its result on.
        list.getChildAt(0).findViewById(R.id.purchaseButton).performClick();
        ShadowActivity.IntentForResult request = null;
        // Polls up to 500 times for the buy intent the activity was asked to start for a result.
        // If none comes, request stays null and the next line throws.
        for (int i = 0; i < 500 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(activity).getNextStartedActivityForResult();
            Thread.sleep(10);
        }
        // Creating BuyActivity with the captured intent runs its own setup, which sets the result
        // code and intent read next.
        Activity buy = Robolectric.buildActivity(BillingStandInService.BuyActivity.class, request.intent).create().get();
        // The result is handed to BillingManager.onActivityResult directly, with the captured
        // request code and the buy activity's result code and intent.
        BillingManager.getInstance().onActivityResult(request.requestCode, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, errors.size());
        // The single error must be a BillingException carrying response code -3.
        assertEquals(-3, ((BillingManager.BillingException) errors.get(0)).getResponseCode());
    }
}
