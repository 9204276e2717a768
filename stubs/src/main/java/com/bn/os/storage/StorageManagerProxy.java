/*
 * Stand-in for the device's storage manager (com.bn.os.storage.StorageManagerProxy). Like the
 * device's mount service it tells its listeners of each change of a volume's state and of USB mass
 * storage being plugged or unplugged. It learns of them from the broadcasts that tell the system of
 * them (Intent.ACTION_MEDIA_* with the volume's file: URI, ACTION_UMS_CONNECTED/DISCONNECTED), which
 * it watches in the application's process from the first proxy made.
 */
package com.bn.os.storage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StorageManagerProxy {
    private static final Map<String, String> STATE_OF_ACTION = new HashMap<String, String>();
    static {
        STATE_OF_ACTION.put(Intent.ACTION_MEDIA_MOUNTED, Environment.MEDIA_MOUNTED);
        STATE_OF_ACTION.put(Intent.ACTION_MEDIA_UNMOUNTED, Environment.MEDIA_UNMOUNTED);
        STATE_OF_ACTION.put(Intent.ACTION_MEDIA_CHECKING, Environment.MEDIA_CHECKING);
        STATE_OF_ACTION.put(Intent.ACTION_MEDIA_NOFS, Environment.MEDIA_NOFS);
        STATE_OF_ACTION.put(Intent.ACTION_MEDIA_SHARED, Environment.MEDIA_SHARED);
        STATE_OF_ACTION.put(Intent.ACTION_MEDIA_REMOVED, Environment.MEDIA_REMOVED);
        STATE_OF_ACTION.put(Intent.ACTION_MEDIA_UNMOUNTABLE, Environment.MEDIA_UNMOUNTABLE);
        STATE_OF_ACTION.put(Intent.ACTION_MEDIA_BAD_REMOVAL, Environment.MEDIA_BAD_REMOVAL);
    }

    private static final List<StorageEventListenerProxy> listeners =
            new CopyOnWriteArrayList<StorageEventListenerProxy>();
    private static final Map<String, String> states = new HashMap<String, String>();
    private static Context watched;
    private static boolean umsConnected;

    public StorageManagerProxy(Context context) {
        watch(context.getApplicationContext());
    }

    public boolean isUsbMassStorageConnected() {
        synchronized (StorageManagerProxy.class) {
            return umsConnected;
        }
    }

    public void registerListener(StorageEventListenerProxy listener) {
        listeners.add(listener);
    }

    public void unregisterListener(StorageEventListenerProxy listener) {
        listeners.remove(listener);
    }

    private static synchronized void watch(Context app) {
        if (watched == app) {
            return;
        }
        // A new application is a new process: no listeners yet, nothing plugged.
        watched = app;
        listeners.clear();
        states.clear();
        umsConnected = false;
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                changed(intent);
            }
        };
        IntentFilter media = new IntentFilter();
        for (String action : STATE_OF_ACTION.keySet()) {
            media.addAction(action);
        }
        media.addDataScheme("file");
        app.registerReceiver(receiver, media);
        IntentFilter ums = new IntentFilter(Intent.ACTION_UMS_CONNECTED);
        ums.addAction(Intent.ACTION_UMS_DISCONNECTED);
        app.registerReceiver(receiver, ums);
    }

    private static void changed(Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_UMS_CONNECTED.equals(action) || Intent.ACTION_UMS_DISCONNECTED.equals(action)) {
            boolean connected = Intent.ACTION_UMS_CONNECTED.equals(action);
            synchronized (StorageManagerProxy.class) {
                umsConnected = connected;
            }
            for (StorageEventListenerProxy listener : listeners) {
                listener.onUsbMassStorageConnectionChanged(connected);
            }
            return;
        }
        String path = intent.getData().getPath();
        String newState = STATE_OF_ACTION.get(action);
        String oldState;
        synchronized (StorageManagerProxy.class) {
            oldState = states.containsKey(path) ? states.get(path)
                    : Environment.getExternalStorageState(new File(path));
            states.put(path, newState);
        }
        for (StorageEventListenerProxy listener : listeners) {
            listener.onStorageStateChanged(path, oldState, newState);
        }
    }
}
