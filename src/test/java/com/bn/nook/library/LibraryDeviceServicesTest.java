/*
 * Robolectric tests that run LibraryMainActivity against a CloudStore signed in as user 1. Each
 * test seeds the locker, acts on the screen, then waits until the header text, the cloud's locker
 * or another visible effect shows the result. The work runs off the main thread, so each check
 * goes through waitUntil, which sleeps and idles the main looper until the condition holds. Each
 * test builds its own activity into the library field, which header and pickFromItemsMenu read, so
 * those helpers work only after that build.
 */
package com.bn.nook.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.cloud.CloudStore;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.gpb.sync.SyncGPB.DisplaytStatus;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.LockerEanCache;
import com.bn.nook.widget.ContextualMenuDialog;
import com.bn.nook.widget.ProductDownloadProgressBar;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The library's jobs that the device's services carry out: sync, download, archive, delete, app updates, home. */
@RunWith(RobolectricTestRunner.class)
public class LibraryDeviceServicesTest {
    /**
     * Assigned before each test by signIn; the tests both seed the locker through it and read the
     * locker back from it.
     */
    private CloudStore cloud;
    private LibraryMainActivity library;

    @Before
    public void signIn() {
        // Signs in as user 1; the app-update test switches to user 0 later so that locker reads
        // fail.
        cloud = CloudStore.running();
        cloud.setUser(1);
    }

    /**
     * Puts a product with the given EAN and title plus an ACTIVE locker item for it; url is the
     * item's download location, null when the test downloads nothing.
     */
    private void putBook(String ean, String title, String url) {
        cloud.putProduct(ProductV2.newBuilder().setEan(ean).addTitles(title).build());
        cloud.putLockerItem(new CloudStore.LockerItem(ean, 1, DisplaytStatus.ACTIVE, null, 0, url));
    }

    /** Idles the main looper until the condition holds, while the services work on their threads. */
    private static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // At most 500 rounds of a 20 ms sleep, about ten seconds plus looper time; the condition
        // is checked before each sleep, so one that already holds returns at once.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        // Fails the test when the condition still does not hold after the last round.
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Reads the group title such as "Books (2)", whose count is how many items the current tab
     * lists; library must already be built.
     */
    private String header() {
        return ((TextView) library.findViewById(R.id.media_group_title)).getText().toString();
    }

