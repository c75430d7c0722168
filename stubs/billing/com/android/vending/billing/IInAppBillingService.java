// Stand-in for the Play Store's in-app billing (version 3) AIDL interface, written as plain Java:
// the calls BillingManager makes, and the Stub a service implements. Replies are Bundles whose
// RESPONSE_CODE is 0 on success.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    /**
     * skusBundle holds the wanted product ids under ITEM_ID_LIST; the reply lists their details
     * (JSON) under DETAILS_LIST.
     */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /**
     * The reply holds a PendingIntent under BUY_INTENT; the purchase screen it opens returns the
     * result (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE) to onActivityResult.
     */
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /**
     * The reply lists what is owned: INAPP_PURCHASE_ITEM_LIST, INAPP_PURCHASE_DATA_LIST and
     * INAPP_DATA_SIGNATURE_LIST, index-aligned.
     */
    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    /**
     * Returns the response code: 0 when the owned purchase with this token was consumed.
     */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /**
     * Unlike an AIDL-generated Stub, this one does not override onTransact. Calls that arrive
     * through transact are never dispatched to the methods.
     */
    abstract static class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Only an in-process service (a Stub) can be reached: the stand-in carries no cross-process
         * proxy, so any other binder gives null, which the caller treats as no service.
         */
        public static IInAppBillingService asInterface(IBinder binder) {
            IInterface local = binder != null ? binder.queryLocalInterface(DESCRIPTOR) : null;
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
