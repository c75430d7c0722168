/*
 * Checks the billing error path: buying the first product from the first menu row starts an
 * activity for a result, and a RESULT_OK with no data makes the activity show the general billing
 * error with its code.
 */
package com.veltania.hungrynow.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.veltania.hungrynow.R;
import com.veltania.hungrynow.views.MenuView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MainActivityPurchaseTest {

    @Test
    public void aPurchaseResultThatCannotBeReadShowsTheGeneralBillingError() throws Exception {
        MainActivity activity = AppHost.start(48.8570, 2.3500);
        MenuView menu = AppHost.openMenu(activity);
        ListView rows = (ListView) menu.findViewById(R.id.menuListView);
        rows.performItemClick(rows.getChildAt(0), 0, 0);   // "Unlock features"
        ListView products = null;
        // Polls up to 500 rounds, each running the looper for 100 ms and sleeping 10 ms of real
        // time for background work, until the product list has children.
        for (int i = 0; i < 500 && (products == null || products.getChildCount() == 0); i++) {
            AppHost.run(100);
            Thread.sleep(10);
            // The product list is looked up in the menu's last child, the view the row click
            // opened.
            products = (ListView) menu.getChildAt(menu.getChildCount() - 1).findViewById(R.id.productList);
        }
        products.getChildAt(0).findViewById(R.id.purchaseButton).performClick();
        ShadowActivity.IntentForResult request = null;
        // Same polling for the purchase request; if none comes within 500 rounds, request stays
        // null and the next line throws.
        for (int i = 0; i < 500 && request == null; i++) {
            AppHost.run(100);
            Thread.sleep(10);
            request = shadowOf(activity).getNextStartedActivityForResult();
        }

        // The purchase screen answers OK with no data.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        AppHost.run(1000);
        // The missing result data is reported as code 6 in the body text.
        assertEquals("The purchase failed (code 6).", ((TextView) activity.findViewById(R.id.body)).getText().toString());
    }
}
