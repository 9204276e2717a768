package com.bn.nook.model;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.bn.nook.model.product.Product;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.FileUtils;
import com.bn.nook.util.LockerEanCache;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * This class provides feedback about the status of a PDI request e.g., purchase, download or installation progression,
 * to registered interested objects. Removal of registrations happens when the callbacks go out of scope.
 *
 * This class must be considered the gate-keeper of PDI (purchase-download-install) events for any class
 * interested in any of the states.
 */
public final class PurchaseDownloadInstallManager {

    /**
     * Constant false, so the trace logging below is never run.
     */
    private static final boolean TRACE = false;

    private static final String TAG = PurchaseDownloadInstallManager.class.getSimpleName();

    private static final PlatformIface spf = PlatformIface.getImpl();

    /* WeakHashMap makes the key a WeakReference */
    private final WeakHashMap<PurchaseDownloadInstallCallback, Object> mCallbackMap
            = new WeakHashMap<PurchaseDownloadInstallCallback, Object>();

    /**
     * A live view of the weak keys. A callback held nowhere else drops out after garbage
     * collection, with no removal needed.
     */
    private final Set<PurchaseDownloadInstallCallback> mCallbackSet = mCallbackMap.keySet();

    /**
     * Entries are never removed, so states persist for the life of the process. Accessed only on
     * the main thread.
     */
    private final Map<String, EanState> mEanStateCache = new HashMap<String, EanState>();

    private static PurchaseDownloadInstallManager sInstance;

    private static class EanState {
        PdiState state;
        int progress;
        String filePath;
        String appPackageName;
    }

    /**
     * @return A singleton version of this class.
     */
    public static PurchaseDownloadInstallManager getInstance() {
        // The lock is taken only while the instance has not yet been created.
        if (sInstance == null) {
            synchronized (PurchaseDownloadInstallManager.class) {
                if (sInstance == null) {
                    sInstance = new PurchaseDownloadInstallManager();
                }
            }
        }
        return sInstance;
    }

    private IntentFilter mFilter = new IntentFilter();

