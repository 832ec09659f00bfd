/*
 * Stand-in for Cafe Bazaar's login-check AIDL interface (the market app's service, bound with
 * "com.farsitel.bazaar.service.LoginCheckService.BIND"). Written from the one call in
 * BazaarMarketTools: isLoggedIn, with Stub and asInterface laid out the way the aidl tool lays them
 * out. It holds no logic; whatever service is bound answers.
 */
package com.farsitel.bazaar;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILoginCheckService extends IInterface {
    boolean isLoggedIn() throws RemoteException;

    abstract class Stub extends Binder implements ILoginCheckService {
        private static final String DESCRIPTOR = "com.farsitel.bazaar.ILoginCheckService";
        static final int TRANSACTION_isLoggedIn = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ILoginCheckService asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof ILoginCheckService) return (ILoginCheckService) local;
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
            if (code != TRANSACTION_isLoggedIn) return super.onTransact(code, data, reply, flags);
            data.enforceInterface(DESCRIPTOR);
            boolean result = isLoggedIn();
            reply.writeNoException();
            reply.writeInt(result ? 1 : 0);
            return true;
        }

        private static final class Proxy implements ILoginCheckService {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public boolean isLoggedIn() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken(DESCRIPTOR);
                    remote.transact(TRANSACTION_isLoggedIn, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
