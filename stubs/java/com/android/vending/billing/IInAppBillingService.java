/*
 * Stand-in for the interface of the Play store's in-app billing service (the service the store app
 * exposes to bindService with action "com.android.vending.billing.InAppBillingService.BIND" in
 * package "com.android.vending"). It has only the members BillingHelper calls. In process only:
 * asInterface answers the service object that was bound, and null for any other binder.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {

    /** 0 when the given item type ("inapp" or "subs") is billed for this package at this API version. */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /**
     * The items of that type this package owns: "RESPONSE_CODE" (int, 0 = ok) and
     * "PURCHASE_DATA_LIST" (one JSON object per owned item).
     */
    Bundle getPurchases(int apiVersion, String packageName, String type) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Null for a binder from another process, unlike an AIDL Stub, which wraps it in a
            // proxy.
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
