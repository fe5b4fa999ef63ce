// Plain stand-in of Google Play's In-app Billing v3 service interface (the .aidl that apps copy
// in). Stub.asInterface answers unpaid: RESPONSE_CODE 3 (billing unavailable), no BUY_INTENT;
// only a test's own Stub, handed in as the bound service, may answer otherwise.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
            String developerPayload) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken)
            throws RemoteException;

    abstract static class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * The local implementation behind obj, if it is one (a test's own Stub); otherwise, for
         * null or any other binder, the billing that answers unpaid.
         */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj != null) {
                IInterface local = obj.queryLocalInterface(DESCRIPTOR);
                if (local instanceof IInAppBillingService) {
                    return (IInAppBillingService) local;
                }
            }
            return new Unavailable(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Billing as on a device without Google Play billing. */
        private static class Unavailable implements IInAppBillingService {
            private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

            private final IBinder binder;

            Unavailable(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                    String developerPayload) {
                Bundle bundle = new Bundle();
                bundle.putInt("RESPONSE_CODE", BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE);
                return bundle;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                return BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE;
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }
        }
    }
}
