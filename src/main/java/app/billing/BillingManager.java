/*
 * Manages in-app purchases through a bound billing service. init binds the service and loads owned
 * purchases on a background thread. queryInventory also fetches product details. purchase first
 * consumes an earlier purchase of the same product, then launches the buy flow, whose result comes
 * back through onActivityResult. Each operation goes through runWithService, which either runs its
 * callback at once with the bound service or binds first and delivers the callback on a Handler of
 * the binding thread; blocking service calls run on new threads and post results back through a
 * Handler. Loaded purchases and product details are cached in fields, and verified purchases
 * update the expiry date, account and analytics records kept in Settings, PlacePrefs and
 * AnalyticsManager; the shared instance needs an activity from init before other calls.
 */
package app.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;

import com.android.vending.billing.IInAppBillingService;

import app.analytics.AnalyticsManager;
import app.analytics.Settings;
import app.model.ClientInfo;
import app.model.DateRange;
import app.model.LocationInfo;
import app.model.Platform;
import app.model.Subscription;
import app.model2.ProductDetails;
import app.model2.Purchase;
import app.places.PlacePrefs;
import app.util.CommonUtils;
import app.util.Predicate;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;

public class BillingManager {
    /**
     * Response codes returned by the billing service, where 0 means success; describeResponseCode
     * turns these into names for error messages.
     */
    private static final int RESULT_ERROR_USER_CANCELED = 1;
    private static final int RESULT_ERROR_SERVICE_UNAVAILABLE = 2;
    private static final int RESULT_ERROR_BILLING_UNAVAILABLE = 3;
    private static final int RESULT_ERROR_ITEM_UNAVAILABLE = 4;
    private static final int RESULT_ERROR_DEVELOPER_ERROR = 5;
    private static final int RESULT_ERROR_ERROR = 6;
    private static final int RESULT_ERROR_ITEM_ALREADY_OWNED = 7;
    private static final int RESULT_ERROR_ITEM_NOT_OWNED = 8;

    /**
     * Request code passed to startIntentSenderForResult in BuyIntentLauncher; onActivityResult
     * ignores any result that does not carry it.
     */
    private static final int BUY_PURCHASE_REQUEST_CODE = 10001;

    /**
     * Negative codes for failures detected locally (bad signature, payload mismatch, canceled
     * flow), kept apart from the service's non-negative codes.
     */
    private static final int RESULT_ERROR_INVALID_RESPONSE_SIGNATURE = -1;
    private static final int RESULT_ERROR_INVALID_DEVELOPER_PAYLOAD = -2;
    private static final int RESULT_ERROR_CANCELED = -3;

    /**
     * Encoded bind intent action, decoded once in the static block below; runWithService uses only
     * the decoded value.
     */
    private static final String SERVICE_ACTION = "z+Z0Fv0K7KE7KgQkbgoe7WrC7jda9QjkujokTkN2LgD5QcXldVHyA9u2JjUJaX1BMsBN6A==";

    private static final String SERVICE_PACKAGE = "z+Z0Fv0K7KE7KgQkbgoe7WrC7g==";

    /**
     * Decoded action and target package that runWithService uses to build the explicit bind
     * intent.
     */
    private static String serviceAction;
    private static String servicePackage;
    private static BillingManager instance = new BillingManager();


    static {
        // Both strings are decoded at class load with CommonUtils.decodeBase64Xor and the shared
        // MapUtils.salt key, so they are ready before runWithService first runs.
        byte[] key = MapUtils.salt;
        serviceAction = CommonUtils.decodeBase64Xor(SERVICE_ACTION, key);
        servicePackage = CommonUtils.decodeBase64Xor(SERVICE_PACKAGE, key);
    }


