package com.bn.nook.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BnGingerbreadImplTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();

    private void send(String action, String path) {
        Intent intent = path == null ? new Intent(action) : new Intent(action, Uri.fromFile(new File(path)));
        context.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void storageListenerGetsStorageEventsUntilUnregistered() {
        PlatformIface platform = PlatformIface.getImpl();
        assertTrue(platform instanceof BnGingerbreadImpl);
        PlatformStorageEventListenerProxy listener = new PlatformStorageEventListenerProxy() {
            @Override
            public void onStorageStateChanged(String path, String oldState, String newState) {
                events.add(path + " " + oldState + ">" + newState);
            }

            @Override
            public void onUsbMassStorageConnectionChanged(boolean connected) {
                events.add("ums " + connected);
            }
        };
        platform.registerStorageEventListener(context, listener);

        send(Intent.ACTION_MEDIA_MOUNTED, "/sdcard");
        send(Intent.ACTION_MEDIA_BAD_REMOVAL, "/sdcard");
        send(Intent.ACTION_UMS_CONNECTED, null);
        assertTrue(platform.isUsbMassStorageConnected(context));
        send(Intent.ACTION_UMS_DISCONNECTED, null);
        assertFalse(platform.isUsbMassStorageConnected(context));

        platform.unregisterStorageEventListener(context, listener);
        send(Intent.ACTION_MEDIA_MOUNTED, "/sdcard");

        assertEquals(4, events.size());
        assertTrue(events.get(0), events.get(0).endsWith(">mounted"));
        assertEquals("/sdcard mounted>bad_removal", events.get(1));
        assertEquals("ums true", events.get(2));
        assertEquals("ums false", events.get(3));
    }
}
