/*
 * Gives static helpers for device and process state: finding a process id by name, checking
 * network connectivity, reading the provisioned flag, and turning numeric cloud request status
 * codes into names. The connectivity checks come in three layers: isConnected may throw,
 * isConnectedNoThrowable turns any throw into false, and isConnectedHandleReconnect also opens a
 * connection screen when the answer is false. The one piece of shared state is a
 * ConnectivityManager cached in a static field on the first isConnected call and reused by every
 * later call.
 */
package com.bn.nook.util;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import java.util.List;

public class SystemUtils {
    private static final String TAG = "SystemUtils";

    /**
     * Filled on the first isConnected call, then kept for the life of the process whatever Context
     * later calls pass.
     */
    private static ConnectivityManager sConnectivityMgr = null;
    private SystemUtils() {}

    /**
     * Walks the running app processes in list order and returns the pid of the first one whose
     * name matches; returns -1 when no process matches.
     */
    public static int getPid(Context context, String processName) {
        ActivityManager activityMgr =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes =
            activityMgr.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            // An exact, case-sensitive match on the whole process name; a partial name finds
            // nothing.
            if (process.processName.equals(processName)) {
            	return process.pid;
            }
        }
        return -1;
    }

    /**
     * Find out if network is connected or not.
     *
     * @return true if connected. false otherwise.
     * @throws Throwable if the connectivity manager is null.
     */
    public static boolean isConnected(Context ctx) throws Throwable {
        boolean connected = false;
        // The lookup runs only while the cache is empty, so the Context given to later calls is
        // not used to get a manager.
        if(sConnectivityMgr == null) {
            sConnectivityMgr =
                    (ConnectivityManager) ctx.getSystemService(ctx.CONNECTIVITY_SERVICE);
        }
        // A Throwable, not an Exception, is thrown here, so a caller must catch Throwable to
        // handle it.
        if(sConnectivityMgr == null) {
            throw new Throwable("ConnectivityManager is null");
        }
        NetworkInfo activeNetwork = sConnectivityMgr.getActiveNetworkInfo();
        // With no active network, activeNetwork is null and the result is false.
        connected = ((activeNetwork != null) &&
                     (activeNetwork.isConnected() == true));
        return connected;
    }

    /**
     * Any Throwable from isConnected, including the null-manager case, yields false, so false
     * means either offline or not checkable.
     */
    public static boolean isConnectedNoThrowable(Context ctx) {
        boolean connected = false;
        try {
            connected = isConnected(ctx);
        } catch (Throwable t) {
        }
        return connected;
    }

    public static boolean isConnectedHandleReconnect(Context ctx) {
        boolean connected = isConnectedNoThrowable(ctx);
        // The connection activity is launched only when the check fails; the result is still
        // returned so the caller can act on it too.
        if(! connected) {
            CommonLaunchUtils.launchConnectionActivity(ctx, false);
        }
        return connected;
    }

    /**
     * Reads the secure DEVICE_PROVISIONED setting with 0 as the default when it is unset; any
     * nonzero value counts as provisioned.
     */
    public static boolean isProvisioned(Context context) {
        return Settings.Secure.getInt(context.getContentResolver(),
                Settings.Secure.DEVICE_PROVISIONED, 0) != 0;
    }

    /**
     * Maps a status code to a fixed label by exact match. For example, -201 gives
     * "BnCloudRequestStatus.E_NETWORK" and -1 gives "BnCloudRequestStatus.E_REQUEST_TIMED_OUT".
     * The cases are not in numeric order, so search the whole switch before adding a code.
     */
    public static String bnCloudRequestStatusToString(int err) {
        String str = null;
        switch (err) {
        case -100:
            str = "BnCloudRequestStatus.E_CLOUD";
            break;

        case -101:
            str = "BnCloudRequestStatus.E_TRANSPORT";
            break;

        case -201:
            str = "BnCloudRequestStatus.E_NETWORK";
            break;

        case -202:
            str = "BnCloudRequestStatus.E_AIRPLANE_MODE";
            break;

        case -203:
            str = "BnCloudRequestStatus.E_CONNECTIVITY_DISABLED";
            break;

        case -204:
            str = "BnCloudRequestStatus.E_CONNECTIVITY_UNAVAILABLE";
            break;

        case -301:
            str = "BnCloudRequestStatus.E_SERVICE";
            break;

        case -401:
            str = "BnCloudRequestStatus.E_REGISTRATION";
            break;

        case -302:
            str = "BnCloudRequestStatus.E_OBTAINING_RESPONSE";
            break;

        case -303:
            str = "BnCloudRequestStatus.E_CLIENT_PROCESS_EXITED";
            break;

        case -115:
            str = "BnCloudRequestStatus.E_CLIENT_PROTOCOL_EXCEPTION";
            break;

        case -116:
            str = "BnCloudRequestStatus.E_CLOSED_CHANNEL_EXCEPTION";
            break;

        case -131:
            str = "BnCloudRequestStatus.E_CONNECT_TIMEOUT_EXCEPTION";
            break;

        case -119:
            str = "BnCloudRequestStatus.E_CONNECTION_CLOSED_EXCEPTION";
            break;

        case -121:
            str = "BnCloudRequestStatus.E_GENERIC_IO_EXCEPTION";
            break;

        case -111:
            str = "BnCloudRequestStatus.E_HTTP_RETRY_EXCEPTION";
            break;

        case -130:
            str = "BnCloudRequestStatus.E_INTERRUPTED_EXCEPTION";
            break;

        case -3:
            str = "BnCloudRequestStatus.E_INVALID_RESPONSE_FORMAT";
            break;

        case -120:
            str = "BnCloudRequestStatus.E_MALFORMED_CHUNK_EXCEPTION";
            break;

        case -112:
            str = "BnCloudRequestStatus.E_MALFORMED_URL_EXCEPTION";
            break;

        case -117:
            str = "BnCloudRequestStatus.E_NO_HTTP_RESPONSE_EXCEPTION";
            break;

        case -118:
            str = "BnCloudRequestStatus.E_PROTOCOL_EXCEPTION";
            break;

        case -2:
            str = "BnCloudRequestStatus.E_REQUEST_CANCELLED";
            break;

        case -1:
            str = "BnCloudRequestStatus.E_REQUEST_TIMED_OUT";
            break;

        case -113:
            str = "BnCloudRequestStatus.E_SOCKET_EXCEPTION";
            break;

        case -132:
            str = "BnCloudRequestStatus.E_SOCKET_TIMEOUT_EXCEPTION";
            break;

        case -114:
            str = "BnCloudRequestStatus.E_UNKNOWN_HOST_EXCEPTION";
            break;

        case -110:
            str = "BnCloudRequestStatus.E_UNKNOWN_SERVICE_EXCEPTION";
            break;

        case -1000:
            str = "BnCloudRequestStatus.E_UNKNOWN_ERROR";
            break;
        }

        // Null when no case matched, for example 0, any positive value or an unlisted negative
        // value, so callers that print the result must handle null.
        return str;
    }
}
