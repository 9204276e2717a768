package com.bn.nook.filedownloadservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Allows the file download client program to call on the status of an ongoing file download
 * This is essential in cancelling the download process. 
 *
 */

public interface IFileDownloadStatus extends IInterface {
    
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IFileDownloadStatus {

        /**
         * Must match on both sides for enforceInterface to accept the cancel transaction.
         */
        private static final String DESCRIPTOR = "com.bn.nook.filedownloadservice.IFileDownloadStatus";

        /**
         * Construct the stub and attach it to the interface. 
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }
  
        /**
         * Cast an IBinder object into an IFileDownloadStatus interface, generating
         * a proxy if needed.
         */
        public static IFileDownloadStatus asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IFileDownloadStatus))) {
                return ((IFileDownloadStatus) iin);
            }
            return new IFileDownloadStatus.Stub.Proxy(obj);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public IBinder asBinder() {
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) 
                throws android.os.RemoteException {
            switch (code) {
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                // Cancel carries no arguments, so only the interface token is read.
                case TRANSACTION_cancel:
                    data.enforceInterface(DESCRIPTOR);
                    // Oneway, so no reply is written.
                    this.cancel();
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * The only code in this interface. New methods must take later offsets.
         */
        static final int TRANSACTION_cancel = IBinder.FIRST_CALL_TRANSACTION + 0;
                
        private static class Proxy implements IFileDownloadStatus {

            private IBinder mRemote;
            Proxy(IBinder remote) {
                mRemote = remote;
            }
            
            /**
             * {@inheritDoc}
             */
            @Override 
            public IBinder asBinder() {
                return mRemote;
            }
            
            public java.lang.String getInterfaceDescriptor() {
                return DESCRIPTOR;
            }
                        
            /**
             * {@inheritDoc}
             */
            @Override
            public void cancel() throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // Oneway, so this returns before the remote side acts. Nothing here confirms
                    // that the download actually stopped.
                    mRemote.transact(Stub.TRANSACTION_cancel, _data, null, FLAG_ONEWAY);
                } 
                finally {
                    _data.recycle();
                }
            }

        }
    }
    
    /**
     * API that cancels the download when it is currently in progress.
     */
    public void cancel() throws RemoteException;

}