    @Test
    public void initAndSyncButtonFillTheLibraryFromTheLockerWithTheSyncEventsShown() throws Exception {
        // One book is in the locker before launch, so the sync on start-up must show it.
        putBook("9780000000011", "First", null);
        library = Robolectric.buildActivity(LibraryMainActivity.class).setup().get();
        waitUntil(() -> header().equals("Books (1)"));

        // Added after launch, so only the sync started by the button can bring this second book
        // in.
        putBook("9780000000012", "Second", null);
        final ImageView syncBtn = library.findViewById(R.id.sync_btn);
        final List<String> seen = new ArrayList<>();
        // Registered after the first sync has ended, so it sees only the button's sync; each event
        // records its status extra, -1 if missing, and whether the button shows an animation at
        // that moment.
        RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen.add(intent.getIntExtra("com.bn.intent.extra.sync.event.status", -1) + " "
                        + (syncBtn.getDrawable() instanceof AnimationDrawable));
            }
        }, new IntentFilter("com.bn.nook.intent.action.sync.event"));
        syncBtn.performClick();
        waitUntil(() -> header().equals("Books (2)"));
        // Exact list and order: status 2 while the button animates, then status 0 after the
        // animation has stopped, and no other events.
        assertEquals(List.of("2 true", "0 false"), seen);
    }

    /** Long-presses a cover of the grid and picks the entry of the context menu that it shows. */
    private void pickFromItemsMenu(int position, int entry) throws InterruptedException {
        GridView grid = library.findViewById(R.id.grid_view);
        // getChildAt counts the cells that are laid out, so position is an index among the cells
        // on screen.
        View cell = grid.getChildAt(position);
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Idling the looper for one second lets the long-press timeout pass between the down and
        // the up event, which both hit the cell's centre.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // The menu opens asynchronously, so wait until a ContextualMenuDialog is showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof ContextualMenuDialog
                && ShadowDialog.getLatestDialog().isShowing());
        ListView menu = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // Entries are matched by item id, here the string resource of the entry, not by their
        // position; the click passes that id on.
        for (int i = 0; i < menu.getCount(); i++) {
            if (menu.getItemIdAtPosition(i) == entry) {
                menu.performItemClick(null, i, entry);
                return;
            }
        }
        // Reached when the menu has no entry with that id.
        throw new AssertionError("no such menu entry");
    }

    /**
     * Depth-first search of the view tree; returns the first ProductDownloadProgressBar found, or
     * null when there is none.
     */
    private static ProductDownloadProgressBar progressBarIn(View view) {
        if (view instanceof ProductDownloadProgressBar) {
            return (ProductDownloadProgressBar) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ProductDownloadProgressBar bar = progressBarIn(((ViewGroup) view).getChildAt(i));
                if (bar != null) {
                    return bar;
                }
            }
        }
        return null;
    }

    @Test
    public void unarchiveAndDownloadShowsTheProgressOnTheCoverAndEndsWithTheBookOpenable() throws Exception {
        // the book's server sends half the book, then the rest when the test has seen the progress
        final byte[] book = new byte[64 * 1024];
        // A nonzero last byte makes the final byte comparison fail for a file of the right length
        // that lacks the second half.
        book[book.length - 1] = 7;
        // Holds back the second half until the test has seen the cover at 50 percent.
        final CountDownLatch rest = new CountDownLatch(1);
        // Port 0 lets the system pick a free loopback port, which is read back for the locker
        // item's url.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/book.epub", exchange -> {
            // Announces all 65536 bytes, so after the first 32768 the client can report 50
            // percent.
            exchange.sendResponseHeaders(200, book.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(book, 0, book.length / 2);
                out.flush();
                // Waits at most ten seconds; on a timeout it still sends the rest, so the download
                // can end.
                rest.await(10, TimeUnit.SECONDS);
                out.write(book, book.length / 2, book.length / 2);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that await cleared when it threw.
                Thread.currentThread().interrupt();
            }
        });
        server.start();
        try {
            String ean = "9780000000021";
            cloud.putProduct(ProductV2.newBuilder().setEan(ean).addTitles("Archived").build());
            // The item starts ARCHIVED, with its url on this server.
            cloud.putLockerItem(new CloudStore.LockerItem(ean, 1, DisplaytStatus.ARCHIVED, null, 0,
                    "http://localhost:" + server.getAddress().getPort() + "/book.epub"));
            // Opens on the archived tab; endsWith checks only the count, not that tab's title
            // word.
            library = Robolectric.buildActivity(LibraryMainActivity.class,
                    new Intent().putExtra("media.type", "archived")).setup().get();
            waitUntil(() -> header().endsWith("(1)"));
            pickFromItemsMenu(0, R.string.unarchive);

            // The unarchived book now belongs to the books tab, whose cover carries the download
            // progress bar.
            library.findViewById(R.id.media_type_books).performClick();
            waitUntil(() -> {
                ProductDownloadProgressBar bar = progressBarIn(library.findViewById(R.id.grid_view));
                // Determinate and exactly 50: the server keeps the download at half until the
                // latch opens.
                return bar != null && bar.getVisibility() == View.VISIBLE && !bar.isIndeterminate()
                        && bar.getProgress() == 50;
            });
            // The locker already shows the book ACTIVE while the download is still at half.
            assertEquals(DisplaytStatus.ACTIVE, cloud.lockerItem(ean).status);
            rest.countDown();
            // The bar goes away once the rest has been sent and the download completes.
            waitUntil(() -> progressBarIn(library.findViewById(R.id.grid_view)).getVisibility() == View.GONE);

            // Reads the product back from the locker, blocking; it is closed in finally even when
            // an assertion fails.
            Product product = Products.newLockerProductFromEanBlocking(library, ean);
            try {
                assertTrue(product.isUserOpenable());
                // The file lies under internal storage and holds exactly the server's bytes.
                assertTrue(product.getLocalFilePath().startsWith(
                        com.bn.os.Environment.getInternalStorageDirectory().getPath()));
                assertArrayEquals(book, Files.readAllBytes(Paths.get(product.getLocalFilePath())));
            } finally {
                product.close();
            }
        } finally {
            // Stops the server without delay, also when the test fails.
            server.stop(0);
        }
    }

    /**
     * Registers an installed package with the shadow package manager, with the given version code
     * and a private data directory made by getDir.
     */
    private static void install(String packageName, int versionCode) {
        Context app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.dataDir = app.getDir(packageName, Context.MODE_PRIVATE).getPath();
        Shadows.shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void checkForAppUpdatesOpensTheUpdatesPopupOrToastsItsFailure() throws Exception {
        // Installed at version 3; the locker item names the same package with 5 beside it, and the
        // check is then expected to find an update.
        install("com.example.notes", 3);
        cloud.putLockerItem(new CloudStore.LockerItem("2940000000041", 4, DisplaytStatus.ACTIVE, "com.example.notes", 5,
                null));
        library = Robolectric.buildActivity(LibraryMainActivity.class,
                new Intent().putExtra("media.type", "apps")).setup().get();
        View checkForUpdates = library.findViewById(R.id.media_apps_updates);
        checkForUpdates.performClick();
        final Intent[] started = new Intent[1];
        // peekNextStartedActivity leaves the intent queued; the assignment inside the lambda keeps
        // the one found for the checks below.
        waitUntil(() -> (started[0] = Shadows.shadowOf(library).peekNextStartedActivity()) != null);
        assertEquals(LibraryAppsPopupActivity.class.getName(), started[0].getComponent().getClassName());
        assertTrue(started[0].getBooleanExtra("apps_show_updates", false));
        // The dao's app rows now mark the first app as having an update; try-with-resources closes
        // the cursor.
        try (Cursor apps = LibraryApplication.getDao().queryApps(library, false)) {
            assertTrue(apps.moveToFirst() && Products.newLockerProductFromCursor(apps).isAppUpdateAvailable());
        }

        // signed out, the locker can't be read
        cloud.setUser(0);
        // Under user 0 the same click must end in the failure toast instead of the popup.
        checkForUpdates.performClick();
        waitUntil(() -> library.getString(R.string.apps_check_for_updates_failed).equals(
                ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void archiveAndDeleteOfLockerItemsReachTheLocker() throws Exception {
        // the shop app is on the device, without a password on deletions
        install("com.bn.nook.shop", 1);
        putBook("9780000000031", "One", null);
        putBook("9780000000032", "Two", null);
        library = Robolectric.buildActivity(LibraryMainActivity.class).setup().get();
        waitUntil(() -> header().equals("Books (2)"));

        // Archives the first cell; which of the two books that is depends on the grid's order, so
        // either one may turn ARCHIVED.
        pickFromItemsMenu(0, R.string.archive);
        waitUntil(() -> cloud.lockerItem("9780000000031").status == DisplaytStatus.ARCHIVED
                || cloud.lockerItem("9780000000032").status == DisplaytStatus.ARCHIVED);
        // The archived book leaves the books tab.
        waitUntil(() -> header().equals("Books (1)"));

        // Deletes the remaining book and then confirms the alert.
        pickFromItemsMenu(0, R.string.delete);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> cloud.locker().size() == 1 && header().equals("Books (0)"));
        // The item left is the archived one, so the delete removed the active book from the
        // locker.
        assertEquals(DisplaytStatus.ARCHIVED, cloud.locker().get(0).status);
    }

    /**
     * Casts to AlertDialog, so any other kind of dialog throws ClassCastException.
     */
    private static CharSequence titleOf(Dialog dialog) {
        return Shadows.shadowOf((AlertDialog) dialog).getTitle();
    }

    @Test
    public void addToHomeKeepsTheItemAndTellsWhenItIsThereOrThePanelIsFull() throws Exception {
        putBook("9780000000051", "One", null);
        putBook("9780000000052", "Two", null);
        library = Robolectric.buildActivity(LibraryMainActivity.class).setup().get();
        waitUntil(() -> header().equals("Books (2)"));

        // The same first cover is added twice.
        pickFromItemsMenu(0, R.string.add_to_home);
        pickFromItemsMenu(0, R.string.add_to_home);
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // the first time added without a word, the second time already there
        int alerts = 0;
        // Exactly one AlertDialog among all shown dialogs: none for the first add, one for the
        // second.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            alerts += shown instanceof AlertDialog ? 1 : 0;
        }
        assertEquals(1, alerts);
        assertEquals(library.getString(R.string.adding_to_home_failed), titleOf(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        // Eleven more items, places 2 to 12, sent as home's ADD_ITEM broadcasts; with the first
        // book that makes twelve on home.
        for (int place = 2; place <= 12; place++) {
            RuntimeEnvironment.getApplication().sendOrderedBroadcast(new Intent("com.bn.nook.home.ADD_ITEM")
                    .setDataAndType(Uri.parse("content://docs/internal/media/" + place), "text/plain"), null);
            // Delivers each broadcast before the next is sent.
            ShadowLooper.idleMainLooper();
        }
        // Adding the second book must now end in the too-many-items alert.
        pickFromItemsMenu(1, R.string.add_to_home);
        waitUntil(() -> library.getString(R.string.too_many_items_on_panel).equals(
                titleOf(ShadowAlertDialog.getLatestAlertDialog())));
    }

    @Test
    public void aSyncThatAddsToTheLockerRefreshesTheLockerEanCache() throws Exception {
        putBook("9780000000061", "Cached", null);
        // on the apps tab, so that no cover joins the process-wide download state (PurchaseDownloadInstallManager)
        library = Robolectric.buildActivity(LibraryMainActivity.class,
                new Intent().putExtra("media.type", "apps")).setup().get();
        final Intent[] refresh = new Intent[1];
        // Waits until the app has asked for the cache-refresh service; Robolectric only records
        // that start and does not run it.
        waitUntil(() -> (refresh[0] = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().stream()
                .filter(s -> LockerEanCache.INTENT_REFRESH_CACHE.equals(s.getAction())).findFirst().orElse(null)) != null);
        // the device runs the service that the app's manifest registers for the action
        String service = library.getPackageManager().resolveService(refresh[0], 0).serviceInfo.name;
        // Creates the service and delivers the intent with flags 0 and start id 1.
        Robolectric.buildService(Class.forName(service).asSubclass(Service.class), refresh[0]).create().startCommand(0, 1);
        // The book from the locker is now in the cache.
        waitUntil(() -> LockerEanCache.containsEan("9780000000061"));
    }
}
