package com.bn.nook.filedownloadservice;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * The wrapper class for the AF service. Implements the consumer methods in the
 * AIDL that are used to access the service
 * 
 */
public class FileDownloadService {

    private static final String TAG = FileDownloadService.class.getSimpleName();
    private IAFFileDownloadService service;
    private Context mContext;
    private boolean isServiceReady;
    private FileDownloadServiceConnection connection;

    public static final String PERM_CACHE_DIR = "/data/data/com.bn.nook.affiledownloadservice/files";

    /**
     * Binding starts here, but the binder arrives later in onServiceConnected, so calls made right
     * after construction find service null.
     */
    public FileDownloadService(Context context) {
        mContext = context;
        isServiceReady = false;
        initService();
    }

    public boolean isServiceReady() {
        return isServiceReady;
    }

    /**
     * Used to bind to the AF service
     */
    private synchronized void initService() {
        // The same connection object is reused across rebinds. releaseService nulls it, so the
        // next initService creates a fresh one.
        if (connection == null) {
            connection = new FileDownloadServiceConnection(this);
        }
        Intent i = new Intent("com.bn.nook.affiledownloadservice");
        i.setPackage("com.bn.nook.affiledownloadservice");
        // BIND_AUTO_CREATE starts the service if it is not running. The return value only says
        // whether binding began, not that the service is connected.
        boolean ret = mContext.bindService(i, connection, Context.BIND_AUTO_CREATE);

        Log.d(TAG, "initService() bound with " + ret);
    }

    /**
     * Used to release the service.
     */
    private void releaseService() {
        mContext.unbindService(connection);
        connection = null;
        Log.d(TAG, "releaseService() unbound.");
    }

    /**
     * This call downloads the file based on a given URL
     * 
     * @param fileURL
     *            The url of the file to be downlaoded
     * @param callback
     *            - Callback object to which the response about the download
     *            status is sent back.
     */
    public void downloadFile(String fileURL, AFFileDownloadCallback callback) {
        if (TextUtils.isEmpty(fileURL)) {
            Log.w(TAG, "disregarding blank url download request");
            return;
        }

        try {
            // While not connected the request is not queued. It only triggers a rebind, the
            // callback is never invoked, and the caller must retry later.
            if (service != null) {
                service.downloadFile(fileURL, callback);
            } else {
                initService();
            }
        } catch (RemoteException re) {
            Log.e(TAG, "error in downloadFile", re);
        }
    }

    /**
     * This call downloads the file to perm dir based on a given URL. 
     * This is very similar to downloadFile with exception of the cache dir location.
     * 
     * @param fileURL
     *            The url of the file to be downlaoded
     * @param callback
     *            - Callback object to which the response about the download
     *            status is sent back.
     */
    public void downloadPermFile(String fileURL, AFFileDownloadCallback callback) {
        if (TextUtils.isEmpty(fileURL)) {
            Log.w(TAG, "disregarding blank url download request");
            return;
        }

        try {
            if (service != null) {
                service.downloadFilePerm(fileURL, callback);
            } else {
                initService();
            }
        } catch (RemoteException re) {
            Log.e(TAG, "error in downloadPermFile", re);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finalize() {
        // Unbinds before the superclass finalizer runs. A failure in super.finalize is logged
        // rather than propagated.
        try {
            releaseService();
        } finally {
            try {
                super.finalize();
            } catch (Throwable e) {
                Log.e(TAG, "error in finalize", e);
            }
        }
    }

    /**
     * Return the file path if the file is present in the local perm directory. If
     * not, then it returns null
     */

    public String isInCache(String fileURL) {
        if (TextUtils.isEmpty(fileURL)) {
            Log.w(TAG, "disregarding blank url download request");
            return null;
        }

        // Null means "not cached", "not yet connected" or "remote call failed"; callers cannot
        // tell these apart.
        try {
            if (service != null) {
                return service.getCachedPath(fileURL);
            } else {
                initService();
            }
        } catch (RemoteException re) {
            Log.e(TAG, "error in isInCache", re);
        }

        return null;
    }

    /**
     * Removes a file from the cache, given its URL.
     * 
     * @param fileURL
     *            url whose file has to be removed from the cache.
     */
    public void remove(String fileURL) {
        if (TextUtils.isEmpty(fileURL)) {
            Log.w(TAG, "disregarding blank url remove request");
            return;
        }

        try {
            if (service != null) {
                service.remove(fileURL);
            } else {
                initService();
            }
        } catch (RemoteException re) {
            Log.e(TAG, "error in remove", re);
        }
    }

    /**
     * Removes a set of files given by there path from the local perm
     * directory within the service
     * 
     * @param fileURLs
     *            the String array of file paths that should be removed
     */
    public void remove(String[] fileURLs) {
        // A null or empty array is ignored without binding or calling the service.
        if (fileURLs == null || fileURLs.length == 0) {
            Log.w(TAG, "disregarding blank urls[] remove request");
            return;
        }

        try {
            if (service != null) {
                service.removeFiles(fileURLs);
            } else {
                initService();
            }
        } catch (RemoteException re) {
            Log.e(TAG, "error in removeFiles", re);
        }
    }

    /**
     * Removes a file permanently from the perm dir of the service as mentioned
     * in PERM_CACHE_DIR
     * 
     * @param fileURL
     *            the url of the file that should be removed
     */

    public void removePerm(String fileURL) {
        if (TextUtils.isEmpty(fileURL)) {
            Log.w(TAG, "disregarding blank url remove request");
            return;
        }

        try {
            if (service != null) {
                service.removePerm(fileURL);
            } else {
                initService();
            }
        } catch (RemoteException re) {
            Log.e(TAG, "error in remove", re);
        }
    }

    /**
     * Removes a set of files permanently from the perm dir of the service as mentioned
     * in PERM_CACHE_DIR
     * 
     * @param fileURLs
     *            the String array of file paths that should be removed
     */
    public void removePerm(String[] fileURLs) {
        if (fileURLs == null || fileURLs.length == 0) {
            Log.w(TAG, "disregarding blank urls[] remove request");
            return;
        }

        try {
            if (service != null) {
                service.removePermFiles(fileURLs);
            } else {
                initService();
            }
        } catch (RemoteException re) {
            Log.e(TAG, "error in removeFiles", re);
        }
    }

    private static class FileDownloadServiceConnection implements ServiceConnection {

        private final WeakReference<FileDownloadService> owner;

        FileDownloadServiceConnection(FileDownloadService owner) {
            this.owner = new WeakReference<FileDownloadService>(owner);
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder boundService) {
            FileDownloadService outer = owner.get();
            if (outer == null) {
                return;
            }

            // Gives the local stub when the service runs in this process, otherwise a Proxy.
            outer.service = IAFFileDownloadService.Stub.asInterface(boundService);
            Log.d(TAG, "Service Check :" + ((outer.service == null) ? "Service is Null" : "Service is ready"));
            Log.d(TAG, "onServiceConnected() connected");
            // Set on every connect, even when asInterface returned null.
            outer.isServiceReady = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            FileDownloadService outer = owner.get();
            if (outer == null) {
                return;
            }
            // Clearing service makes the next public call rebind through initService instead of
            // using a dead binder.
            outer.service = null;
            outer.isServiceReady = false;
            Log.d(TAG, "onServiceDisconnected() disconnected");
        }
    }
}
