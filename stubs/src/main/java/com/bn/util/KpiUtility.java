/*
 * Stand-in for the device's KPI reporter (com.bn.util.KpiUtility): each record it is given goes to
 * the log under its tag, "record/key/data", for a reader to collect.
 */
package com.bn.util;

import android.content.Context;
import android.util.Log;

public final class KpiUtility {
    private static final String TAG = "KpiUtility";

    private KpiUtility() {}

    public static void reportKpi(Context context, String record, String key, String data) {
        Log.i(TAG, record + "/" + key + "/" + data);
    }
}
