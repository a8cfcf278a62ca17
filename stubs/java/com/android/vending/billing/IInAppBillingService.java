// Stand-in (stubs/): the Play Store's in-app billing service, version 3 - its binder interface.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Stand-in for the Play Store's in-app billing service interface (version 3), written from the
 * five calls the plug-in's billing helper makes. Only a local binder is supported: asInterface
 * returns the service object living in this process (see PlayStoreBillingStandIn).
 */
public interface IInAppBillingService extends IInterface
{
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService
    {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub()
        {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The service behind a binder of this process, or null when the binder holds none.
         */
        public static IInAppBillingService asInterface(IBinder binder)
        {
            if (binder == null) {
                return null;
            }

            IInterface local = binder.queryLocalInterface(DESCRIPTOR);

            if (local instanceof IInAppBillingService) {
                return (IInAppBillingService)local;
            }

            return null;
        }

        public IBinder asBinder()
        {
            return this;
        }
    }
}
