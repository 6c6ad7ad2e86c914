/*
 * Binder interface for a remote service offering warm-up and session creation under the descriptor
 * "android.support.customtabs.ICustomTabsService". Stub.asInterface returns the local object when
 * the binder lives in this process and otherwise wraps it in Proxy, which marshals each call into
 * a Parcel, sends it with a fixed transaction code and reads back a boolean. The descriptor and
 * codes must match those of the service, or calls reach the wrong method or fail its token check.
 */
package customtabs.ipc;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ICustomTabsService extends IInterface {
    boolean warmup(long flags) throws RemoteException;

    boolean newSession(ICustomTabsCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements ICustomTabsService {
        /**
         * Returns null for a null binder.
         */
        public static ICustomTabsService asInterface(IBinder iBinder) {
            if(iBinder == null) {
                return null;
            } else {
                // queryLocalInterface gives a non-null object only for a binder created in this
                // process for this descriptor.
                IInterface iInterface = iBinder.queryLocalInterface("android.support.customtabs.ICustomTabsService");
                return iInterface instanceof ICustomTabsService?(ICustomTabsService)iInterface:new Proxy(iBinder);
            }
        }

        private static class Proxy implements ICustomTabsService {
            private IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public boolean warmup(long flags) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    // The interface token lets the receiving side check that the call targets the
                    // same interface.
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    data.writeLong(flags);
                    // Code 2 selects warmup; the reply carries an exception marker, then an int
                    // where non-zero means true.
                    remote.transact(2, data, reply, 0);
                    // Rethrows an exception reported by the remote side before the result is read.
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    // Both parcels return to the pool even when transact or readException throws.
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public boolean newSession(ICustomTabsCallback callback) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                boolean result;
                try {
                    data.writeInterfaceToken("android.support.customtabs.ICustomTabsService");
                    // A null callback is sent as a null binder; otherwise its binder lets the
                    // service call back into this process.
                    data.writeStrongBinder(callback != null ?callback.asBinder():null);
                    // Code 3 selects newSession.
                    remote.transact(3, data, reply, 0);
                    reply.readException();
                    result = reply.readInt() != 0;
                } finally {
                    reply.recycle();
                    data.recycle();
                }

                return result;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }
        }
    }
}
