/*
 * Supplies the platform-specific answers that PlatformIface asks for: a fixed platform identifier,
 * reads of two secure settings, and pass-through calls for KPI reporting, USB mass-storage state,
 * the microphone check and wallpaper changes. The rest is a long run of getters returning fixed
 * intent action names, extra keys and integer codes, with no state behind them. Storage listeners
 * go through an adapter: each caller-side PlatformStorageEventListenerProxy is wrapped in a
 * StorageEventListenerProxy that forwards both callbacks, and proxyMap remembers that wrapper.
 * Unregistering a listener therefore has an effect only after the same listener was registered
 * here.
 */
package com.bn.nook.platform;

import android.content.ComponentName;
import android.content.Context;
import android.os.RemoteException;
import android.provider.Settings;

import com.bn.os.storage.StorageEventListenerProxy;
import com.bn.os.storage.StorageManagerProxy;
import com.bn.util.BnWallpaperManager;
import com.bn.util.Build;
import com.bn.util.KpiUtility;

import java.util.HashMap;

public class BnGingerbreadImpl  extends PlatformIface {
    /**
     * Maps each caller-supplied listener to the wrapper actually handed to the storage manager,
     * with lookup going through the key type's equals and hashCode. Entries are added on register
     * and removed on unregister, so the map holds only listeners currently registered through this
     * object.
     */
    private final HashMap<PlatformStorageEventListenerProxy,StorageEventListenerProxy> proxyMap = new HashMap<PlatformStorageEventListenerProxy, 
    StorageEventListenerProxy>();

    @Override
    public String getPlatform() {
        return "BnGingerbread";
    }

    @Override
    public boolean isDemoMode(Context context) {
        // Settings.Secure.getString yields null when the setting is absent; calling equals on the
        // literal keeps that case from throwing and reports false, as does any value other than
        // exactly "on", such as "ON" or "off".
        String currentValue = Settings.Secure.getString(context.getContentResolver(), "demo_mode");
        return "on".equals(currentValue);
    }

    @Override
    public void reportKpi(Context context, String kpiRecord, String kpiKey, String kpiData) {
        // Pure delegation: all four arguments reach KpiUtility unchanged, and nothing is checked
        // or buffered here.
        KpiUtility.reportKpi(context, kpiRecord, kpiKey, kpiData);
    }

    @Override
    public boolean isUsbMassStorageConnected(Context context) {
        // A new StorageManagerProxy is built for each query, so no storage state is cached in this
        // class.
        StorageManagerProxy sm = new StorageManagerProxy(context);
        return sm.isUsbMassStorageConnected();
    }

    @Override
    public void registerStorageEventListener(Context context, final PlatformStorageEventListenerProxy proxyListener) {
        StorageManagerProxy sm = new StorageManagerProxy(context);

        // The anonymous wrapper only forwards each callback with its arguments unchanged; it
        // captures proxyListener, which is why that parameter is final, and adds no filtering of
        // its own.
        StorageEventListenerProxy concreteListener = new StorageEventListenerProxy() {
            @Override
            public void onStorageStateChanged(String path, String oldState, String newState) {
                 proxyListener.onStorageStateChanged(path, oldState, newState);
            }

            @Override
            public void onUsbMassStorageConnectionChanged(boolean connected) {
                 proxyListener.onUsbMassStorageConnectionChanged(connected);
            }
        };

        // Registering the same listener twice replaces the stored entry, so the first wrapper
        // stays registered with the storage manager while unregister can reach only the second.
        proxyMap.put(proxyListener, concreteListener);

        sm.registerListener(concreteListener);
    }

    @Override
    public void unregisterStorageEventListener(Context context, final PlatformStorageEventListenerProxy proxyListener) {
        StorageManagerProxy sm = new StorageManagerProxy(context);

        // remove both fetches and drops the wrapper, so a second unregister of the same listener
        // gets null and does nothing.
        StorageEventListenerProxy concreteListener = proxyMap.remove(proxyListener);

        if (concreteListener != null) {
            // The wrapper, not proxyListener, is passed because it is the object the storage
            // manager was given at registration.
            sm.unregisterListener(concreteListener);
        }
    }

    @Override
    public void setWallpaperComponent(Context context, ComponentName name) throws RemoteException {
        // A fresh BnWallpaperManager is made per call, and a RemoteException from it propagates to
        // the caller unchanged.
        BnWallpaperManager manager = new BnWallpaperManager();
        manager.setWallpaperComponent(context, name);
    }
    
    @Override
    public String getAnalyticsColumnName(){
        return "analytics";
    }
    
    @Override
    public boolean isMicSupported() {
        // Read from Build on every call rather than cached here.
        return Build.isMicSupported();
    }

    @Override
    public boolean isSocialRestricted(Context context) {
        // Same null-tolerant pattern as isDemoMode: a missing setting, or any value other than
        // exactly "restricted", means not restricted.
        String restrictionMode = Settings.Secure.getString(context.getContentResolver(),
                "social_restriction");
        return "restricted".equals(restrictionMode);
    }

