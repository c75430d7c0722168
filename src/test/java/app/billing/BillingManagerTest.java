/*
 * Drives BillingManager against BillingStandInService, which is registered so that a bindService
 * call for its component receives the binder from newBinder. The test initialises billing with a
 * map from product id to months, queries the inventory, starts a purchase and feeds the buy
 * activity's result back through onActivityResult. Each step completes asynchronously through
 * CompletionListener, which appends the step's error (null on success) to completions. await pumps
 * the main looper until the expected number of completions has arrived. The purchase is expected
 * to end in a BillingException and to leave no info date.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;

import app.analytics.AnalyticsManager;
import app.analytics.Settings;
import app.location.LocationActivity;
import app.model2.ProductDetails;

import com.android.vending.billing.BillingStandInService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BillingManagerTest {

    /**
     * Only created, never resumed; it hosts the purchase flow and Robolectric records the
     * activities it starts for a result.
     */
    private Activity activity;
    /**
     * One entry per completed operation, in order; a null entry means that step succeeded.
     */
    private final List<Exception> completions = new ArrayList<>();

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Connects any bindService for this component to the binder from newBinder, so
        // BillingManager talks to that service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BillingStandInService.class), BillingStandInService.newBinder(app));
        activity = Robolectric.buildActivity(LocationActivity.class).create().get();
    }

    /**
     * Waits at most about 5 seconds (500 rounds of idling plus a 10 ms sleep), then asserts the
     * exact count, so an extra completion fails as well as a missing one.
     */
    private void await(int count) throws InterruptedException {
        for (int i = 0; i < 500 && completions.size() < count; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, completions.size());
    }

    private final BillingManager.CompletionListener listener = new BillingManager.CompletionListener() {
        @Override
        public void onComplete(Exception error) {
            completions.add(error);
        }
    };

    @Test
    public void listsTheProductsAndABuyComesBackCancelledWithNoExpiry() throws Exception {
        Map<String, Integer> months = new HashMap<>();
        months.put("com.veltania.hungrynow.1_year", 12);
        // Three ids are mapped, but the inventory query below is expected to return only two
        // product details.
        months.put("com.veltania.hungrynow.1_year_", 12);
        months.put("com.veltania.hungrynow.2_years", 24);
        BillingManager billing = BillingManager.getInstance();
        billing.init(activity, "key", months);
        // Idling lets the service connection started by init be delivered on the main looper
        // before the latch is awaited.
        shadowOf(Looper.getMainLooper()).idle();
        // The purchases load at bind time, as they do at the app's start, before the menu asks.
        assertTrue(AnalyticsManager.initLatch.await(5, TimeUnit.SECONDS));

        billing.queryInventory(listener);
        await(1);
        assertNull(completions.get(0));
        List<ProductDetails> products = billing.getAvailableDetails();
        assertEquals(2, products.size());

        billing.purchase("com.veltania.hungrynow.2_years", listener);
        ShadowActivity.IntentForResult request = null;
        // The purchase starts its activity asynchronously, so the looper is idled for up to 500
        // rounds until a start-for-result request is recorded on the host.
        for (int i = 0; i < 500 && request == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            request = shadowOf(activity).getNextStartedActivityForResult();
            Thread.sleep(10);
        }
        // BuyActivity is built from the recorded intent, and create alone must set the result code
        // and intent read back below.
        Activity buy = Robolectric.buildActivity(BillingStandInService.BuyActivity.class, request.intent).create().get();
        // The host activity hands its result on, as MainActivity does.
        billing.onActivityResult(request.requestCode, shadowOf(buy).getResultCode(), shadowOf(buy).getResultIntent());

        assertEquals(2, completions.size());
        assertTrue(completions.get(1) instanceof BillingManager.BillingException);
        // The cancelled buy is expected to report response code -3, and the asserts below check
        // that no info date was stored.
        assertEquals(-3, ((BillingManager.BillingException) completions.get(1)).getResponseCode());
        assertNull(Settings.getInfoDate());
        assertFalse(Settings.isBeforeInfoDate());
    }
}
