/*
 * Picks one platform-specific subclass at runtime from the Android API level, creates it by
 * reflection and hands out that single instance through getImpl. Subclasses supply device services
 * such as KPI reporting, demo-mode and USB mass storage checks, wallpaper setting and storage
 * listener registration. They also implement package-private getters for intent actions, extra
 * keys and status codes. Those getters are read once while the base object is being built, filling
 * three nested constant holders that callers read as fields of the returned instance. Everything
 * else is reached through the object getImpl returns, which is null when loading fails.
 */
package com.bn.nook.platform;

import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.RemoteException;
import android.util.Log;

public abstract class PlatformIface {
    private static final String TAG = PlatformIface.class.getSimpleName();
    /**
     * Each flag tests for one exact API level and is read once when the class loads, so a level
     * such as 9 or 11 sets none of them. ACCLAIM is not consulted when choosing the
     * implementation.
     */
    public static final boolean GOSSAMER = Build.VERSION.SDK_INT == 7;
    public static final boolean ENCORE = Build.VERSION.SDK_INT == 8;
    public static final boolean ACCLAIM = Build.VERSION.SDK_INT == 10;
    /**
     * Volatile, so a thread that sees a non-null value in the unsynchronized first check also sees
     * the fully constructed object.
     */
    private static volatile PlatformIface singleton;
    
    /**
     * Package-private, so only classes in this package can extend it. This matches the
     * package-private abstract getters, which only a same-package subclass could implement.
     */
    PlatformIface() {}
    
    /**
     * Lazily creates the instance on the first call with double-checked locking, so concurrent
     * first callers construct at most one object. Later calls return the cached reference without
     * taking the lock.
     */
    public static PlatformIface getImpl() {
        if (singleton == null) {
            synchronized (PlatformIface.class) {
                // Checked again under the lock because another thread may have finished creating
                // the instance while this one waited.
                if (singleton == null) {
                    
                    // BnGingerbreadImpl, the newest implementation, serves every level but 8 and 7.
                    String classname = null;
                    // The three branches cover every case, so classname is never null here. Level
                    // 8 gives BnFroyoImpl and level 7 gives BnGossamerImpl, while level 10, or any
                    // other level, falls into this first branch.
                    if (!ENCORE && !GOSSAMER) {
                        classname = "com.bn.nook.platform.BnGingerbreadImpl";
                    } else if(ENCORE) {
                        classname = "com.bn.nook.platform.BnFroyoImpl";
                    } else if (GOSSAMER) {
                        classname = "com.bn.nook.platform.BnGossamerImpl";
                    }
                    try {
                        // Needs a public no-argument constructor on the chosen class. Loading by
                        // name means this class never refers to the implementation classes
                        // directly.
                        singleton = (PlatformIface) Class.forName(classname).getConstructor().newInstance();
                    } catch (Exception e) {
                        Log.e(TAG, "Unable to load platform specific implementation", e);
                    }
                }
            }
        }
        return singleton;
    }
    
    /**
     * These holders are created by field initializers, which run inside the PlatformIface
     * constructor before the subclass's own field initializers and constructor body. The abstract
     * getters are therefore called on a partly built subclass, so they must return values that
     * don't rely on subclass instance fields, which would still be null or zero. Each field name
     * matches its type name; in an expression such as impl.InStoreConsts.SESSION_START the name
     * resolves to the field.
     */
    public final InStoreConsts InStoreConsts = new InStoreConsts();
    public final InstallConsts InstallConsts = new InstallConsts();
    public final DownloadConsts DownloadConsts = new DownloadConsts();
    
    /**
     * Reports an event to a KPI service.
     */
    public abstract void reportKpi(Context context, String category, String eventName, String eventValue);
    
    /**
     * Returns the column name used for analytics properties.
     */
    public abstract String getAnalyticsColumnName();
    
    public abstract void registerStorageEventListener(Context context, PlatformStorageEventListenerProxy listener);
    public abstract void unregisterStorageEventListener(Context context, PlatformStorageEventListenerProxy listener);
    
    /**
     * Tells us whether the device is running in demo mode.
     * @param context context to check
     * @return true if in demo mode or false if not
     */
    public abstract boolean isDemoMode(Context context);
    
    /**
     * Get the device platform (e.g. Acclaim, Encore or Gossamer).
     * @return device platform (e.g. Acclaim, Encore or Gossamer)
     */
    abstract public String getPlatform();
    
    /**
     * Returns whatever the subclass reports as its platform name, so logging the instance shows
     * that name.
     */
    @Override
    public String toString() {
        return getPlatform();
    }
    