    /**
     * Set by init and cleared by disconnect; used for binding, for the package name in every
     * service call and for launching the buy intent.
     */
    Activity activity;
    /**
     * Set once the connection reports connected; when it is set, runWithService skips binding.
     */
    IInAppBillingService billingService;
    private ServiceConnection serviceConnection;
    /**
     * Null until loadPurchases loads them, and loadPurchases does nothing once it is set; consumes
     * remove entries and onActivityResult adds them.
     */
    List<Purchase> purchases;
    /**
     * Product details from the last inventory query; null means not loaded, which makes
     * getAvailableDetails return null and lets InventoryQueryCallback fetch them.
     */
    List<ProductDetails> skuDetails;
    private String publicKey;
    /**
     * Listener of the purchase whose buy flow is on screen; BuyIntentLauncher sets it, and
     * onActivityResult calls it once and then clears it.
     */
    CompletionListener pendingListener;
    /**
     * Maps each product id to the months it adds. Its keys are the ids requested in the inventory
     * query, and lookups unbox the value, so every product id met in purchases or details must be
     * a key.
     */
    Map<String, Integer> skuMonths;


    public void init(Activity activity, String publicKey, Map<String, Integer> skuMonths) {
        this.activity = activity;
        this.publicKey = publicKey;
        this.skuMonths = skuMonths;

        // A new latch is set before binding and counted down after the load attempt, whether it
        // succeeded or threw, so code waiting on it is always released once loading ends.
        AnalyticsManager.initLatch = new CountDownLatch(1);

        // The load runs on its own thread because onServiceReady may be called on the binding
        // thread's Handler, and getPurchases blocks.
        runWithService(new ServiceCallback() {
            public void onServiceReady(final IInAppBillingService service) {
                (new Thread(new Runnable() {
                    public void run() {
                        try {
                            loadPurchases(service);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }

                        if (AnalyticsManager.initLatch != null) {
                            AnalyticsManager.initLatch.countDown();
                        }
                    }
                })).start();
            }
        });
    }

