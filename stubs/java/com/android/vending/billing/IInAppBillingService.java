/*
 * Stand-in for the Cafe Bazaar in-app billing AIDL interface (the market app's service, bound with
 * "ir.cafebazaar.pardakht.InAppBillingService.BIND"). Written from the calls in
 * BazaarLifetimePurchase only: the methods it calls, with Stub and asInterface laid out the way
 * the aidl tool lays them out. It holds no billing logic; whatever service is bound answers.
 */
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface IInAppBillingService extends IInterface {
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle)
            throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                        String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken)
            throws RemoteException;

    Bundle getPurchaseConfig(int apiVersion) throws RemoteException;

    Bundle getBuyIntentV2(int apiVersion, String packageName, String sku, String type,
                          String developerPayload) throws RemoteException;

    Bundle checkTrialSubscription(String packageName) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {
        private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
        static final int TRANSACTION_isBillingSupported = IBinder.FIRST_CALL_TRANSACTION;
        static final int TRANSACTION_getSkuDetails = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_getBuyIntent = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getPurchases = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_getPurchaseConfig = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_getBuyIntentV2 = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_checkTrialSubscription = IBinder.FIRST_CALL_TRANSACTION + 6;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** The local object when the binder lives in this process, else a proxy over transact. */
        public static IInAppBillingService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof IInAppBillingService) return (IInAppBillingService) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            if (code < TRANSACTION_isBillingSupported || code > TRANSACTION_checkTrialSubscription) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            // aidl-generated code calls the service method first and writes the no-exception
            // header only after it returns, but this stub writes the header before any method
            // runs.
            reply.writeNoException();
            switch (code) {
                case TRANSACTION_isBillingSupported:
                    reply.writeInt(isBillingSupported(data.readInt(), data.readString(),
                            data.readString()));
                    return true;
                case TRANSACTION_getSkuDetails: {
                    int version = data.readInt();
                    String pkg = data.readString();
                    String type = data.readString();
                    writeBundle(reply, getSkuDetails(version, pkg, type, readBundle(data)));
                    return true;
                }
                case TRANSACTION_getBuyIntent:
                    writeBundle(reply, getBuyIntent(data.readInt(), data.readString(),
                            data.readString(), data.readString(), data.readString()));
                    return true;
                case TRANSACTION_getPurchases:
                    writeBundle(reply, getPurchases(data.readInt(), data.readString(),
                            data.readString(), data.readString()));
                    return true;
                case TRANSACTION_getPurchaseConfig:
                    writeBundle(reply, getPurchaseConfig(data.readInt()));
                    return true;
                case TRANSACTION_getBuyIntentV2:
                    writeBundle(reply, getBuyIntentV2(data.readInt(), data.readString(),
                            data.readString(), data.readString(), data.readString()));
                    return true;
                default:
                    writeBundle(reply, checkTrialSubscription(data.readString()));
                    return true;
            }
        }

        static void writeBundle(Parcel parcel, Bundle bundle) {
            if (bundle == null) {
                parcel.writeInt(0);
            } else {
                parcel.writeInt(1);
                bundle.writeToParcel(parcel, 0);
            }
        }

        static Bundle readBundle(Parcel parcel) {
            return parcel.readInt() != 0 ? Bundle.CREATOR.createFromParcel(parcel) : null;
        }

        private static final class Proxy implements IInAppBillingService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            /** Writes the interface token and the arguments, transacts, and returns the reply. */
            private Parcel call(int code, Parcel data) throws RemoteException {
                Parcel reply = Parcel.obtain();
                try {
                    remote.transact(code, data, reply, 0);
                    reply.readException();
                    return reply;
                } catch (RemoteException | RuntimeException failure) {
                    reply.recycle();
                    throw failure;
                } finally {
                    data.recycle();
                }
            }

            private static Parcel start(int version, String packageName) {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(version);
                data.writeString(packageName);
                return data;
            }

            private Bundle bundle(int code, Parcel data) throws RemoteException {
                Parcel reply = call(code, data);
                try {
                    return readBundle(reply);
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public int isBillingSupported(int apiVersion, String packageName, String type)
                    throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(type);
                Parcel reply = call(TRANSACTION_isBillingSupported, data);
                try {
                    return reply.readInt();
                } finally {
                    reply.recycle();
                }
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type,
                                        Bundle skusBundle) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(type);
                writeBundle(data, skusBundle);
                return bundle(TRANSACTION_getSkuDetails, data);
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
                                       String developerPayload) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(sku);
                data.writeString(type);
                data.writeString(developerPayload);
                return bundle(TRANSACTION_getBuyIntent, data);
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type,
                                       String continuationToken) throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(type);
                data.writeString(continuationToken);
                return bundle(TRANSACTION_getPurchases, data);
            }

            @Override
            public Bundle getPurchaseConfig(int apiVersion) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeInt(apiVersion);
                return bundle(TRANSACTION_getPurchaseConfig, data);
            }

            @Override
            public Bundle getBuyIntentV2(int apiVersion, String packageName, String sku,
                                         String type, String developerPayload)
                    throws RemoteException {
                Parcel data = start(apiVersion, packageName);
                data.writeString(sku);
                data.writeString(type);
                data.writeString(developerPayload);
                return bundle(TRANSACTION_getBuyIntentV2, data);
            }

            @Override
            public Bundle checkTrialSubscription(String packageName) throws RemoteException {
                Parcel data = Parcel.obtain();
                data.writeInterfaceToken(DESCRIPTOR);
                data.writeString(packageName);
                return bundle(TRANSACTION_checkTrialSubscription, data);
            }
        }
    }
}
