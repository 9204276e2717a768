package com.bn.nook.filedownloadservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * AIDL Definition for the AF File Download service
 *
 */

public interface IAFFileDownloadService extends IInterface {

    /**
     * Local-side IPC implementation stub class.
     */
    public static abstract class Stub extends Binder implements IAFFileDownloadService {

        /**
         * Must be identical in both processes. enforceInterface on the receiving side checks it
         * against the token written by writeInterfaceToken.
         */
        private static final String DESCRIPTOR = "com.bn.nook.filedownloadservice.IAFFileDownloadService";

        /**
         * Construct the stub at attach it to the interface.
         */
        public Stub() {
            // Registers this object so queryLocalInterface finds it for callers in the same
            // process.
            this.attachInterface(this, DESCRIPTOR);
        }

        /**
         * Cast an IBinder object into an IAFFileDownloadService interface,
         * generating a proxy if needed.
         */
        public static IAFFileDownloadService asInterface(android.os.IBinder obj) {
            if ((obj == null)) {
                return null;
            }
            // In the same process the stub itself is returned and calls are plain Java calls with
            // no parceling. Across processes a Proxy wraps the binder.
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            if (((iin != null) && (iin instanceof IAFFileDownloadService))) {
                return ((IAFFileDownloadService) iin);
            }
            return new IAFFileDownloadService.Stub.Proxy(obj);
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
                throws RemoteException {
            switch (code) {
                // Answers the framework's descriptor query. It is not one of the service methods.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_downloadFile: {
                    data.enforceInterface(DESCRIPTOR);
                    String fileURL = data.readString();
                    // A null callback binder yields a null callback, which the implementation
                    // receives as is.
                    IAFFileDownloadServiceCallback callback = IAFFileDownloadServiceCallback.Stub
                            .asInterface(data.readStrongBinder());
                    // Oneway callers pass no reply parcel, so nothing is written back here.
                    this.downloadFile(fileURL, callback);
                    return true;
                }

                case TRANSACTION_downloadFilePerm: {
                    data.enforceInterface(DESCRIPTOR);
                    String fileURL = data.readString();
                    IAFFileDownloadServiceCallback callback = IAFFileDownloadServiceCallback.Stub
                            .asInterface(data.readStrongBinder());
                    this.downloadFilePerm(fileURL, callback);
                    return true;
                }

                case TRANSACTION_remove: {
                    data.enforceInterface(DESCRIPTOR);
                    String fileURL = data.readString();
                    this.remove(fileURL);
                    return true;
                }
                case TRANSACTION_getCachedPath: {
                    data.enforceInterface(DESCRIPTOR);
                    String fileURL = data.readString();
                    String path = this.getCachedPath(fileURL);
                    // getCachedPath is the only call here with a reply. The no-exception header
                    // must precede the result because the Proxy calls readException before
                    // readString.
                    reply.writeNoException();
                    reply.writeString(path);
                    return true;
                }
                case TRANSACTION_removeFiles: {
                    data.enforceInterface(DESCRIPTOR);
                    // A null array written by the caller is read back as null, not as an empty
                    // array.
                    String[] fileURLs = data.createStringArray();
                    this.removeFiles(fileURLs);
                    return true;
                }
                case TRANSACTION_removePerm: {
                    data.enforceInterface(DESCRIPTOR);
                    String fileURL = data.readString();
                    this.removePerm(fileURL);
                    return true;
                }

                case TRANSACTION_removePermFiles: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] fileURLs = data.createStringArray();
                    this.removePermFiles(fileURLs);
                    return (true);
                }
            }
            // Unknown codes go to the Binder default handling.
            return super.onTransact(code, data, reply, flags);
        }

        /**
         * Codes are positional and both processes must agree on them. Append new methods instead
         * of renumbering, or requests reach the wrong method.
         */
        static final int TRANSACTION_downloadFile = IBinder.FIRST_CALL_TRANSACTION + 0;
        static final int TRANSACTION_downloadFilePerm = IBinder.FIRST_CALL_TRANSACTION + 1;
        static final int TRANSACTION_remove = IBinder.FIRST_CALL_TRANSACTION + 2;
        static final int TRANSACTION_getCachedPath = IBinder.FIRST_CALL_TRANSACTION + 3;
        static final int TRANSACTION_removeFiles = IBinder.FIRST_CALL_TRANSACTION + 4;
        static final int TRANSACTION_removePerm = IBinder.FIRST_CALL_TRANSACTION + 5;
        static final int TRANSACTION_removePermFiles = IBinder.FIRST_CALL_TRANSACTION + 6;

        private static class Proxy implements IAFFileDownloadService {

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
            public void downloadFile(String fileURL, IAFFileDownloadServiceCallback cb)
                    throws RemoteException {
                // Parcels come from a shared pool and are recycled in finally, even when transact
                // throws.
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileURL);
                    _data.writeStrongBinder((cb != null ? cb.asBinder() : null));
                    // FLAG_ONEWAY returns without waiting, so exceptions thrown by the service
                    // implementation are not reported back. The outcome arrives only through the
                    // callback.
                    mRemote.transact(Stub.TRANSACTION_downloadFile, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            @Override
            public void downloadFilePerm(String fileURL, IAFFileDownloadServiceCallback cb)
                    throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileURL);
                    _data.writeStrongBinder((cb != null ? cb.asBinder() : null));
                    mRemote.transact(Stub.TRANSACTION_downloadFilePerm, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void remove(String fileURL) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileURL);
                    mRemote.transact(Stub.TRANSACTION_remove, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public String getCachedPath(String fileURL) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                String _result;
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileURL);
                    // Flags 0 makes this a blocking call; the calling thread waits until the
                    // service replies.
                    mRemote.transact(Stub.TRANSACTION_getCachedPath, _data, _reply, 0);
                    // Rethrows an exception the service recorded in the reply header before the
                    // result is read.
                    _reply.readException();
                    _result = _reply.readString();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
                return _result;
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void removeFiles(String[] fileUrls) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    // The array length is written before the elements, so a null array arrives as
                    // null on the service side.
                    _data.writeStringArray(fileUrls);
                    mRemote.transact(Stub.TRANSACTION_removeFiles, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void removePerm(String fileUrl) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeString(fileUrl);
                    mRemote.transact(Stub.TRANSACTION_removePerm, _data, null, FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void removePermFiles(String[] fileUrls) throws RemoteException {
                Parcel _data = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(DESCRIPTOR);
                    _data.writeStringArray(fileUrls);
                    mRemote.transact(Stub.TRANSACTION_removePermFiles, _data, null,
                            FLAG_ONEWAY);
                } finally {
                    _data.recycle();
                }

            }
        }
    }

    /**
     * API that downloads a file from a given URL, intended to be a oneway
     * method
     *
     * @param fileURL
     *            the url of the file to be downloaded
     * @param cb
     *            The callback to where the response is returned
     * @throws RemoteException
     */
    public void downloadFile(String fileURL, IAFFileDownloadServiceCallback cb)
            throws RemoteException;

    /**
     * API that downloads a file from a given URL into the perm directory,
     * intended to be a oneway method
     *
     * @param fileURL
     *            the url of the file to be downloaded
     * @param cb
     *            The callback to where the response is returned
     * @throws RemoteException
     */
    public void downloadFilePerm(String fileURL, IAFFileDownloadServiceCallback cb)
            throws RemoteException;

    /**
     * API that removes a file from the cache, given its URL
     *
     * @param fileURL
     *            the download URL of the file to remove
     * @throws RemoteException
     */
    public void remove(String fileURL) throws RemoteException;

    /**
     * API that checks if a given url exists in the cache dir and returns the
     * absolute path. Returns null if its not available
     *
     * @param fileURL
     *            the url of the file which has to be checked for existence in
     *            the local cache dir
     * @return the absolute path of the file in cache if available, else returns
     *         null.
     * @throws RemoteException
     */
    public String getCachedPath(String fileURL) throws RemoteException;

    /**
     * Method to remove a group of files, given their urls
     *
     * @param fileURLs
     * @throws RemoteException
     */
    public void removeFiles(String[] fileURLs) throws RemoteException;

    /**
     * Method to remove a file from the perm directory, given its url
     *
     * @param fileURL
     * @throws RemoteException
     */
    public void removePerm(String fileURL) throws RemoteException;

    /**
     * Method to remove a group of files from the perm directory, given their
     * urls
     *
     * @param fileURLs
     * @throws RemoteException
     */
    public void removePermFiles(String[] fileURLs) throws RemoteException;
}
