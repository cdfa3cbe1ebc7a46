// Stand-in for the Play Store billing service's binder interface (in-process only, no marshalling).
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/** Billing binder interface; in-process only, no parcel marshalling. */
public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int api, String pkg, String type) throws RemoteException;
    Bundle getSkuDetails(int api, String pkg, String type, Bundle skus) throws RemoteException;
    Bundle getBuyIntent(int api, String pkg, String sku, String type, String developerPayload)
            throws RemoteException;
    Bundle getPurchases(int api, String pkg, String type, String continuationToken) throws RemoteException;
    int consumePurchase(int api, String pkg, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        public static IInAppBillingService asInterface(IBinder b) {
            // Gives null for any binder from another process, where generated AIDL code would wrap
            // such a binder in a proxy.
            return b instanceof IInAppBillingService ? (IInAppBillingService) b : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