    /**
     * Tells us whether usb mass storage mode is active using the supported
     * method on the given platform.
     * @param context context to get volume service handle
     * @return true if it is usb msc or false if not
     */
    public abstract boolean isUsbMassStorageConnected(Context context);
    
    /**
     * Method to set the wallpaper component, if possible 
     * @throws android.os.RemoteException
     */
    public abstract void setWallpaperComponent(Context context, ComponentName name) throws RemoteException;
    
    /**
     * checks if the microphone is supported
     */
    public abstract boolean isMicSupported();

    /**
     * Checks if social is currently restricted 
     */
    public boolean isSocialRestricted(Context context) {
        // Returns false unless a subclass overrides it.
        return false;
    }
    
    /**
     * Package-private hooks read only by the InStoreConsts field initializers; each subclass
     * returns its own action names, extra keys and session state codes.
     */
    abstract String getACTION_BN_INSTORE_SERVICE_START();
    abstract String getACTION_BN_INSTORE_SERVICE_STOP();
    abstract String getACTION_BN_INSTORE_SESSION_STATE_CHANGE();
    abstract String getEXTRA_BN_READINSTORE_SESSIONID();
    abstract String getEXTRA_BN_READINSTORE_STORETOKEN();
    abstract String getEXTRA_BN_READINSTORE_STOREID();
    abstract String getEXTRA_BN_READINSTORE_SESSION_STATE();
    abstract int getSESSION_START();
    abstract int getSESSION_STOP();
    abstract String getACTION_BN_INSTORE_SESSION_ESTABLISHED();
    abstract String getACTION_BN_INSTORE_SESSION_TERMINATED();
    
    /**
     * Inner, not static, so each initializer calls the getters of the enclosing instance. The
     * values are copied once at construction and never re-read.
     */
    public class InStoreConsts {
        
        public final String ACTION_BN_INSTORE_SERVICE_START = getACTION_BN_INSTORE_SERVICE_START();
        
        public final String ACTION_BN_INSTORE_SERVICE_STOP = getACTION_BN_INSTORE_SERVICE_STOP();
        
        public final String ACTION_BN_INSTORE_SESSION_STATE_CHANGE = getACTION_BN_INSTORE_SESSION_STATE_CHANGE();

        public final String EXTRA_BN_READINSTORE_SESSIONID = getEXTRA_BN_READINSTORE_SESSIONID();
        
        public final String EXTRA_BN_READINSTORE_STORETOKEN = getEXTRA_BN_READINSTORE_STORETOKEN();

        public final String EXTRA_BN_READINSTORE_STOREID = getEXTRA_BN_READINSTORE_STOREID();
        
        public final String EXTRA_BN_READINSTORE_SESSION_STATE = getEXTRA_BN_READINSTORE_SESSION_STATE();
        
        public final int SESSION_START = getSESSION_START();

        public final int SESSION_STOP = getSESSION_STOP();
        
        public final String ACTION_BN_INSTORE_SESSION_ESTABLISHED = getACTION_BN_INSTORE_SESSION_ESTABLISHED();
        
        public final String ACTION_BN_INSTORE_SESSION_TERMINATED = getACTION_BN_INSTORE_SESSION_TERMINATED();
    }
    
    /**
     * Feed InstallConsts: result codes for install and uninstall outcomes, plus the intent extra
     * keys that carry package details and the installer result.
     */
    abstract int getINSTALL_SUCCESS();
    abstract int getUNINSTALL_SUCCESS();
    abstract int getFAIL_OUT_OF_SPACE();
    abstract int getFAIL_CANNOT_VERIFY();
    abstract int getFAIL_BAD_APK();
    abstract int getFAIL_BAD_PKG();
    abstract int getFAIL_APP_ALREADY_INSTALLED();
    abstract int getFAIL_APP_NOT_INSTALLED();
    abstract int getFAIL_UNKNOWN();
    abstract String getEXTRA_PACKAGE_NAME();
    abstract String getEXTRA_PACKAGE_PATH();
    abstract String getEXTRA_MAIN_ACTIVITIES();
    abstract String getEXTRA_INSTALLER_RESULT();
    
    /**
     * Snapshot of the install getters, taken once while the enclosing object is constructed;
     * reading a field never calls a getter again.
     */
    public class InstallConsts {
        
        public final int INSTALL_SUCCESS = getINSTALL_SUCCESS();
        
        public final int UNINSTALL_SUCCESS = getUNINSTALL_SUCCESS();

