/*
 * Stand-in for the device framework's usage reporter (android.util.DeviceUsageUtility): each event
 * it is given goes to the log under its tag, "category/action/extraInfo", for a reader to collect.
 */
package android.util;

import android.content.Context;

public final class DeviceUsageUtility {
    private static final String TAG = "DeviceUsageUtility";

    private DeviceUsageUtility() {}

    public static void reportUsage(Context context, String category, String action, String extraInfo) {
        Log.i(TAG, category + "/" + action + "/" + extraInfo);
    }
}
