package com.bn.nook.filedownloadservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The AIDL interface to call the CallBack mehtod, with a perm dir flag
 *
 */
public interface PFileDownloadCallback extends IInterface {
    /** Local-side IPC implementation stub class. */
    public static abstract class Stub extends Binder implements PFileDownloadCallback {
        /**
         * Must match on both sides for enforceInterface to accept the transaction.
         */
        private static final String DESCRIPTOR = "com.bn.nook.filedownloadservice.PFileDownloadCallback";

        /** Construct the stub at attach it to the interface. */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an PFileDownloadCallback interface,
         * generating a proxy if needed.
         */
        public static PFileDownloadCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof PFileDownloadCallback))) {
                return ((PFileDownloadCallback) iin);
            }
            return new PFileDownloadCallback.Stub.Proxy(obj);
        }

        /** {@inheritDoc} */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /** {@inheritDoc} */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
                throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION: {
                    reply.writeString(DESCRIPTOR);
                    return true;
                }
                case TRANSACTION_callbackMethod: {
                    data.enforceInterface(DESCRIPTOR);
                    String fileURL = data.readString();
                    String filePath = data.readString();
                    this.callbackMethod(fileURL, filePath);
                    // Unlike the other callbacks this one is synchronous. The no-exception header
                    // is what lets the Proxy's readException return normally.
                    reply.writeNoException();
                    return true;
                }
            }
            return super.onTransact(code, data, reply, flags);
        }

        static final int TRANSACTION_callbackMethod = IBinder.FIRST_CALL_TRANSACTION + 0;

        private static class Proxy implements PFileDownloadCallback {
            private IBinder mRemote;

            Proxy(IBinder remote) {
                mRemote = remote;
            }

            /** {@inheritDoc} */
            @Override
            public IBinder asBinder() {
                return mRemote;
            }

            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }

            /** {@inheritDoc} */
            @Override
            public void callbackMethod(String fileURL, String filePath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileURL);
                    _data.writeString(filePath);
                    // Flags 0 blocks the caller until callbackMethod returns in the other process.
                    mRemote.transact(Stub.TRANSACTION_callbackMethod, _data, _reply, 0);
                    // Rethrows any exception recorded in the reply header, so callers can see
                    // failures reported by the receiving side.
                    _reply.readException();
                }
                finally {
                    // Both parcels are recycled even if transact or readException throws.
                    _reply.recycle();
                    _data.recycle();
                }
            }

        }
    }

    /**
     * Once the file downloads successfully with an absolute path received, the
     * caller has to inform the Service by calling the following method.
     * 
     * @param fileURL
     *            the URL of the downloaded file
     * @param filePath
     *            the path of the downloaded file after it's moved from in cache
     *            to perm persisted storage
     * @throws RemoteException
     */
    public void callbackMethod(String fileURL, String filePath) throws RemoteException;

}
