/*
 * Stand-in for the device's home screen, as far as other apps reach it: the ordered broadcast
 * com.bn.nook.home.ADD_ITEM puts the item of the intent's data (a library item's id URI) on the home
 * panel. The panel has PLACES places. An item added leaves the result alone; one already there sets the
 * result extra "add_to_home_result" to 1, and a full panel sets it to 100. DeviceHost registers it.
 */
package com.bn.nook.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import java.util.ArrayList;
import java.util.List;

public class HomeScreen extends BroadcastReceiver {
    public static final String ACTION_ADD_ITEM = "com.bn.nook.home.ADD_ITEM";
    /** One panel of 4 x 3 places. */
    public static final int PLACES = 12;

    private final List<String> mItems = new ArrayList<>();

    public static IntentFilter requests() {
        IntentFilter filter = new IntentFilter(ACTION_ADD_ITEM);
        try {
            filter.addDataType("text/plain");
        } catch (IntentFilter.MalformedMimeTypeException e) {
            throw new IllegalStateException(e);
        }
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String item = intent.getDataString();
        if (mItems.contains(item)) {
            getResultExtras(true).putInt("add_to_home_result", 1);
        } else if (mItems.size() >= PLACES) {
            getResultExtras(true).putInt("add_to_home_result", 100);
        } else {
            mItems.add(item);
        }
    }
}