        public final int FAIL_OUT_OF_SPACE = getFAIL_OUT_OF_SPACE();
        
        public final int FAIL_CANNOT_VERIFY = getFAIL_CANNOT_VERIFY();
        
        public final int FAIL_BAD_APK = getFAIL_BAD_APK();
        
        public final int FAIL_BAD_PKG = getFAIL_BAD_PKG();
        
        public final int FAIL_APP_ALREADY_INSTALLED = getFAIL_APP_ALREADY_INSTALLED();
        
        public final int FAIL_APP_NOT_INSTALLED = getFAIL_APP_NOT_INSTALLED();
        
        public final int FAIL_UNKNOWN = getFAIL_UNKNOWN();
        
        public final String EXTRA_PACKAGE_NAME = getEXTRA_PACKAGE_NAME();
        
        public final String EXTRA_PACKAGE_PATH = getEXTRA_PACKAGE_PATH();
        
        public final String EXTRA_MAIN_ACTIVITIES = getEXTRA_MAIN_ACTIVITIES();
        
        public final String EXTRA_INSTALLER_RESULT = getEXTRA_INSTALLER_RESULT();
    }
    
    /**
     * Feed DownloadConsts with download, uninstall and installation-finished actions, extra keys,
     * a permission name, and int codes for destinations, statuses and errors.
     */
    abstract String getACTION_LAUNCH_LAST_BOOK();
    abstract String getACTION_POST_DOWNLOAD_BROADCAST();
    abstract String getEXTRA_DOWNLOADED_PATH();
    abstract String getEXTRA_DOWNLOADED_EAN();
    abstract String getEXTRA_EAN();
    abstract String getACTION_DOWNLOAD_REQUEST();
    abstract String getACTION_BROADCAST_PROGRESS_FOR_EAN();
    abstract String getACTION_BROADCAST_FAILED_DOWNLOAD();
    abstract String getEXTRA_FAILED_EAN();
    abstract String getEXTRA_FAILED_STATUS();
    abstract String getEXTRA_DOWNLOADING_EAN();
    abstract String getEXTRA_DOWNLOADING_STATUS();
    abstract String getEXTRA_DOWNLOADING_PERCENT();
    abstract String getEXTRA_CATEGORY();
    abstract String getEXTRA_DESTINATION();
    abstract String getEXTRA_RELATIVE_PATH();
    abstract String getEXTRA_REQ_EAN();
    abstract String getEXTRA_REQ_LICENSE();
    abstract String getEXTRA_REQ_BASE_URL();
    abstract String getEXTRA_REQ_ITEM_ID();
    abstract String getEXTRA_REQ_PRODUCT_TYPE();
    abstract String getEXTRA_REQ_MEDIA_TYPE();
    abstract String getEXTRA_REQ_ZIPPED_CONTENT();
    abstract String getEXTRA_APP_UPDATE_SCREEN_OFF();
    abstract String getACTION_APP_UNINSTALLATION();
    abstract String getEXTRA_APP_PKG_NAME();
    abstract String getPERMISSION_APP_UNINSTALL();
    abstract String getACTION_INSTALLATION_FINISHED();
    abstract String getEXTRA_STALLATION_RESULTCODE();
    abstract String getACTION_UNINSTALLATION_FINISHED();
    abstract String getEXTRA_KEEP_APP_DATA();
    abstract int getDESTINATION_DEFAULT();
    abstract int getDESTINATION_INTERNAL();
    abstract int getDESTINATION_EXTERNAL();
    abstract int getDESTINATION_DATA_PARTITION();
    abstract int getDESTINATION_CACHE_PARTITION();
    abstract int getSTATUS_PENDING();
    abstract int getSTATUS_PAUSED();
    abstract int getSTATUS_DOWNLOADING();
    abstract int getSTATUS_RUNNING_PAUSED();
    abstract int getSTATUS_SUCCESSFUL();
    abstract int getERROR_RESOURCE_NOT_FOUND();
    abstract int getERROR_FILE_SYSTEM_ERROR();
    abstract int getERROR_PARTITION_NOT_AVAILABLE();
    
    /**
     * Like the other holders, its fields are filled in declaration order during base construction.
     * A getter that throws here makes getImpl log the failure and return null.
     */
    public class DownloadConsts {
        
        public final String ACTION_LAUNCH_LAST_BOOK = getACTION_LAUNCH_LAST_BOOK();

        public final String ACTION_POST_DOWNLOAD_BROADCAST = getACTION_POST_DOWNLOAD_BROADCAST();

