// Stand-in for the Play Store's billing service: answers as for a user who has paid for nothing.
// It lists no purchases, gives details for every product asked, and its buy screen comes back
// cancelled. Only a test's own call to addOwnedPurchase can make it report a purchase.
package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Locale;

public class BillingStandInService extends Service {
    private static final int OK = 0;
    private static final int USER_CANCELED = 1;
    private static final int ITEM_ALREADY_OWNED = 7;
    private static final int ITEM_NOT_OWNED = 8;

    /**
     * Owned purchases as {purchase data JSON, signature}; empty unless a test adds one.
     */
    private static final ArrayList<String[]> owned = new ArrayList<>();

    /**
     * For tests only: makes the service report this purchase as owned.
     */
    public static void addOwnedPurchase(String purchaseDataJson, String signature) {
        synchronized (owned) {
            owned.add(new String[]{purchaseDataJson, signature});
        }
    }

    /**
     * The binder a host hands to bindService (the context makes the buy screen's PendingIntent).
     */
    public static IInAppBillingService.Stub newBinder(Context context) {
        return new StandInBinder(context.getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return newBinder(this);
    }

    private static String field(String purchaseData, String name) {
        try {
            return new JSONObject(purchaseData).optString(name);
        } catch (JSONException e) {
            return "";
        }
    }

    private static final class StandInBinder extends IInAppBillingService.Stub {
        private final Context context;

        StandInBinder(Context context) {
            this.context = context;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
            ArrayList<String> details = new ArrayList<>();
            for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
                // "com.example.2_years_" gives the title "2 years" and twice the 1-year price.
                String title = sku.substring(sku.lastIndexOf('.') + 1).replace('_', ' ').trim();
                String count = title.replaceAll("^(\\d+).*$", "$1");
                int units = count.matches("\\d+") ? Integer.parseInt(count) : 1;
                try {
                    // The Play Store's details also carry fields such as price_amount_micros and
                    // price_currency_code. Each entry here has only these five fields, with a
                    // US-dollar price built from the leading number: units 2 gives $19.98.
                    details.add(new JSONObject()
                            .put("productId", sku)
                            .put("type", type)
                            .put("price", String.format(Locale.US, "$%.2f", units * 9.99))
                            .put("title", title)
                            .put("description", title)
                            .toString());
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", OK);
            reply.putStringArrayList("DETAILS_LIST", details);
            return reply;
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
            Bundle reply = new Bundle();
            synchronized (owned) {
                for (String[] purchase : owned) {
                    if (sku.equals(field(purchase[0], "productId"))) {
                        reply.putInt("RESPONSE_CODE", ITEM_ALREADY_OWNED);
                        return reply;
                    }
                }
            }
            // developerPayload and type are not used here, while the Play Store hands the payload
            // back in the purchase data.
            Intent intent = new Intent(context, BuyActivity.class).putExtra("sku", sku);
            reply.putInt("RESPONSE_CODE", OK);
            reply.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, intent,
                    PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
            return reply;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
            ArrayList<String> items = new ArrayList<>();
            ArrayList<String> data = new ArrayList<>();
            ArrayList<String> signatures = new ArrayList<>();
            synchronized (owned) {
                // Every owned purchase is a one-time product ("inapp").
                for (String[] purchase : "inapp".equals(type) ? owned : new ArrayList<String[]>()) {
                    items.add(field(purchase[0], "productId"));
                    data.add(purchase[0]);
                    signatures.add(purchase[1]);
                }
            }
            Bundle reply = new Bundle();
            reply.putInt("RESPONSE_CODE", OK);
            reply.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
            reply.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
            reply.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
            return reply;
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
            synchronized (owned) {
                for (String[] purchase : owned) {
                    if (field(purchase[0], "purchaseToken").equals(purchaseToken)) {
                        owned.remove(purchase);
                        return OK;
                    }
                }
            }
            return ITEM_NOT_OWNED;
        }
    }

    /**
     * The purchase screen: nothing is ever paid, so it closes at once as cancelled by the user.
     */
    public static class BuyActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
            finish();
        }
    }
}
