/*
 * Runs the util helpers an app calls under Robolectric: each test builds a fresh activity and,
 * where files are written, uses a temporary folder that is removed afterwards. Helpers are called
 * through their static entry points, and their effects are read back from Robolectric shadows of
 * the package manager, activity manager, connectivity, started activities and broadcasts, or from
 * the files written. One test resets a private cached field of SystemUtils by reflection before
 * and after it runs, so its shadow network state does not leak into other tests.
 */
package com.bn.nook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.bn.nook.db.ShortcutInfo;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.platform.PlatformIface;
import com.lorvoro.commonui.R;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;

/** The helpers in util/ that another app calls. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void oauthKeepsTheLinkedAccountsInTheSocialApp() throws Exception {
        shadowOf(activity.getPackageManager()).removePackage(Oauth.PACKAGE_SOCIAL); // the host's, to start without one
        // With the social package gone, createSocialContext returns null instead of a context.
        assertNull(Oauth.createSocialContext(activity));
        PackageInfo social = new PackageInfo();
        social.packageName = Oauth.PACKAGE_SOCIAL;
        social.applicationInfo = new ApplicationInfo();
        social.applicationInfo.packageName = Oauth.PACKAGE_SOCIAL;
        // The social app's data directory is a temp folder, so the cached account state is written
        // there and removed after the test.
        social.applicationInfo.dataDir = tmp.newFolder("social").getPath();
        shadowOf(activity.getPackageManager()).installPackage(social);
        Context socialContext = Oauth.createSocialContext(activity);

        // Two linked entries with statuses 1 and 2; the asserts below expect network type 1 to
        // read as linked and type 4 as an error.
        JSONObject linked = new JSONObject("{\"facebook\":{\"status\":1},\"twitter\":{\"status\":2}}");
        assertTrue(Oauth.cacheOauthInfo(socialContext, linked));
        assertTrue(Oauth.isOauthLinked(socialContext, 1));
        assertFalse(Oauth.isOauthLinked(socialContext, 4));
        assertTrue(Oauth.isOauthError(linked, 4));
        assertFalse(Oauth.isOauthError(linked, 1));
        // Clearing type 1 from the cache makes it read as unlinked again.
        assertTrue(Oauth.clearOauthInfoCache(socialContext, 1));
        assertFalse(Oauth.isOauthLinked(socialContext, 1));
        // Type 7 has its own name, while 6 falls back to the unknown name.
        assertEquals(Oauth.NETWORK_NAME_NETFLIX, Oauth.getNetworkName(7));
        assertEquals(Oauth.NETWORK_NAME_UNKNOWN, Oauth.getNetworkName(6));
        try {
            // Only the social app's context may read the cache; any other context must raise
            // IllegalArgumentException.
            Oauth.isOauthLinked(activity, 1);
            fail("another app's context read the social app's accounts");
        } catch (IllegalArgumentException expected) {
        }

        Bundle extras = new Bundle();
        extras.putBoolean(Oauth.KEY_OAUTH_IS_VIEW_MODE, true);
        // Starts the oauth screen for network type 2 with request code 5, and the caller's extras
        // travel on the intent.
        Oauth.launchOauthForResult(activity, 2, 5, extras);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Oauth.INTENT_LAUNCH_OAUTH, started.intent.getAction());
        assertEquals(2, started.intent.getIntExtra(Oauth.KEY_NETWORK_TYPE, 0));
        assertTrue(started.intent.getBooleanExtra(Oauth.KEY_OAUTH_IS_VIEW_MODE, false));
        assertEquals(5, started.requestCode);
    }

    @Test
    public void nvClientKeepsTheStateBroadcastWhileResumedAndStatesResolveOnlyWhenResolved() {
        for (NvClient.NvState state : NvClient.NvState.values()) {
            // Every state whose name begins "RESOLVED__" is a resolution and no other is; the name
            // is the failure message.
            assertEquals(state.name(), state.name().startsWith("RESOLVED__"), state.isResolution());
        }
        NvClient client = new NvClient(activity);
        // The state receiver is live only between onResume and onPause, so the DEAD broadcast sent
        // after onPause leaves RUNNING in place.
        client.onResume();
        activity.sendBroadcast(new Intent(NvClient.NV_ACTION).putExtra(NvClient.NV_EXTRA_STATE, "RUNNING"));
        // Idling the main looper delivers the pending broadcast before the state is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NvClient.NvState.RUNNING, client.getStateMostRecent());
        client.onPause();
        activity.sendBroadcast(new Intent(NvClient.NV_ACTION).putExtra(NvClient.NV_EXTRA_STATE, "DEAD"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(NvClient.NvState.RUNNING, client.getStateMostRecent());
    }

    @Test
    public void aShortcutUriNamesItsRow() {
        // The shortcut URI ends in the row id, so parseId returns 5.
        assertEquals(5, ContentUris.parseId(ShortcutInfo.getContentUri("internal", 5)));
    }

    /**
     * Builds a product with only the current-issue date set.
     */
    private static String shortened(String issueDate) {
        return DateShortener.getShortenedDateCurrentIssue(
                new ParcelableProduct.ManualBuilder().setDateOfCurrentIssue(issueDate).create());
    }

    @Test
    public void issueDatesGetShortMonthNames() {
        // Month names are cut to three letters and "-" or " and " between months becomes "/"; text
        // with no month, a leading "and" and an empty date come back as given.
        assertEquals("Apr/May 2011", shortened("April-May 2011"));
        assertEquals("Jun/Jul", shortened("June and July"));
        assertEquals("Holiday 2011", shortened("Holiday 2011"));
        assertEquals("and May", shortened("and May"));
        assertEquals("", shortened(""));
    }

    @Test
    public void datesReadTodayYesterdayOrTheirDay() {
        long now = System.currentTimeMillis();
        assertEquals("Today", DateUtils.getFormattedDateString(now, true, true, false));
        // An hour before midnight today falls on yesterday.
        assertEquals("Yesterday", DateUtils.getFormattedDateString(DateUtils.get12AMToday() - DateUtils.MILLIS_IN_HOUR, true, true, false));
        Calendar march = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        march.clear();
        march.set(2011, Calendar.MARCH, 5, 23, 30);
        assertEquals("March 5, 2011", DateUtils.getFormattedDateString(march.getTimeInMillis(), true, true, true));
        // A value in seconds is scaled to milliseconds, 1300000000 to 1300000000000, while a value
        // already in milliseconds is returned unchanged.
        assertEquals(1300000000000L, DateUtils.toJavaDate(1300000000L));
        assertEquals(1300000000000L, DateUtils.toJavaDate(1300000000000L));
        // Whole days only: two days plus 5 ms counts as 2.
        assertEquals(2, DateUtils.getDayCount(2 * DateUtils.MILLIS_IN_DAY + 5));
    }

    @Test
    public void lruCacheDropsTheLeastRecentlyUsed() {
        // Capacity 2: reading a makes it recent, so putting c evicts b, and the keys list from
        // least to most recent, a then c.
        LruCache<String, Integer> cache = new LruCache<String, Integer>(2);
        cache.put("a", 1);
        cache.put("b", 2);
        cache.get("a");
        cache.put("c", 3);
        assertEquals(Arrays.asList("a", "c"), Arrays.asList(cache.keySet().toArray()));
    }

    @Test
    public void perfLogHooksCostNothingEvenUnmatched() {
        // A stop before any start, a null split and a second stop must all pass without an
        // exception; the test has no other check.
        PerfLog.stop();
        PerfLog.start("Test", PerfLog.Action.LIBRARY_SEARCH, "query");
        PerfLog.split(null);
        PerfLog.stop();
        PerfLog.stop();
    }

    @Test
    public void fileUtilsNamesWritesReadsAndDeletes() throws Exception {
        // A name that is only a leading-dot suffix, or that ends in a dot, has no extension;
        // a.tar.gz gives only its last part.
        assertNull(FileUtils.getFileExtension(".profile"));
        assertNull(FileUtils.getFileExtension("notes."));
        assertEquals("gz", FileUtils.getFileExtension("a.tar.gz"));
        // A trailing slash is dropped before the last path part is taken, and "/" alone has no
        // name.
        assertEquals("b", FileUtils.getFileName("/a/b/"));
        assertEquals("b", FileUtils.getFileName("b/"));
        assertNull(FileUtils.getFileName("/"));

        File folder = tmp.newFolder("list");
        String list = new File(folder, "sub/list.txt").getPath();
        new File(list).getParentFile().mkdirs();
        // The null line is skipped, and the second call appends, so the file reads one, two,
        // three.
        FileUtils.writeLines(list, false, "one", null, "two");
        FileUtils.writeLines(list, true, "three");
        assertEquals(Arrays.asList("one", "two", "three"), FileUtils.readLines(list));
        // Leaves only "four" in the file, as both reads below show.
        FileUtils.writeToEbibList(list, true, Arrays.asList("four"));
        assertEquals("four", FileUtils.readLine(list));
        assertEquals(Collections.singletonList("four"), FileUtils.readLines(list));

        assertTrue(FileUtils.doesFileExist(list));
        // Deleting the folder removes its contents too, and deleting a path that no longer exists
        // still returns true.
        assertTrue(FileUtils.deleteFile(folder.getPath()));
        assertFalse(folder.exists());
        assertTrue(FileUtils.deleteFile(folder.getPath()));
    }

    @Test
    public void fileIconsFollowTheExtensionInAnyCase() {
        // The extension is matched in any case, and a name with no extension gets the question
        // icon.
        assertEquals(R.drawable.l_doc_pdf, FileViewHelper.getFileIconDrawableId("Scan.PDF"));
        assertEquals(R.drawable.l_doc_picture, FileViewHelper.getFileIconDrawableId("photo.jpg"));
        assertEquals(R.drawable.l_doc_question, FileViewHelper.getFileIconDrawableId("README"));
        assertTrue(FileViewHelper.isDocFile("slides.pptx"));
        assertFalse(FileViewHelper.isDocFile("song.mp3"));
        assertTrue(FileViewHelper.isMediaFile("song.mp3"));
        assertFalse(FileViewHelper.isMediaFile("book.pdf"));
    }

    @Test
    public void offlineCallerIsSentToTheConnectionScreen() throws Exception {
        // each test is a new app process, which looks up its own connectivity manager
        Field cached = SystemUtils.class.getDeclaredField("sConnectivityMgr");
        cached.setAccessible(true);
        // Clearing the static cache makes SystemUtils fetch this test's connectivity manager,
        // whose shadow the test controls; the finally block clears it again for later tests.
        cached.set(null, null);
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            // The default shadow has an active network, so the call returns true and starts
            // nothing.
            assertTrue(SystemUtils.isConnectedHandleReconnect(activity));
            assertNull(shadowOf(activity).getNextStartedActivity());
            // With no active network the call returns false and starts the Wi-Fi dialog for the
            // caller.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            assertFalse(SystemUtils.isConnectedHandleReconnect(activity));
            assertEquals("com.android.settings.WIFI_DIALOG", shadowOf(activity).getNextStartedActivity().getAction());
        } finally {
            cached.set(null, null);
        }
    }

    @Test
    public void systemFactsOfTheDevice() {
        ActivityManager.RunningAppProcessInfo reader = new ActivityManager.RunningAppProcessInfo("com.example.reader", 4242, null);
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(reader));
        // The pid is found by process name among running processes; a name not running gives -1.
        assertEquals(4242, SystemUtils.getPid(activity, "com.example.reader"));
        assertEquals(-1, SystemUtils.getPid(activity, "com.example.shop"));

        // The device reads as provisioned only once Settings.Secure DEVICE_PROVISIONED is 1.
        assertFalse(SystemUtils.isProvisioned(activity));
        Settings.Secure.putInt(activity.getContentResolver(), Settings.Secure.DEVICE_PROVISIONED, 1);
        assertTrue(SystemUtils.isProvisioned(activity));

        // A known status code maps to its name; 0 maps to null.
        assertEquals("BnCloudRequestStatus.E_NETWORK", SystemUtils.bnCloudRequestStatusToString(-201));
        assertNull(SystemUtils.bnCloudRequestStatusToString(0));
    }

    @Test
    public void uninstallRequestIsBroadcast() {
        AppsUtils.sendUninstallIntent(activity, "com.example.game", true);
        // The action and extra names come from the platform's download constants, so the test
        // reads them from there too.
        PlatformIface.DownloadConsts pdi = PlatformIface.getImpl().DownloadConsts;
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent uninstall = sent.get(sent.size() - 1);
        assertEquals(pdi.ACTION_APP_UNINSTALLATION, uninstall.getAction());
        assertEquals("com.example.game", uninstall.getStringExtra(pdi.EXTRA_APP_PKG_NAME));
        assertTrue(uninstall.getBooleanExtra(pdi.EXTRA_KEEP_APP_DATA, false));
    }
}
