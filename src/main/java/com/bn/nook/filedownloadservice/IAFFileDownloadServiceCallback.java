package com.bn.nook.filedownloadservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Implemented by the client (see AFFileDownloadCallback) and invoked from the service process.
 */
public interface IAFFileDownloadServiceCallback extends IInterface {
    
    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IAFFileDownloadServiceCallback {

        /**
         * Must match on both sides for enforceInterface to accept a transaction.
         */
        private static final String DESCRIPTOR = "com.bn.nook.filedownloadservice.IAFFileDownloadServiceCallback";

        /**
         * Construct the stub and attach it to the interface. 
         */
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IAFFileDownloadServiceCallback 
         * interface, generating a proxy if needed.
         */
        public static IAFFileDownloadServiceCallback asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAFFileDownloadServiceCallback))) {
                return ((IAFFileDownloadServiceCallback) iin);
            }
            return new IAFFileDownloadServiceCallback.Stub.Proxy(obj);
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
                case TRANSACTION_fileDownloadComplete:
                    data.enforceInterface(DESCRIPTOR);
                    // The cases share one scope without braces, so each local needs a distinct
                    // name.
                    String fileURL1 = data.readString();
                    String filePath = data.readString();
                    this.fileDownloadComplete(fileURL1, filePath);
                    return true;
                case TRANSACTION_fileDownloadFailed:
                    data.enforceInterface(DESCRIPTOR);
                    String fileURL2 = data.readString();
                    String errorText = data.readString();
                    this.fileDownloadFailed(fileURL2, errorText);
                    return true;
                case TRANSACTION_isCancelled:
                    data.enforceInterface(DESCRIPTOR);
                    String fileURL3 = data.readString();
                    // The service waits for this answer, so a slow isCancelled stalls the
                    // service's calling thread.
                    boolean isCancelled = this.isCancelled(fileURL3);
                    reply.writeNoException();
                    // The boolean travels as an int. The Proxy treats any non-zero value as true.
                    reply.writeInt(isCancelled ? 1 : 0);
                    return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Positional codes; the service and the client must use the same order.
         */
        static final int TRANSACTION_fileDownloadComplete = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_fileDownloadFailed = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_isCancelled = IBinder.FIRST_CALL_TRANSACTION + 2;
        
        private static class Proxy implements IAFFileDownloadServiceCallback {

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
            public void fileDownloadComplete(String fileURL, String filePath) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileURL);
                    _data.writeString(filePath);
                    // Oneway delivery means the service does not learn whether the client handled
                    // the notice.
                    mRemote.transact(Stub.TRANSACTION_fileDownloadComplete, _data, null, FLAG_ONEWAY);
                } 
                finally {
                    _data.recycle();
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void fileDownloadFailed(String fileURL, String errorText) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileURL);
                    _data.writeString(errorText);
                    mRemote.transact(Stub.TRANSACTION_fileDownloadFailed, _data, null, FLAG_ONEWAY);
                } 
                finally {
                    _data.recycle();
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean isCancelled(String fileURL) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                boolean _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileURL);
                    // Flags 0 blocks until the client answers.
                    mRemote.transact(Stub.TRANSACTION_isCancelled, _data, _reply, 0);
                    _reply.readException();
                    _result = 0 != _reply.readInt();
                } 
                finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

        }
    }

    /**
     * Once the file downloads successfully with an absolute path received, the caller
     * has to inform the Service by calling the following method.
     *
     * @param fileURL the URL of the downloaded file
     * @param filePath the path of the downloaded file after it's moved from in cache
     * to perm persisted storage
     * @throws RemoteException
     */
    public void fileDownloadComplete(String fileURL, String filePath) throws RemoteException;

    /**
     * If there is an error from the Download Engine, it can be propagated 
     * back to the service with a descriptive errorText.
     *
     * @param fileURL URL of the file that downloaded
     * @param errorText Error String indicating what caused the file download to fail
     * @throws RemoteException
     */
    public void fileDownloadFailed(String fileURL, String errorText) throws RemoteException;

    /**
     * The argument is the key for the queued download task (named key in AFFileDownloadCallback).
     * True means the task should not be started.
     */
    public boolean isCancelled(String fileURL) throws RemoteException;
        
}