    /**
     * This is the receiver that we use for updates about Purchase, Download, and Install. It updates the
     * state cache and notifies the interested callbacks.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The receiver is registered without a handler, so it runs on the main thread. The
            // check enforces the single-thread rule for the cache.
            throwIfNotMainThread();

            String action = intent.getAction();
            String ean = null;
            PdiState newState = null;
            int progress = 0;
            String localFilePath = null;
            String appPkgName = null;

            if (spf.DownloadConsts.ACTION_INSTALLATION_FINISHED.equals(action)) {
                ean = intent.getStringExtra(spf.DownloadConsts.EXTRA_DOWNLOADED_EAN);
                appPkgName = intent.getStringExtra(spf.DownloadConsts.EXTRA_APP_PKG_NAME);
                // A missing result code defaults to 1, which counts as success. Success also
                // requires a non-empty package name.
                int resultCode = intent.getIntExtra(spf.DownloadConsts.EXTRA_STALLATION_RESULTCODE, 1);
                boolean success = (resultCode == 1 && !TextUtils.isEmpty(appPkgName));
                newState = success ? PdiState.APP_INSTALL_SUCCEEDED: PdiState.APP_INSTALL_FAILED;

                // LockerEanCache is updated only once it is initialized. The state change below
                // happens either way.
                if(success && LockerEanCache.isInitialized()) {
                    LockerEanCache.insertInstalledApp(ean,appPkgName);
                }

            } else if ("com.bn.nook.intent.action.do.purchase".equals(action)) {
                ean = intent.getStringExtra("com.bn.intent.extra.do.purchase.ean");
                newState = PdiState.PURCHASE_REQUESTED;

            } else if ("com.bn.nook.intent.action.purchase.complete".equals(action)) {
                ean = intent.getStringExtra("com.bn.intent.extra.purchase.ean");
                final boolean error = intent.getBooleanExtra("com.bn.intent.extra.purchase.error", false);
                newState = error ? PdiState.PURCHASE_FAILED : PdiState.PURCHASE_SUCCEEDED;
                if (!error && LockerEanCache.isInitialized()) {
                    LockerEanCache.insertRecentlyPurchasedEan(ean);
                }
            } else if (spf.DownloadConsts.ACTION_DOWNLOAD_REQUEST.equals(action)) {
                boolean isAppUpdate = intent.getBooleanExtra(spf.DownloadConsts.EXTRA_APP_UPDATE_SCREEN_OFF, false);
                // if not the process of updating the app then do the following
                if (!isAppUpdate && !isInStoreDownload(intent)) {
                    ean = intent.getStringExtra(spf.DownloadConsts.EXTRA_REQ_EAN);
                    newState = PdiState.DOWNLOAD_REQUESTED;
                } else {
                    return;
                }
            } else if ("com.bn.nook.intent.action.do.download".equals(action)) {
                boolean isAppUpdate = intent.getBooleanExtra(spf.DownloadConsts.EXTRA_APP_UPDATE_SCREEN_OFF, false);
                if (!isAppUpdate && !isInStoreDownload(intent)) {
                    ean = intent.getStringExtra("com.bn.intent.extra.do.download.ean");
                    newState = PdiState.DOWNLOAD_REQUESTED;
                } else {
                    return;
                }
            } else if (spf.DownloadConsts.ACTION_BROADCAST_PROGRESS_FOR_EAN.equals(action)) {
                boolean isAppUpdate = intent.getBooleanExtra(spf.DownloadConsts.EXTRA_APP_UPDATE_SCREEN_OFF, false);
                if (!isAppUpdate && !isInStoreDownload(intent)) {
                    ean = intent.getStringExtra(spf.DownloadConsts.EXTRA_DOWNLOADING_EAN);
                    newState = PdiState.DOWNLOADING;
                    progress = intent.getIntExtra(spf.DownloadConsts.EXTRA_DOWNLOADING_PERCENT, 0);

                    PdiState curState = getState(ean);
                    // Progress is accepted only while the state is unknown, requested or
                    // downloading. Otherwise a late progress event would move a finished or failed
                    // download back to DOWNLOADING.
                    if (!(curState == PdiState.STATE_UNKNOWN || curState == PdiState.DOWNLOADING ||
                            curState == PdiState.DOWNLOAD_REQUESTED)) {
                        Log.w(TAG, "Ignoring downloading progress because state is currently: " +
                                curState + "!!!!!!!");
                        return;
                    }
                } else {
                    return;
                }
            } else if (spf.DownloadConsts.ACTION_POST_DOWNLOAD_BROADCAST.equals(action)) {
                ean = intent.getStringExtra(spf.DownloadConsts.EXTRA_DOWNLOADED_EAN);
                localFilePath = intent.getStringExtra(spf.DownloadConsts.EXTRA_DOWNLOADED_PATH);
                int productType = intent.getIntExtra(spf.DownloadConsts.EXTRA_REQ_PRODUCT_TYPE, 1);
                final boolean inStore = isInStoreDownload(intent);
                // In-store downloads are only recorded in LockerEanCache. They never change state
                // or reach callbacks.
                if(inStore) {
                    if (LockerEanCache.isInitialized()) {
                        LockerEanCache.putInStoreEan(ean, localFilePath);
                    }
                    return;
                } else if(productType == Product.TYPE_APP) {
                    newState = PdiState.APP_INSTALLING;
                } else if (FileUtils.doesFileExist(localFilePath)) {
                    newState = PdiState.DOWNLOAD_SUCCEEDED;
                    if (LockerEanCache.isInitialized()) {
                        LockerEanCache.insertDownloadedProduct(ean, productType, localFilePath);
                    }
                } else {
                    newState = PdiState.DOWNLOAD_FAILED;
                }
            } else if (spf.DownloadConsts.ACTION_BROADCAST_FAILED_DOWNLOAD.equals(action)) {
                ean = intent.getStringExtra(spf.DownloadConsts.EXTRA_FAILED_EAN);
                // An in-store failure only drops the cached in-store entry.
                if(isInStoreDownload(intent)) {
                    LockerEanCache.removeInStoreEan(ean);
                    return;

                } else {
                    newState = PdiState.DOWNLOAD_FAILED;
                }
            } else {
                Log.e(TAG, "Unknown intent, action=" + action + "!!!!!!!");
                return;
            }
            // All branches that reach here set ean from an extra. If that extra was missing, the
            // event is dropped.
            if (ean == null) {
                Log.e(TAG, "Ean is null, action=" + action + "!!!!!!!");
                return;
            }
            // Read before overwriting, so executeCallbacks can tell a real transition from a
            // repeated state.
            PdiState oldState = getState(ean);
            EanState eanState = mEanStateCache.get(ean);
            if (eanState == null) {
                eanState = new EanState();
                mEanStateCache.put(ean, eanState);
            }
            eanState.state = newState;
            // Every event overwrites progress, so events other than progress events reset it to 0.
            eanState.progress = progress;
            // File path and package name keep the first non-null value. Later events never replace
            // them.
            if(eanState.filePath == null) {
                eanState.filePath = localFilePath;
            }
            if(eanState.appPackageName == null) {
                eanState.appPackageName = appPkgName;
            }
            executeCallbacks(ean, oldState, newState, progress);
        }
    };

    /**
     * Every action added here needs a branch in onReceive. Any other action only logs "Unknown
     * intent".
     */
    private PurchaseDownloadInstallManager() {
        // changes here => remember to add support in onReceive in this class
        mFilter.addAction("com.bn.nook.intent.action.do.purchase");
        mFilter.addAction("com.bn.nook.intent.action.purchase.complete");
        mFilter.addAction("com.bn.nook.intent.action.do.download");
        mFilter.addAction(spf.DownloadConsts.ACTION_DOWNLOAD_REQUEST);
        mFilter.addAction(spf.DownloadConsts.ACTION_BROADCAST_PROGRESS_FOR_EAN);
        mFilter.addAction(spf.DownloadConsts.ACTION_POST_DOWNLOAD_BROADCAST);
        mFilter.addAction(spf.DownloadConsts.ACTION_BROADCAST_FAILED_DOWNLOAD);
        mFilter.addAction(spf.DownloadConsts.ACTION_INSTALLATION_FINISHED);
    }