        public final String EXTRA_DOWNLOADED_PATH = getEXTRA_DOWNLOADED_PATH();
        
        public final String EXTRA_DOWNLOADED_EAN = getEXTRA_DOWNLOADED_EAN();

        public final String EXTRA_EAN = getEXTRA_EAN();
        
        public final String ACTION_DOWNLOAD_REQUEST = getACTION_DOWNLOAD_REQUEST();
        
        public final String ACTION_BROADCAST_PROGRESS_FOR_EAN = getACTION_BROADCAST_PROGRESS_FOR_EAN();

        public final String ACTION_BROADCAST_FAILED_DOWNLOAD = getACTION_BROADCAST_FAILED_DOWNLOAD();

        public final String EXTRA_FAILED_EAN = getEXTRA_FAILED_EAN();

        public final String EXTRA_FAILED_STATUS = getEXTRA_FAILED_STATUS();

        public final String EXTRA_DOWNLOADING_EAN = getEXTRA_DOWNLOADING_EAN();

        public final String EXTRA_DOWNLOADING_STATUS = getEXTRA_DOWNLOADING_STATUS();

        public final String EXTRA_DOWNLOADING_PERCENT = getEXTRA_DOWNLOADING_PERCENT();
        
        public final String EXTRA_CATEGORY = getEXTRA_CATEGORY();

        public final String EXTRA_DESTINATION = getEXTRA_DESTINATION();

        public final String EXTRA_RELATIVE_PATH = getEXTRA_RELATIVE_PATH();
        
        public final String EXTRA_REQ_EAN = getEXTRA_REQ_EAN();

        public final String EXTRA_REQ_LICENSE = getEXTRA_REQ_LICENSE();

        public final String EXTRA_REQ_BASE_URL = getEXTRA_REQ_BASE_URL();

        public final String EXTRA_REQ_ITEM_ID = getEXTRA_REQ_ITEM_ID();

        public final String EXTRA_REQ_PRODUCT_TYPE = getEXTRA_REQ_PRODUCT_TYPE();

        public final String EXTRA_REQ_MEDIA_TYPE = getEXTRA_REQ_MEDIA_TYPE();

        public final String EXTRA_REQ_ZIPPED_CONTENT = getEXTRA_REQ_ZIPPED_CONTENT();

        public final String EXTRA_APP_UPDATE_SCREEN_OFF = getEXTRA_APP_UPDATE_SCREEN_OFF();

        public final String ACTION_APP_UNINSTALLATION = getACTION_APP_UNINSTALLATION();

        public final String EXTRA_APP_PKG_NAME = getEXTRA_APP_PKG_NAME();
        
        public final String PERMISSION_APP_UNINSTALL = getPERMISSION_APP_UNINSTALL();
        
        public final String ACTION_INSTALLATION_FINISHED = getACTION_INSTALLATION_FINISHED();

        public final String EXTRA_STALLATION_RESULTCODE = getEXTRA_STALLATION_RESULTCODE();

        public final String ACTION_UNINSTALLATION_FINISHED = getACTION_UNINSTALLATION_FINISHED();

        public final String EXTRA_KEEP_APP_DATA = getEXTRA_KEEP_APP_DATA();
        
        public final int DESTINATION_DEFAULT = getDESTINATION_DEFAULT();

        public final int DESTINATION_INTERNAL = getDESTINATION_INTERNAL();

        public final int DESTINATION_EXTERNAL = getDESTINATION_EXTERNAL();

        public final int DESTINATION_DATA_PARTITION = getDESTINATION_DATA_PARTITION();

        public final int DESTINATION_CACHE_PARTITION = getDESTINATION_CACHE_PARTITION();
        
        public final int STATUS_PENDING = getSTATUS_PENDING();

        public final int STATUS_PAUSED = getSTATUS_PAUSED();

        public final int STATUS_DOWNLOADING = getSTATUS_DOWNLOADING();

        public final int STATUS_RUNNING_PAUSED = getSTATUS_RUNNING_PAUSED();

        public final int STATUS_SUCCESSFUL = getSTATUS_SUCCESSFUL();

        public final int ERROR_RESOURCE_NOT_FOUND = getERROR_RESOURCE_NOT_FOUND();

        public final int ERROR_FILE_SYSTEM_ERROR = getERROR_FILE_SYSTEM_ERROR();

        public final int ERROR_PARTITION_NOT_AVAILABLE = getERROR_PARTITION_NOT_AVAILABLE();
    }    
}