    @Override
    String getACTION_BN_INSTORE_SERVICE_START() {
        // The start, stop, state-change, established and terminated actions share one dotted
        // prefix and differ only in their final segment.
        return "com.lorvoro.intent.action.ACTION_BN_INSTORE_SERVICE_START";
    }

    @Override
    String getACTION_BN_INSTORE_SERVICE_STOP() {
        return "com.lorvoro.intent.action.ACTION_BN_INSTORE_SERVICE_STOP";
    }

    @Override
    String getACTION_BN_INSTORE_SESSION_STATE_CHANGE() {
        return "com.lorvoro.intent.action.ACTION_BN_INSTORE_SESSION_STATE_CHANGE";
    }

    @Override
    String getEXTRA_BN_READINSTORE_SESSIONID() {
        return "EXTRA_BN_READINSTORE_SESSIONID";
    }

    @Override
    String getEXTRA_BN_READINSTORE_STORETOKEN()  {
        return "EXTRA_BN_READINSTORE_STORETOKEN";
    }

    @Override
    String getEXTRA_BN_READINSTORE_STOREID() {
        return "EXTRA_BN_READINSTORE_STOREID";
    }

    @Override
    String getEXTRA_BN_READINSTORE_SESSION_STATE() {
        return "EXTRA_BN_INSTORE_SESSION_STATE";
    }

    @Override
    int getSESSION_START() { return 1;}

    @Override
    int getSESSION_STOP() { return 0;}

    @Override
    String getACTION_BN_INSTORE_SESSION_ESTABLISHED() {
        return "com.lorvoro.intent.action.ACTION_BN_INSTORE_SESSION_ESTABLISHED";
    }

    @Override
    String getACTION_BN_INSTORE_SESSION_TERMINATED() {
        return "com.lorvoro.intent.action.ACTION_BN_INSTORE_SESSION_TERMINATED";
    }

    @Override
    int getINSTALL_SUCCESS(){ 
        // Success codes are positive (1 for install, 2 for uninstall) and every failure code from
        // getFAIL_OUT_OF_SPACE to getFAIL_UNKNOWN is negative, running -1 down to -7, so the sign
        // alone separates success from failure.
        return 1;
    }

    @Override
    int getUNINSTALL_SUCCESS() {
        return 2;
    }

    @Override
    int getFAIL_OUT_OF_SPACE(){ 
        return -1;
    }

    @Override
    int getFAIL_CANNOT_VERIFY() {
        return -2;
    }

    @Override
    int getFAIL_BAD_APK() {
        return -3;
    }

    @Override
    int getFAIL_BAD_PKG() {
        return -4;
    }

    @Override
    int getFAIL_APP_ALREADY_INSTALLED(){ 
        return -5;
    }

    @Override
    int getFAIL_APP_NOT_INSTALLED() {
        return -6;
    }

    @Override
    int getFAIL_UNKNOWN() {
        return -7;
    }

    @Override
    String getEXTRA_PACKAGE_NAME() {
        // These package-detail extra keys are plain phrases with spaces rather than dotted names;
        // they only need to match between sender and receiver.
        return "BN APP PKG NAME";
    }

    @Override
    String getEXTRA_PACKAGE_PATH() {
        return "BN APP PKG PATH";
    }
    
    @Override
    String getEXTRA_MAIN_ACTIVITIES() {
        return "BN APP MAIN ACTIVITIES";
    }
    
    @Override
    String getEXTRA_INSTALLER_RESULT() {
        return "BN APP STALLER RESULT";
    }

    @Override
    String getACTION_LAUNCH_LAST_BOOK() {
        // Unlike the download getters that follow, this action uses a launch segment rather than
        // the shared download prefix.
        return "com.bn.nook.launch.LAST_BOOK";
    }

    @Override
    String getACTION_POST_DOWNLOAD_BROADCAST() {
        // From here through getEXTRA_APP_UPDATE_SCREEN_OFF every action and extra string starts
        // with the same download prefix, so each differs only in its last segment.
        return "com.bn.nook.download.DOWNLOAD_COMPLETED";
    }
    @Override
    String getEXTRA_DOWNLOADED_PATH() {
        return "com.bn.nook.download.downloaded_file_path";
    }

    @Override
    String getEXTRA_DOWNLOADED_EAN() {
        return "com.bn.nook.download.downloaded_ean";
    }

    @Override
    String getEXTRA_EAN() {
        return "com.bn.nook.download.ean";
    }

    @Override
    String getACTION_DOWNLOAD_REQUEST() {
        return "com.bn.nook.download.DOWNLOAD_REQUEST";
    }

    @Override
    String getACTION_BROADCAST_PROGRESS_FOR_EAN() {
        return "com.bn.nook.download.broadcast_progress";
    }
    
