/*
 * Drives the apps screen through Robolectric. app inserts rows into the docs provider's products
 * table, and install registers packages so that a row can count as installed. start builds the
 * screen or its popup variant and then waits with settle until the progress bar hides, because
 * rows load off the main thread; tap, longPress and pick act on whichever list view the layout
 * holds. Results are read from started activities, from the recorded broadcasts through broadcast,
 * and from dialogs and toasts. Several tests rely on a volume-up key press turning on an extra
 * menu entry or header action.
 */
package com.bn.nook.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.AnimationDrawable;
import android.provider.MediaStore$Docs;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.cloud.CloudStore;
import com.bn.gpb.sync.SyncGPB.DisplaytStatus;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.library.model.LibraryDaoTest;
import com.bn.nook.platform.PlatformIface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The apps screen and its popup forms on app rows in the docs provider; an installed app is also a package in
 * the package manager with its apk on disk. Only anInstalledAppFromTheLockerLaunchesOnceSyncedAndDownloaded asserts
 * what the sync and download stand-in does; the others assert only the broadcasts the screen sends it.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryAppsActivityTest {
    /**
     * Actions of the broadcasts the screen sends to request an app download and a library sync.
     */
    private static final String DOWNLOAD = "com.bn.nook.intent.action.do.download";
    private static final String SYNC = "com.bn.nook.intent.action.do.sync";
    /**
     * The application Robolectric created for this test; inserts, installs and broadcast checks
     * all go through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** Idles the main looper until done holds (the screen queries on its own thread), then once more for the layout. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // 250 rounds of 20 ms bound the wait at about five seconds. Unlike waitUntil in the
        // download test, a timeout does not fail here, so the asserts that follow must catch it.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Column/value pairs for an active app of product type 4 whose package and main class come
     * from the EAN: ean 111 gives com.example.111 and com.example.111.Main. The pairs in more
     * follow; tests pass locker_status again this way to make a row archived. The returned value
     * is compared as text with the content URIs the screen sends.
     */
    private String app(String title, String ean, Object... more) {
        List<Object> values = new ArrayList<>(Arrays.asList("title", title, "ean", ean, "product_type", 4,
                "locker_status", "ACTIVE", "packageName", "com.example." + ean, "className", "com.example." + ean + ".Main"));
        values.addAll(Arrays.asList(more));
        return LibraryDaoTest.insert(app, MediaStore$Docs.Products.INTERNAL_CONTENT_URI, values.toArray());
    }

    /** Installs a package as the device holds it (its apk, a launcher activity) and returns the apk's path. */
    private String install(String pkg) throws Exception {
        // An empty temp file gives the package a sourceDir that exists on disk; deleteOnExit
        // removes it when the JVM ends.
        File apk = File.createTempFile(pkg, ".apk");
        apk.deleteOnExit();
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.applicationInfo.sourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).installPackage(info);
        // Registers pkg.Main with a MAIN/LAUNCHER filter, matching the className that app stores
        // for the same EAN, so a launch resolves to it.
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, launcher);
        return apk.getPath();
    }

    /** Starts the apps screen, or its popup with the given boolean extra. */
    private LibraryAppsActivity start(String extra) throws InterruptedException {
        // A non-null extra selects the popup class, which extends the screen, so both fit the
        // return type.
        Class<? extends LibraryAppsActivity> screen = extra == null ? LibraryAppsActivity.class : LibraryAppsPopupActivity.class;
        Intent intent = new Intent(app, screen);
        if (extra != null) {
            intent.putExtra(extra, true);
        }
        // setup takes the activity through its whole start-up to visible before the loading wait.
        LibraryAppsActivity apps = Robolectric.buildActivity(screen, intent).setup().get();
        settle(() -> apps.findViewById(R.id.apps_progress_bar).getVisibility() == View.GONE);
        return apps;
    }

    private static AbsListView list(LibraryAppsActivity apps) {
        View grid = apps.findViewById(R.id.grid_view);
        // The layout holds either a grid or a list, and whichever of the two ids is present is
        // used.
        return (AbsListView) (grid != null ? grid : apps.findViewById(R.id.list_view));
    }

    private static void tap(LibraryAppsActivity apps, int position) {
        // The click passes the laid-out child at that position, so the position must be among the
        // rows currently shown.
        list(apps).performItemClick(list(apps).getChildAt(position), position, 0);
    }

    /** Long-presses a row and returns the menu's entries. */
    private static List<String> longPress(LibraryAppsActivity apps, int position) {
        AbsListView list = list(apps);
        // Calls the long-click listener directly, then reads the menu from the latest dialog. Each
        // adapter item id is a string resource id, so getString turns the id for Open into the
        // text Open.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, 0);
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(com.lorvoro.commonui.R.id.list);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            items.add(apps.getString((int) menu.getAdapter().getItemId(i)));
        }
        return items;
    }

    private static void pick(LibraryAppsActivity apps, int position, String item) {
        // Long-presses again to open a fresh menu, finds the entry's index by its text, and clicks
        // that row; the entry must be present in the menu.
        int index = longPress(apps, position).indexOf(item);
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(com.lorvoro.commonui.R.id.list);
        menu.performItemClick(null, index, menu.getAdapter().getItemId(index));
    }

    /** The last broadcast but fromEnd of the action (the service may answer in between). */
    private Intent broadcast(String action, int fromEnd) {
        // Keeps the recorded broadcasts of one action in send order. fromEnd 0 is the newest and 1
        // the one before: with sends A, B, C, fromEnd 1 gives B. Asking past the oldest throws
        // IndexOutOfBoundsException, so a bare call serves as an assert that such a broadcast was
        // sent.
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent.get(sent.size() - 1 - fromEnd);
    }

    private static void assertDownload(Intent download, String ean, boolean update) {
        assertEquals("com.bn.nook.intent.action.do.download", download.getAction());
        assertEquals(ean, download.getStringExtra("com.bn.intent.extra.do.download.ean"));
        assertEquals(4, download.getIntExtra("com.bn.intent.extra.do.download.product.type", 0));
        // The default is the opposite of the expected value, so a missing update extra fails
        // instead of passing by chance.
        assertEquals(update, download.getBooleanExtra("com.bn.intent.extra.do.download.app.update", !update));
    }

    @Test
    public void tapLaunchesAnInstalledAppAndDownloadsOneThatIsNot() throws Exception {
        // Only Game gets a _data path to an installed apk; Notes has none and counts as not
        // installed.
        app("Game", "111", "_data", install("com.example.111"));
        app("Notes", "222");
        LibraryAppsActivity apps = start(null);

        // Rows appear in title order in these tests, which puts Game at 0 and Notes at 1.
        tap(apps, 0);
        Intent launch = shadowOf(apps).getNextStartedActivity();
        assertEquals(new ComponentName("com.example.111", "com.example.111.Main"), launch.getComponent());
        // A launch also announces the package by broadcast.
        assertEquals("com.example.111", broadcast("com.bn.nook.launch.APP", 0).getStringExtra("com.bn.nook.launch.APP.packageName"));
        tap(apps, 1);
        assertDownload(broadcast(DOWNLOAD, 0), "222", false);
        // Tapping the uninstalled app only requests its download and starts no activity.
        assertEquals(null, shadowOf(apps).getNextStartedActivity());
    }

    @Test
    public void archivedListShowsDetailsOnATapAndAnEmptyGridItsMessage() throws Exception {
        // The only row is archived, so the main screen shows the empty message while the archived
        // popup lists the row at position 0.
        String id = app("Old game", "333", "locker_status", "ARCHIVED");
        LibraryAppsActivity apps = start(null);
        assertEquals("You have no archived apps.", ((TextView) apps.findViewById(R.id.apps_empty_msg)).getText().toString());

        LibraryAppsActivity archived = start("apps_show_archived");
        tap(archived, 0);
        Intent details = shadowOf(archived).getNextStartedActivity();
        assertEquals("com.bn.nook.shop.action.show.details", details.getAction());
        assertEquals("333", details.getStringExtra("product_details_ean"));
        // Details carry the row's content URI, which equals as text what app returned.
        assertEquals(id, details.getParcelableExtra("product_details_extra_contenturi").toString());
    }

    @Test
    public void longPressMenuFollowsTheAppsState() throws Exception {
        app("A installed", "111", "_data", install("com.example.111"));
        app("B bundled", "222", "productSubTypeCode", "B0");
        app("C sample", "333", "isSample", 1);
        app("D old", "444", "locker_status", "ARCHIVED");
        app("E behind", "555", "appVersionCode", 2, "installedVersionCode", 1);
        LibraryAppsActivity apps = start(null);

        // An installed app offers Open, Recommend and Archive, while the bundled one (sub type B0)
        // lacks Recommend and Archive.
        assertEquals(Arrays.asList("Open", "View Details", "Recommend", "Add to Home", "Archive"), longPress(apps, 0));
        assertEquals(Arrays.asList("Open", "View Details", "Add to Home"), longPress(apps, 1));
        // The sample is not installed, so it offers Install in place of Open and adds Get the Full
        // Version.
        assertEquals(Arrays.asList("Install", "View Details", "Get the Full Version", "Recommend", "Add to Home", "Archive"),
                longPress(apps, 2));
        // Volume-up turns on Show Metadata for the next menu only: it appears sixth (index 5)
        // once, and the next long-press on the same row lacks it.
        apps.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        assertEquals("Show Metadata", longPress(apps, 3).get(5));
        assertFalse(longPress(apps, 3).contains("Show Metadata"));

        // The archived and updates popups build their own shorter menus for their first row.
        assertEquals(Arrays.asList("View Details", "Recommend", "Unarchive"), longPress(start("apps_show_archived"), 0));
        assertEquals(Arrays.asList("Update", "View Details"), longPress(start("apps_show_updates"), 0));
    }

    @Test
    public void menuEntriesStartTheirScreensAndRequests() throws Exception {
        // The row is a sample whose productEAN is 999, so Get the Full Version and Recommend use
        // 999 while View Details uses the row's own 111.
        String id = app("Game", "111", "_data", install("com.example.111"), "isSample", 1, "productEAN", "999");
        app("Notes", "222");
        LibraryAppsActivity apps = start(null);

        pick(apps, 0, "Open");
        // Open starts an intent aimed at the app's package.
        assertEquals("com.example.111", shadowOf(apps).getNextStartedActivity().getPackage());
        pick(apps, 1, "Install");
        assertDownload(broadcast(DOWNLOAD, 0), "222", false);
        pick(apps, 0, "View Details");
        assertEquals("111", shadowOf(apps).getNextStartedActivity().getStringExtra("product_details_ean"));
        pick(apps, 0, "Get the Full Version");
        Intent full = shadowOf(apps).getNextStartedActivity();
        assertEquals("999", full.getStringExtra("product_details_ean"));
        // Unlike View Details, the full-version request carries no content URI.
        assertEquals(null, full.getParcelableExtra("product_details_extra_contenturi"));
        pick(apps, 0, "Recommend");
        Intent share = shadowOf(apps).getNextStartedActivity();
        assertEquals("com.encore.intent.action.share", share.getAction());
        assertEquals("999", share.getStringExtra("product_details_ean"));
        pick(apps, 0, "Add to Home");
        // Add to Home broadcasts the row's content URI as the intent's data.
        assertEquals(id, broadcast("com.bn.nook.home.ADD_ITEM", 0).getDataString());
        apps.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        pick(apps, 0, "Show Metadata");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void archiveUninstallsAndUnarchiveDownloadsEachThenSyncs() throws Exception {
        app("Game", "111", "_data", install("com.example.111"));
        LibraryAppsActivity apps = start(null);
        // Archiving takes the row out of the list asynchronously, so settle waits for the count to
        // reach zero.
        pick(apps, 0, "Archive");
        settle(() -> list(apps).getCount() == 0);
        Intent uninstall = broadcast("com.bn.action.REQUEST.BNUNINSTALL", 0);
        assertEquals("com.example.111", uninstall.getStringExtra("pkg.uninstallation.name"));
        assertTrue(uninstall.getBooleanExtra("com.bn.nook.app.KEEP_DATA", false));
        assertEquals(SyncManagerIface.SYNC_CATEGORY_LIBRARY, broadcast(SYNC, 0).getIntExtra("com.bn.intent.extra.do.sync.category", 0));
        assertEquals(0, list(apps).getCount());

        LibraryAppsActivity archived = start("apps_show_archived");
        pick(archived, 0, "Unarchive");
        settle(() -> list(archived).getCount() == 0);
        assertDownload(broadcast(DOWNLOAD, 0), "111", false);
        // Archive and unarchive each send one library sync, two in all.
        assertEquals(2, shadowOf(app).getBroadcastIntents().stream().filter(b -> SYNC.equals(b.getAction())).count());
        assertEquals(0, list(archived).getCount());
    }

    @Test
    public void headerButtonsOpenTheOtherListsAndCheckForUpdates() throws Exception {
        LibraryAppsActivity archived = start("apps_show_archived");
        // Before volume-up the logo starts nothing; after it, the logo opens the jump activity.
        archived.findViewById(R.id.apps_logo).performClick();
        assertEquals(null, shadowOf(archived).getNextStartedActivity());
        archived.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        archived.findViewById(R.id.apps_logo).performClick();
        assertEquals("com.bn.nook.applauncher.jump.JumpActivity", shadowOf(archived).getNextStartedActivity().getComponent().getClassName());
        archived.findViewById(R.id.apps_popup_close_btn).performClick();
        assertTrue(archived.isFinishing());

        LibraryAppsActivity apps = start(null);
        apps.findViewById(R.id.apps_archived_btn).performClick();
        // The archived button opens the popup with the archived flag set.
        assertTrue(shadowOf(apps).getNextStartedActivity().getBooleanExtra("apps_show_archived", false));
        apps.findViewById(R.id.discover_apps_banner).performClick();
        Intent shop = shadowOf(apps).getNextStartedActivity();
        assertEquals("com.bn.nook.shop.action.show.results", shop.getAction());
        // The discover banner searches the shop for product type 4, the type app gives every row.
        assertEquals(4, shop.getIntExtra("user_product_type", 0));

        // Checking for updates sends the request broadcast and animates the button until a done
        // broadcast arrives. A done without the failed extra opens the updates popup and stops the
        // animation; a done with failed set to true shows the failure toast.
        apps.findViewById(R.id.apps_update_btn).performClick();
        broadcast("com.bn.nook.intent.action.do.check.forupdates", 0);
        assertTrue(((ImageView) apps.findViewById(R.id.apps_update_btn)).getDrawable() instanceof AnimationDrawable);
        app.sendBroadcast(new Intent("com.bn.nook.intent.action.do.check.forupdates.done"));
        // Broadcasts are delivered on the main looper, so it is idled before the effects are
        // checked.
        ShadowLooper.idleMainLooper();
        Intent updates = shadowOf(apps).getNextStartedActivity();
        assertEquals(LibraryAppsPopupActivity.class.getName(), updates.getComponent().getClassName());
        assertTrue(updates.getBooleanExtra("apps_show_updates", false));
        assertFalse(((ImageView) apps.findViewById(R.id.apps_update_btn)).getDrawable() instanceof AnimationDrawable);
        app.sendBroadcast(new Intent("com.bn.nook.intent.action.do.check.forupdates.done")
                .putExtra("com.bn.nook.intent.extra.do.check.forupdates.failed", true));
        ShadowLooper.idleMainLooper();
        assertEquals("Checking for app updates failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void updatesListHoldsTheActiveInstalledAppsOfAnotherVersionAndUpdatesThem() throws Exception {
        // Only active, installed rows whose store version differs from the installed one are
        // listed: Behind (3 against 2) and Ahead (1 against 2). Current matches, Not installed has
        // version 0, and Archived is not active, so the count is 2.
        app("Behind", "111", "appVersionCode", 3, "installedVersionCode", 2);
        app("Ahead", "222", "appVersionCode", 1, "installedVersionCode", 2);
        app("Current", "333", "appVersionCode", 2, "installedVersionCode", 2);
        app("Not installed", "444", "appVersionCode", 2, "installedVersionCode", 0);
        app("Archived", "555", "appVersionCode", 2, "installedVersionCode", 1, "locker_status", "ARCHIVED");
        LibraryAppsActivity updates = start("apps_show_updates");
        assertEquals(2, list(updates).getCount());
        assertTrue(updates.findViewById(R.id.apps_update_all_btn).isShown());

        // Ahead sorts first by title, so position 1 is Behind and the download names 111 as an
        // update.
        tap(updates, 1);
        assertDownload(broadcast(DOWNLOAD, 0), "111", true);
        updates.findViewById(R.id.apps_update_all_btn).performClick();
        // Update all sends one download per listed row in list order, Ahead and then Behind.
        assertDownload(broadcast(DOWNLOAD, 1), "222", true);
        assertDownload(broadcast(DOWNLOAD, 0), "111", true);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // The progress dialog exists but is no longer showing once the requests have gone out.
        assertFalse(progress.isShowing());
        updates.findViewById(R.id.apps_popup_close_btn).performClick();
        assertTrue(updates.isFinishing());
    }

    @Test
    public void anInstalledAppFromTheLockerLaunchesOnceSyncedAndDownloaded() throws Exception {
        String apk = install("com.example.777");
        // Puts an app in the cloud locker for user 1: EAN 777, type 4, its package, and a file URL
        // to the installed apk.
        CloudStore.running().setUser(1);
        CloudStore.running().putLockerItem(new CloudStore.LockerItem("777", 4, DisplaytStatus.ACTIVE, "com.example.777", 1,
                new File(apk).toURI().toString()));
        // the app's start asks for the sync, which the service ends with its sync event "done"
        // (a copy of the broadcasts: the service's thread adds to them meanwhile)
        settle(() -> new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()).stream()
                .anyMatch(b -> "com.bn.nook.intent.action.sync.event".equals(b.getAction())
                        && b.getIntExtra("com.bn.intent.extra.sync.event.status", -1) == 0));
        // No row was inserted here; the row comes from the sync, and the first tap requests its
        // download.
        LibraryAppsActivity apps = start(null);
        tap(apps, 0);
        String downloaded = PlatformIface.getImpl().DownloadConsts.ACTION_POST_DOWNLOAD_BROADCAST;
        // Waits for the platform's post-download broadcast before opening a fresh screen.
        settle(() -> new ArrayList<Intent>(shadowOf(app).getBroadcastIntents()).stream()
                .anyMatch(b -> downloaded.equals(b.getAction())));
        LibraryAppsActivity again = start(null);
        // The new screen sees the row as installed, so a tap now launches the package's main
        // activity.
        tap(again, 0);
        assertEquals(new ComponentName("com.example.777", "com.example.777.Main"),
                shadowOf(again).getNextStartedActivity().getComponent());
    }
}