    /**
     * Unbinds if a connection exists, logging any unbind failure, then drops the connection and
     * activity references; BillingServiceConnection also calls this when the service disconnects.
     */
    public void disconnect() {
        try {
            if (serviceConnection != null) {
                activity.unbindService(serviceConnection);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        serviceConnection = null;
        activity = null;
    }

    public void queryInventory(CompletionListener listener) {
        runWithService(new InventoryQueryCallback(this, listener));
    }

    /**
     * Returns null until an inventory query has stored details. Otherwise it drops the product
     * currently held in PlacePrefs and keeps only the first product for each month count. For A (1
     * month), B (1 month) and C (12 months) with A held, B and C are returned; with nothing held,
     * A and C are returned and B is skipped as a second 1-month offer.
     */
    public List<ProductDetails> getAvailableDetails() {
        if (skuDetails != null) {
            final Purchase placePurchase = PlacePrefs.getPurchase();
            final String currentProductId = placePurchase != null ? placePurchase.getProductId() : null;
            List<ProductDetails> skuDetails = CommonUtils.filter(this.skuDetails, new Predicate<ProductDetails>() {
                public boolean test(ProductDetails details) {
                    return !CommonUtils.equalsNullSafe(details.getProductId(), currentProductId);
                }
            });
            Set<Integer> availableMonths = new HashSet<>();
            List<ProductDetails> availableSkuDetails = new ArrayList<>();
            for (ProductDetails details : skuDetails) {
                // Unboxing throws if this product id has no entry in skuMonths.
                int months = skuMonths.get(details.getProductId());
                if (!availableMonths.contains(months)) {
                    availableSkuDetails.add(details);
                    availableMonths.add(months);
                }
            }
            return availableSkuDetails;
        }
        return null;
    }

    /**
     * Consumes any earlier purchase of the same sku, then starts the buy flow; the listener gets
     * the outcome, directly on failure or later from onActivityResult.
     */
    public void purchase(String sku, CompletionListener listener) {
        runWithService(new PurchaseCallback(this, sku, listener));
    }

    /**
     * The host activity must forward its results here. A result counts as a purchase only with
     * response code 0, a signature valid under publicKey and a developer payload equal to the
     * encrypted install id sent by BuyIntentLauncher. Any exception, including one from a
     * purchases list that was never loaded, becomes the error passed to the pending listener.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == BUY_PURCHASE_REQUEST_CODE) {
            Exception error = null;
            if (resultCode == Activity.RESULT_OK) {
                try {
                    int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                    if (responseCode != 0) {
                        error = new BillingException("Invalid response: " + describeResponseCode(responseCode), responseCode);
                    } else {
                        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                        if (!MapUtils.verifySignature(publicKey, purchaseData, dataSignature)) {
                            error = new BillingException("Invalid response code: " + RESULT_ERROR_INVALID_RESPONSE_SIGNATURE, RESULT_ERROR_INVALID_RESPONSE_SIGNATURE);
                        } else {
                            Purchase purchase = new Purchase(purchaseData);
                            // Recomputes the payload exactly as BuyIntentLauncher built it, so the
                            // comparison holds only for a payload made from this install id.
                            String developerPayload = CommonUtils.encryptAes(AnalyticsManager.getInstallId().toString());
                            if (purchase.getDeveloperPayload() == null || !purchase.getDeveloperPayload().equals(developerPayload)) {
                                error = new BillingException("Invalid response code: " + RESULT_ERROR_INVALID_DEVELOPER_PAYLOAD, RESULT_ERROR_INVALID_DEVELOPER_PAYLOAD);
                            } else {
                                SimpleDateFormat dateFormat = DateRange.getDateFormat();

                                // Products mapped to 0 months skip the expiry and analytics update
                                // but are still recorded below.
                                int months = skuMonths.get(purchase.getProductId());
                                if (months > 0) {
                                    Date infoDate = Settings.getInfoDate();
                                    Date purchaseDate = new Date(purchase.getPurchaseTime());
                                    // Extend from the later of the current expiry and the purchase time
                                    Date expiryDate = CommonUtils.addMonths(
                                            infoDate != null && !infoDate.before(purchaseDate) ? infoDate : purchaseDate, months);
                                    // For example, with the stored expiry 20 days ahead and a
                                    // 3-month product bought now, the new expiry is 3 months after
                                    // the stored one; had the stored expiry already passed, it
                                    // would be 3 months after the purchase time.
                                    Settings.setInfoDate(expiryDate);

                                    AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
                                    analyticsManager.addUserNote(String.format("Buy for %d months", months));

                                    // The reported range is old expiry, a dash and new expiry in
                                    // DateRange's format, or just the new expiry when none was
                                    // stored.
                                    String dateRange = (infoDate != null ? String.format("%s-", dateFormat.format(infoDate)) : "") +
                                            dateFormat.format(expiryDate);

                                    ClientInfo data1 = new ClientInfo();
                                    data1.setPlatform(Platform.ANDROID);
                                    LocationInfo locationInfo = Settings.getLocationInfo();
                                    data1.setCountryCode(locationInfo != null ? locationInfo.getCountryCode() : null);
                                    data1.setVersion(dateRange);
                                    data1.setDetails(purchase);

                                    analyticsManager.addDeviceDetails(data1);
                                }

                                // Cached and saved as the current purchase, then marked logged so
                                // loadPurchases does not report it again unless the stored
                                // purchase later differs.
                                purchases.add(purchase);

                                PlacePrefs.setPurchase(purchase);
                                PlacePrefs.setPurchaseLogged(true);
                            }
                        }
                    }
                } catch (Exception ex) {
                    error = ex;
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                // The user backing out of the flow is reported as RESULT_ERROR_CANCELED.
                error = new BillingException("Invalid resultCode: " + RESULT_ERROR_CANCELED, RESULT_ERROR_CANCELED);
            }
            // Called once and cleared, so a repeated result cannot reach the same listener twice.
            if (pendingListener != null) {
                pendingListener.onComplete(error);
                pendingListener = null;
            }
        }
    }

    public static BillingManager getInstance() {
        return instance;
    }

    /**
     * Purchase time plus the months mapped to the sku; an empty or null sku adds 0 months, so the
     * purchase expires at its own purchase time.
     */
    private Date getExpiryDate(long purchaseTime, String skuId) {
        Date purchaseDate = new Date(purchaseTime);

        int months = 0;
        if (!TextUtils.isEmpty(skuId)) {
            months = skuMonths.get(skuId);
        }
        return CommonUtils.addMonths(purchaseDate, months);
    }


    /**
     * With a bound service the callback runs at once on the caller's thread. With nothing bound
     * and no bind under way, it binds, and BillingServiceConnection later posts the callback to a
     * Handler created here, so this thread needs a Looper; if bindService throws, the callback
     * gets null. A callback requested while a bind is under way is not run.
     */
    private void runWithService(ServiceCallback callback) {
        if (billingService != null) {
            if (callback != null) {
                callback.onServiceReady(billingService);
            }
        } else if (serviceConnection == null) {
            Handler handler = new Handler();
            serviceConnection = new BillingServiceConnection(this, handler, callback);
            Intent intent = new Intent(serviceAction);
            intent.setPackage(servicePackage);
            try {
                activity.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                e.printStackTrace();
                if (callback != null) {
                    callback.onServiceReady(null);
                }
            }
        }
    }

    /**
     * Loads owned purchases only once and does nothing when they are already loaded or service is
     * null. A bad signature records an error, but the loop goes on and the verified list is still
     * stored before that error is thrown. Any service or parsing failure is rethrown to the
     * caller.
     */
    final void loadPurchases(IInAppBillingService service) throws Exception {
        if (purchases == null && service != null) {
            Exception error = null;
            try {
                // Asks for billing API version 3 and one-time products, with no continuation
                // token.
                Bundle purchaseHistoryResponse = service.getPurchases(3, activity.getPackageName(), "inapp", null);
                int response = purchaseHistoryResponse.getInt("RESPONSE_CODE");
                if (response == 0) {
                    List<String> purchaseDataList = purchaseHistoryResponse.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                    List<String> signatureList = purchaseHistoryResponse.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                    List<Purchase> list = new ArrayList<>();

                    for (int i = 0; i < purchaseDataList.size(); i++) {
                        String purchaseData = purchaseDataList.get(i);
                        if (MapUtils.verifySignature(publicKey, purchaseData, signatureList.get(i))) {
                            list.add(new Purchase(purchaseData));
                        } else {
                            error = new BillingException("Invalid response code: " + RESULT_ERROR_INVALID_RESPONSE_SIGNATURE, RESULT_ERROR_INVALID_RESPONSE_SIGNATURE);
                        }
                    }

                    // Picks the purchase with the latest computed expiry: a 12-month product
                    // bought 2 months ago (10 months left) beats a 1-month product bought today.
                    // On a tie, the earlier purchase in list order is kept.
                    Date maxDate = null;
                    Purchase lastPurchase = null;
                    for (Purchase p : list) {
                        Date expiryDate = getExpiryDate(p.getPurchaseTime(), p.getProductId());
                        if (maxDate == null || maxDate.before(expiryDate)) {
                            lastPurchase = p;
                            maxDate = expiryDate;
                        }
                    }

                    Purchase placePurchase = PlacePrefs.getPurchase();
                    String v1;
                    String v2;
                    try {
                        // Purchases are compared by their JSON, so the sync below runs only when
                        // the newest purchase differs from the one stored in PlacePrefs or was
                        // never logged.
                        v1 = placePurchase != null ? placePurchase.toJson().toString() : null;
                        v2 = lastPurchase != null ? lastPurchase.toJson().toString() : null;
                    } catch (Exception ex) {
                        throw new RuntimeException(ex);
                    }
                    if (!CommonUtils.equalsNullSafe(v1, v2) || !PlacePrefs.isPurchaseLogged()) {
                        if (lastPurchase != null) {
                            // BuyIntentLauncher built the payload from the install id, so its
                            // decryption is compared with the account UUID; on a mismatch the
                            // account switches to it and is disabled. UUID.fromString throws on a
                            // non-UUID value, which ends the load with that error.
                            String code = CommonUtils.decryptAes(lastPurchase.getDeveloperPayload());
                            Subscription account = Settings.getAccount();
                            if (!CommonUtils.equalsNullSafe(account.getUuid().toString(), code)) {
                                account.setUuid(UUID.fromString(code));
                                account.setCode(code);
                                account.setEnabled(false);
                                Settings.setAccount(account);
                            }
                        }

                        // Stored even when null, which clears the expiry when no verified purchase
                        // remains.
                        Settings.setInfoDate(maxDate);

                        if (maxDate != null) {
                            ClientInfo data = new ClientInfo();
                            data.setPlatform(Platform.ANDROID);
                            LocationInfo locationInfo = Settings.getLocationInfo();
                            data.setCountryCode(locationInfo != null ? locationInfo.getCountryCode() : null);
                            data.setVersion(DateRange.getDateFormat().format(maxDate));
                            data.setDetails(lastPurchase);

                            AnalyticsManager.getInstance().addDeviceDetails(data);
                        }

                        PlacePrefs.setPurchase(lastPurchase);
                        PlacePrefs.setPurchaseLogged(true);
                    }

                    // Details are cleared so the next inventory query fetches them again after a
                    // fresh purchase load.
                    this.purchases = list;
                    this.skuDetails = null;
                } else {
                    error = new BillingException("Invalid response: " + describeResponseCode(response), response );
                }
            } catch (Exception ex) {
                error = ex;
            }
            if (error != null) {
                throw error;
            }
        }
    }

    /**
     * A null purchase completes at once with no error; otherwise the purchase is consumed so it
     * can be bought again.
     */
    final void consume(Purchase purchase, CompletionListener completionListener) {
        runWithService(new ConsumeCallback(this, purchase, completionListener));
    }

    /**
     * Returns the cached purchases except the one stored as current in PlacePrefs, matched by
     * order id, or null before purchases are loaded. The current order id is read once, when the
     * predicate is built.
     */
    final List<Purchase> getOtherPurchases() {
        if (purchases != null) {
            return CommonUtils.filter(purchases, new Predicate<Purchase>() {
                final Purchase current = PlacePrefs.getPurchase();
                final String currentOrderId = current != null ? current.getOrderId() : null;
                public boolean test(Purchase purchase) {
                    return !CommonUtils.equalsNullSafe(purchase.getOrderId(), currentOrderId);
                }
            });
        }
        return null;
    }

    /**
     * Codes not listed, including 0 and the local negative codes, come back as NOT_DEFINED with
     * the number; -2, for example, gives "NOT_DEFINED: -2".
     */
    static String describeResponseCode(int responseCode) {
        switch (responseCode) {
            case RESULT_ERROR_USER_CANCELED:
                return "USER_CANCELLED";
            case RESULT_ERROR_BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case RESULT_ERROR_ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case RESULT_ERROR_DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case RESULT_ERROR_ERROR:
                return "ERROR";
            case RESULT_ERROR_ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case RESULT_ERROR_ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case RESULT_ERROR_SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
        }
        return "NOT_DEFINED: " + responseCode;
    }

    /**
     * Carries the service or local response code alongside the message, so listeners can tell
     * kinds of failure apart.
     */
    public class BillingException extends Exception {
        private final int responseCode;

        public BillingException(String message, int responseCode) {
            super(message);
            this.responseCode = responseCode;
        }

        public int getResponseCode() {
            return responseCode;
        }
    }

    /**
     * Called with null on success, otherwise with the exception that ended the operation.
     */
    public interface CompletionListener {
        void onComplete(Exception error);
    }


    /**
     * Receives the bound service, or null when binding threw.
     */
    interface ServiceCallback {
        void onServiceReady(IInAppBillingService service);
    }


    /**
     * Created by runWithService for a single bind and holds the callback to run once connected.
     */
    class BillingServiceConnection implements ServiceConnection {
        final BillingManager manager;
        final Handler handler;
        final ServiceCallback callback;

        BillingServiceConnection(BillingManager manager, Handler handler, ServiceCallback callback) {
            this.manager = manager;
            this.handler = handler;
            this.callback = callback;
        }

        public void onServiceConnected(ComponentName name, IBinder service) {
            // The interface is stored before the post, so the posted callback and any later
            // runWithService call both see it.
            manager.billingService = IInAppBillingService.Stub.asInterface(service);
            handler.post(new ConnectedNotifier(this));
        }

        public void onServiceDisconnected(ComponentName name) {
            manager.disconnect();
        }

        class ConnectedNotifier implements Runnable {
            final BillingServiceConnection connection;

            ConnectedNotifier(BillingServiceConnection connection) {
                this.connection = connection;
            }

            public void run() {
                if (connection.callback != null) {
                    connection.callback.onServiceReady(connection.manager.billingService);
                }
            }
        }
    }


    /**
     * With no purchase or no service, completes at once on the calling thread. Otherwise it calls
     * the service on a new thread and posts the result to a Handler of the calling thread.
     */
    class ConsumeCallback implements ServiceCallback {
        final BillingManager manager;
        final Purchase purchase;
        final CompletionListener listener;

        ConsumeCallback(BillingManager manager, Purchase purchase, CompletionListener listener) {
            this.manager = manager;
            this.purchase = purchase;
            this.listener = listener;
        }

        public void onServiceReady(final IInAppBillingService service) {
            if (purchase == null || service == null) {
                if (listener != null) {
                    listener.onComplete(null);
                }
            } else {
                final Handler handler = new Handler();
                final ConsumeTask task = new ConsumeTask(this, service, handler);
                (new Thread(task)).start();
            }
        }

        class ConsumeTask implements Runnable {
            final ConsumeCallback callback;
            final IInAppBillingService service;
            final Handler handler;
            Exception error = null;

            ConsumeTask(ConsumeCallback callback, IInAppBillingService service, Handler handler) {
                this.callback = callback;
                this.service = service;
                this.handler = handler;
            }

            public void run() {
                try {
                    // Consumption is by purchase token; on success the purchase leaves the cache,
                    // so getOtherPurchases no longer returns it.
                    int responseCode = service.consumePurchase(3, callback.manager.activity.getPackageName(), callback.purchase.getPurchaseToken());
                    if (responseCode == 0) {
                        callback.manager.purchases.remove(callback.purchase);
                    } else {
                        error = new BillingException("Invalid response: " + describeResponseCode(responseCode), responseCode);
                    }
                } catch (Exception ex) {
                    error = ex;
                }

                if (callback.listener != null) {
                    // Posting returns the result to the thread that created the Handler, keeping
                    // listener calls off the worker thread.
                    handler.post(new ConsumeResultNotifier(this));
                }
            }

            class ConsumeResultNotifier implements Runnable {
                final ConsumeTask task;

                ConsumeResultNotifier(ConsumeTask task) {
                    this.task = task;
                }

                public void run() {
                    task.callback.listener.onComplete(task.error);
                }
            }
        }
    }


    /**
     * Fetches product details only when none are cached; otherwise, or with no service, it
     * completes at once with no error.
     */
    class InventoryQueryCallback implements BillingManager.ServiceCallback {
        final BillingManager manager;
        final CompletionListener listener;

        InventoryQueryCallback(BillingManager manager, CompletionListener listener) {
            this.manager = manager;
            this.listener = listener;
        }

        public void onServiceReady(final IInAppBillingService service) {
            if (manager.skuDetails == null && service != null) {
                Handler handler = new Handler();
                InventoryQueryTask task = new InventoryQueryTask(this, service, handler);
                (new Thread(task)).start();
            } else if (listener != null) {
                listener.onComplete(null);
            }
        }

        class InventoryQueryTask implements Runnable {
            final InventoryQueryCallback callback;
            final IInAppBillingService service;
            final Handler handler;
            Exception error = null;

            InventoryQueryTask(InventoryQueryCallback callback, IInAppBillingService service, Handler handler) {
                this.callback = callback;
                this.service = service;
                this.handler = handler;
            }

            public void run() {
                try {
                    // Loads purchases first, which does nothing if they are already loaded; a load
                    // failure skips the details request and is reported as the error.
                    callback.manager.loadPurchases(service);

                    Bundle skusBundle = new Bundle();
                    // Details are requested for every product id in skuMonths and cached only on
                    // response code 0.
                    skusBundle.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(callback.manager.skuMonths.keySet()));
                    Bundle skuDetails = service.getSkuDetails(3, callback.manager.activity.getPackageName(), "inapp", skusBundle);
                    int response = skuDetails.getInt("RESPONSE_CODE");
                    if (response == 0) {
                        List<ProductDetails> list = new ArrayList<>();

                        ArrayList<String> stringArrayList = skuDetails.getStringArrayList("DETAILS_LIST");
                        for (String str : stringArrayList) {
                            list.add(new ProductDetails(str));
                        }
                        callback.manager.skuDetails = list;
                    } else {
                        error = new BillingException("Invalid response: " + BillingManager.describeResponseCode(response), response);
                    }
                } catch (Exception ex) {
                    error = ex;
                }

                if (callback.listener != null) {
                    handler.post(new InventoryResultNotifier(this));
                }
            }

            class InventoryResultNotifier implements Runnable {
                final InventoryQueryTask task;

                InventoryResultNotifier(InventoryQueryTask task) {
                    this.task = task;
                }

                public void run() {
                    task.callback.listener.onComplete(task.error);
                }
            }
        }
    }


    /**
     * Finds an earlier purchase of the same sku that is not the current one and consumes it, so it
     * can be bought again; BuyIntentLauncher then runs as the completion of that consume.
     */
    class PurchaseCallback implements ServiceCallback {
        final BillingManager manager;
        final String sku;
        final CompletionListener listener;

        PurchaseCallback(BillingManager manager, String sku, CompletionListener listener) {
            this.manager = manager;
            this.sku = sku;
            this.listener = listener;
        }

        public void onServiceReady(final IInAppBillingService service) {
            List<Purchase> purchases = manager.getOtherPurchases();
            // If purchases are not loaded or nothing matches, purchase is null and consume
            // completes at once, going straight to the buy intent.
            Purchase purchase = purchases != null ? MapUtils.findFirstInCollection(purchases, new SkuFilter(this)) : null;
            manager.consume(purchase, new BuyIntentLauncher(this, service));
        }

        class SkuFilter implements Predicate<Purchase> {
            final PurchaseCallback callback;

            SkuFilter(PurchaseCallback callback) {
                this.callback = callback;
            }

            public boolean test(Purchase purchase) {
                return CommonUtils.equalsNullSafe(purchase.getProductId(), callback.sku);
            }
        }

        /**
         * Runs after the consume; a consume error is passed to the listener and no buy flow
         * starts.
         */
        class BuyIntentLauncher implements CompletionListener {
            final PurchaseCallback callback;
            final IInAppBillingService service;

            BuyIntentLauncher(PurchaseCallback callback, IInAppBillingService service) {
                this.callback = callback;
                this.service = service;
            }

            public void onComplete(Exception error) {
                if (error == null) {
                    try {
                        // The developer payload is the encrypted install id, which
                        // onActivityResult checks later and loadPurchases decrypts into the
                        // account UUID.
                        String str = CommonUtils.encryptAes(AnalyticsManager.getInstallId().toString());
                        Bundle bundle = service.getBuyIntent(3, callback.manager.activity.getPackageName(), callback.sku, "inapp", str);
                        int response = bundle.getInt("RESPONSE_CODE");
                        if (response == 0) {
                            // The listener is handed to onActivityResult through pendingListener,
                            // and this method returns without calling it;
                            // BUY_PURCHASE_REQUEST_CODE links the result back here.
                            callback.manager.pendingListener = callback.listener;
                            PendingIntent pendingIntent = (PendingIntent) bundle.getParcelable("BUY_INTENT");
                            callback.manager.activity.startIntentSenderForResult(pendingIntent.getIntentSender(), BUY_PURCHASE_REQUEST_CODE, new Intent(),
                                    Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue(), Integer.valueOf(0).intValue());
                            return;
                        }
                        error = new BillingException("Invalid response: " + describeResponseCode(response), response);
                    } catch (Exception ex) {
                        error = ex;
                    }
                }

                if (callback.listener != null) {
                    callback.listener.onComplete(error);
                }
            }
        }
    }
}