    /**
     * Once you are interested in the callbacks, this will register that interest so
     * that you can receive progress updates. You must remember to unregister when
     * you are not interested anymore.
     *
     * This method must be called from the main (UI) thread!
     *
     * @param context to register with
     * @param callback what to tell
     */
    public void registerCallback(Context context, PurchaseDownloadInstallCallback callback) {
        throwIfNotMainThread();
        // The receiver is registered on the application context so it outlives the caller's
        // context. It is registered only while no live callbacks exist, and nothing here ever
        // unregisters it.
        if (mCallbackMap.size() == 0) {
            context.getApplicationContext().registerReceiver(mReceiver, mFilter);
        }
        // The map serves as a weak set, and the value is unused. Registering the same callback
        // twice changes nothing.
        mCallbackMap.put(callback, null);
    }

    /**
     * Unregister the interest in callbacks. Failure to do this when you no longer want
     * the callbacks will cause the object to linger longer than you might want, until Gc.
     * However, assigning the View to null is a sufficient trigger, so don't drive yourself
     * crazy with this method.
     *
     * This method must be called from the main (UI) thread!
     *
     * @param callback the receiver of info
     */
    public void unregisterCallback(PurchaseDownloadInstallCallback callback) {
        throwIfNotMainThread();
        // Removing a callback that is not registered does nothing.
        mCallbackMap.remove(callback);
    }

    /**
     * Do not allow multi-threaded access for the purpose of simplifying implementation of the cache.
     */
    private static void throwIfNotMainThread() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            // Thrown from any thread other than the main looper's, with no message.
            throw new RuntimeException();
        }
    }

    private void executeCallbacks(String ean, PdiState oldState, PdiState newState, int percent) {
        // Iterates the live key view. A callback that registers or unregisters from inside
        // onStateChanged makes the iterator throw ConcurrentModificationException.
        for (PurchaseDownloadInstallCallback callback: mCallbackSet) {
            if (callback.isInterested(ean)) {
                // onStateChanged fires only on a transition. Download progress fires on every
                // DOWNLOADING event, including the one that caused the transition.
                if (oldState != newState) {
                    callback.onStateChanged(ean, newState);
                    if (TRACE) Log.d(TAG, "State change: " + ean + " = " + newState);
                }
                if (newState == PdiState.DOWNLOADING) {
                    callback.onDownloadProgress(ean, percent);
                }
            }
        }
    }

    /**
     * Get the current state of this specific ean. Only if it is DOWNLOADING should you
     * also call getDownloadingProgress(ean) for the download progress percentage.
     *
     * This method must be called from the main (UI) thread!
     *
     * @param ean product id
     * @return current state as far as this manager knows
     */
    public PdiState getState(String ean) {
        throwIfNotMainThread();
        EanState eanState = mEanStateCache.get(ean);
        // An ean with no events returns STATE_UNKNOWN, never null.
        return eanState != null ? eanState.state : PdiState.STATE_UNKNOWN;
    }

    /**
     * The current progress of a book that is in DOWNLOADING state.
     *
     * This method must be called from the main (UI) thread!
     *
     * @param ean progress state request
     * @return last reported percentage progress, or 0 if unknown
     */
    public int getDownloadingProgress(String ean) {
        throwIfNotMainThread();
        EanState eanState = mEanStateCache.get(ean);
        return eanState != null ? eanState.progress : 0;
    }

    /**
     * The location where you could find this document
     *
     * This method must be called from the main (UI) thread!
     *
     * @param ean file request
     * @return local file path, or null if not known
     */
    public String getLocalFilePath(String ean) {
        throwIfNotMainThread();
        EanState eanState = mEanStateCache.get(ean);
        return eanState != null? eanState.filePath : null;
    }

    /**
     * Get app package name for this ean.
     * @param ean request from
     * @return packageName for this ean. Only valid for apps, null if not known.
     *
     * This method must be called from the main (UI) thread!
     */
    public String getAppPackageName(String ean) {
        throwIfNotMainThread();
        EanState eanState = mEanStateCache.get(ean);
        return eanState != null? eanState.appPackageName : null;
    }

    private boolean isInStoreDownload(Intent intent) {
        // In-store means the category extra is exactly "instore". An intent with no extras is not
        // in-store.
        return      intent.getExtras() != null
                &&  intent.getExtras().containsKey(spf.DownloadConsts.EXTRA_CATEGORY) &&
                "instore".equals(intent.getStringExtra(spf.DownloadConsts.EXTRA_CATEGORY));
    }
}