    @Override
    String getACTION_BROADCAST_FAILED_DOWNLOAD() {
        return "com.bn.nook.download.FAILED_DOWNLOAD";
    }

    @Override
    String getEXTRA_FAILED_EAN() {
        return "com.bn.nook.download.FAILED_EAN";
    }

    @Override
    String getEXTRA_FAILED_STATUS() {
        return "com.bn.nook.download.FAILED_STATUS";
    }

    @Override
    String getEXTRA_DOWNLOADING_EAN() {
        return "com.bn.nook.download.downloading_ean";
    }

    @Override
    String getEXTRA_DOWNLOADING_STATUS() {
        return "com.bn.nook.download.downloading_status";
    }

    @Override
    String getEXTRA_DOWNLOADING_PERCENT() {
        return "com.bn.nook.download.downloading_percent";
    }

    @Override
    String getEXTRA_CATEGORY() {
        return "com.bn.nook.download.category";
    }

    @Override
    String getEXTRA_DESTINATION() {
        return "com.bn.nook.download.destination";
    }

    @Override
    String getEXTRA_RELATIVE_PATH() {
        return "com.bn.nook.download.realtive_path";
    }

    @Override
    String getEXTRA_REQ_EAN() {
        return "com.bn.nook.download.req_ean";
    }

    @Override
    String getEXTRA_REQ_LICENSE() {
        return "com.bn.nook.download.req_license";
    }

    @Override
    String getEXTRA_REQ_BASE_URL() {
        return "com.bn.nook.download.req_base_url";
    }

    @Override
    String getEXTRA_REQ_ITEM_ID() {
        return "com.bn.nook.download.req_item_id";
    }

    @Override
    String getEXTRA_REQ_PRODUCT_TYPE() {
        return "com.bn.nook.download.req_product_type";
    }

    @Override
    String getEXTRA_REQ_MEDIA_TYPE() {
        return "com.bn.nook.download.req_media_type";
    }

    @Override
    String getEXTRA_REQ_ZIPPED_CONTENT() {
        return "com.bn.nook.download.req_zipped_content";
    }

    @Override
    String getEXTRA_APP_UPDATE_SCREEN_OFF() {
        return "com.bn.nook.download.UPDATE_ON_SCREEN_OFF";
    }

    @Override
    String getACTION_APP_UNINSTALLATION() {
        // The uninstall request action, its package-name extra and the permission string below use
        // short names outside the download prefix.
        return "com.bn.action.REQUEST.BNUNINSTALL";
    }

    @Override
    String getEXTRA_APP_PKG_NAME() {
        return "pkg.uninstallation.name";
    }

    @Override
    String getPERMISSION_APP_UNINSTALL() {
        return "com.bn.permission.ACCESS_APP_UNINSTALL";
    }

    @Override
    String getACTION_INSTALLATION_FINISHED() {
        // Install and uninstall completion actions are separate strings, while both share the one
        // result-code extra named by getEXTRA_STALLATION_RESULTCODE.
        return "com.bn.nook.app_install_COMPLETED";
    }

    @Override
    String getEXTRA_STALLATION_RESULTCODE() {
        return "com.bn.stallation_RESULT_CODE";
    }

    @Override
    String getACTION_UNINSTALLATION_FINISHED() {
        return "com.bn.nook.app_uninstall_COMPLETED";
    }

    @Override
    String getEXTRA_KEEP_APP_DATA() {
        return "com.bn.nook.app.KEEP_DATA";
    }

    @Override
    int getDESTINATION_DEFAULT() {
        // Destination codes are all distinct: external 0, cache 1, default 10, internal 11, data
        // partition 12.
        return 10;
    }

    @Override
    int getDESTINATION_INTERNAL() {
        return 11;
    }

    @Override
    int getDESTINATION_EXTERNAL() {
        return 0;
    }

    @Override
    int getDESTINATION_DATA_PARTITION() {
        return 12;
    }

    @Override
    int getDESTINATION_CACHE_PARTITION() {
        return 1;
    }

    @Override
    int getSTATUS_PENDING() {
        // Status codes rise from pending 190 through running-paused 193, so every in-progress
        // status sits below the success value 200.
        return 190;
    }

    @Override
    int getSTATUS_PAUSED() {
        return 191;
    }

    @Override
    int getSTATUS_DOWNLOADING() {
        return 192;
    }

    @Override
    int getSTATUS_RUNNING_PAUSED() {
        return 193;
    }

    @Override
    int getSTATUS_SUCCESSFUL() {
        return 200;
    }

    @Override
    int getERROR_RESOURCE_NOT_FOUND() {
        // Every error code here, 404, 498 and 500, lies above the success value 200, so errors and
        // in-progress states never overlap.
        return 404;
    }

    @Override
    int getERROR_FILE_SYSTEM_ERROR() {
        return 498;
    }

    @Override
    int getERROR_PARTITION_NOT_AVAILABLE() {
        return 500;
    }

}
