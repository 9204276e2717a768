/*
 * Covers the platform layer returned by PlatformIface.getImpl, which is a BnGingerbreadImpl.
 * Storage and USB mass-storage broadcasts reach a registered listener until it is unregistered,
 * and KPI reports are logged. Its constant holders expose fixed values, and demo mode and a secure
 * setting decide social restriction. send broadcasts an intent and idles the main looper, so
 * receivers have run before the next assertion.
 */
package com.bn.nook.platform;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.bn.nook.util.AppsUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.util.Build;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BnGingerbreadImplTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> events = new ArrayList<String>();

    private void send(String action, String path) {
        // A path becomes the intent's file data URI; UMS intents carry no data.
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
        // isUsbMassStorageConnected follows the last UMS broadcast received.
        assertTrue(platform.isUsbMassStorageConnected(context));
        send(Intent.ACTION_UMS_DISCONNECTED, null);
        assertFalse(platform.isUsbMassStorageConnected(context));

        platform.unregisterStorageEventListener(context, listener);
        send(Intent.ACTION_MEDIA_MOUNTED, "/sdcard");

        // Only the four events sent before unregistering are recorded. The first event's old state
        // is not fixed by the test, so only its new state is checked. The second event carries the
        // state left by the first, mounted, as its old state.
        assertEquals(4, events.size());
        assertTrue(events.get(0), events.get(0).endsWith(">mounted"));
        assertEquals("/sdcard mounted>bad_removal", events.get(1));
        assertEquals("ums true", events.get(2));
        assertEquals("ums false", events.get(3));
    }

    @Test
    public void platformReportsKpiAndItsConstantsReachTheirReaders() throws Exception {
        PlatformIface platform = PlatformIface.getImpl();
        platform.reportKpi(context, "Library", "start", "home");
        AppsUtils.sendUninstallIntent(context, "com.example.app", true);

        // reportKpi joins its three strings with slashes and logs the result under the KpiUtility
        // tag.
        assertEquals("Library/start/home", ShadowLog.getLogsForTag("KpiUtility").get(0).msg);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        Intent uninstall = sent.get(sent.size() - 1);
        // sendUninstallIntent broadcasts the uninstall request with the package name and the
        // keep-data flag, under the extra names taken from DownloadConsts.
        assertEquals("com.bn.action.REQUEST.BNUNINSTALL", uninstall.getAction());
        assertEquals("com.example.app", uninstall.getStringExtra(platform.DownloadConsts.EXTRA_APP_PKG_NAME));
        assertTrue(uninstall.getBooleanExtra(platform.DownloadConsts.EXTRA_KEEP_APP_DATA, false));
        assertEquals(1, platform.InstallConsts.INSTALL_SUCCESS);
        assertEquals("EXTRA_BN_INSTORE_SESSION_STATE", platform.InStoreConsts.EXTRA_BN_READINSTORE_SESSION_STATE);
        // isMicSupported gives the same answer as Build.isMicSupported.
        assertEquals(Build.isMicSupported(), platform.isMicSupported());
        platform.setWallpaperComponent(context, new ComponentName("com.example.wall", "com.example.wall.Live"));
        // The component is stored in flattened package/class form in the live_wallpaper_component
        // system setting.
        assertEquals("com.example.wall/com.example.wall.Live",
                Settings.System.getString(context.getContentResolver(), "live_wallpaper_component"));
    }

    @Test
    public void socialIsRestrictedInDemoModeOrByItsSecureSettingOnly() {
        ContentResolver settings = context.getContentResolver();
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Settings.Secure.putString(settings, "demo_mode", "ON");
        Settings.Secure.putString(settings, "social_restriction", "yes");
        // With demo_mode ON and the restriction value yes, isSocialRestrictedHandled returns false
        // when given argument 0.
        assertFalse(LaunchUtils.isSocialRestrictedHandled(screen, 0));

        Settings.Secure.putString(settings, "social_restriction", "restricted");
        // The value restricted makes it return true for argument 1 and start an activity with the
        // social-restricted settings action.
        assertTrue(LaunchUtils.isSocialRestrictedHandled(screen, 1));
        assertEquals("com.encore.intent.action.settings.social_restricted",
                shadowOf(screen).getNextStartedActivity().getAction());

        // With the restriction setting cleared, demo_mode on alone is enough for both isDemoMode
        // and isSocialRestricted to return true.
        Settings.Secure.putString(settings, "social_restriction", null);
        Settings.Secure.putString(settings, "demo_mode", "on");
        assertTrue(PlatformIface.getImpl().isDemoMode(context));
        assertTrue(LaunchUtils.isSocialRestricted(context));
    }
}
