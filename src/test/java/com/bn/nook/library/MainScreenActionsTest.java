/*
 * Drives the library's main screen in Robolectric the way a user would, by long-pressing a grid
 * item, picking a menu entry and confirming its dialog, then checks the provider rows, files,
 * broadcasts and views the action leaves behind. Each test first seeds products or docs through
 * insert and book, with files made under internal storage by file, and then starts the activity
 * from the launcher intent. After every step, settle gives background work time to reach the
 * views. The static helpers are package-private and are also used by MainScreenTest, so their
 * behaviour is shared by both test classes.
 */
package com.bn.nook.library;

import static com.bn.nook.library.model.LibraryDaoTest.column;
import static com.bn.nook.library.model.LibraryDaoTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.provider.MediaStore$Docs;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.library.LibraryConstants.SortType;
import com.bn.nook.library.model.LibraryDao;
import com.bn.nook.model.product.Product;
import com.bn.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The main screen's long-press menu and shelves, worked on the real views from the launcher start. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenActionsTest {
    /**
     * Static so the static helpers can reach a Context without an instance; Robolectric gives the
     * same application object for the whole test.
     */
    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * A DAO of the tests' own, used to seed shelves and to read shelf membership back; it is not
     * the instance the activity uses.
     */
    private final LibraryDao dao = new LibraryDao();

    /** Each test gets its own built-in storage (the stand-in's setting "device.internal.storage"). */
    @Before
    public void ownStorage() throws Exception {
        // Must run before any call to file() or start(), since both resolve paths through
        // Environment's internal storage directory. createIfNotExists makes the folder on first
        // use and returns it after that.
        System.setProperty("device.internal.storage",
                RuntimeEnvironment.getTempDirectory().createIfNotExists("internal-storage").toString());
    }

    @After
    public void dropStorage() {
        // Clearing the system property keeps the setting from reaching tests of other classes run
        // in the same JVM.
        System.clearProperty("device.internal.storage");
    }

    /**
     * Makes an empty file at a path relative to internal storage, creating parent folders first.
     * For example, "Books/alpha.epub" becomes <storage>/Books/alpha.epub. createNewFile's false
     * result for an existing file is ignored, so calling this twice is harmless. The returned
     * File's path is what tests store in the _data column.
     */
    static File file(String path) throws Exception {
        File file = new File(Environment.getInternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    /**
     * Builds alternating column/value pairs: an active locker item of product_type 1 with the
     * given title and ean, followed by any extra pairs in more. The return value of insert is what
     * callers pass on as the row's content URI string, for example to insertShelfItem or
     * Uri.parse.
     */
    static String book(String title, String ean, Object... more) {
        List<Object> values = new ArrayList<>(Arrays.asList("title", title, "product_type", 1, "ean", ean,
                "locker_status", Product.LOCKER_STATUS_ACTIVE));
        values.addAll(Arrays.asList(more));
        return insert(app(), MediaStore$Docs.Products.INTERNAL_CONTENT_URI, values.toArray());
    }

    /** The launcher intent, with a media type picked as the extra "media.type" does. */
    static LibraryMainActivity start(String mediaType) throws Exception {
        // The media.type extra picks the tab the activity opens on, for example "books" or
        // "my_shelves".
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName())
                .putExtra("media.type", mediaType);
        // setup() takes the activity through create, start and resume. The settle() after it lets
        // the first queries fill the grid before a test touches any item.
        LibraryMainActivity library = Robolectric.buildActivity(LibraryMainActivity.class, launcher).setup().get();
        settle();
        return library;
    }

    /** Lets the background queries and tasks finish and their results reach the views. */
    static void settle() throws InterruptedException {
        // Runs 25 rounds of sleeping 20 ms and then running the main looper's due tasks, about
        // half a second in all. Background threads get real time, and whatever they post to the
        // main thread is delivered within the same round. Work slower than that needs extra
        // settle() calls, as some tests loop for.
        for (int i = 0; i < 25; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Sends a down event, advances the main looper clock, then sends an up event at the advanced
     * uptime. Holding for 1000 ms lets the long-press timeout fire between the two events, while
     * 10 ms makes it a tap.
     */
    static void touch(View view, float x, float y, boolean hold) throws Exception {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        ShadowLooper.idleMainLooper(hold ? 1000 : 10, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // past the double-tap timeout, so a tap is confirmed as single
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        settle();
    }

    /** Touches the item at a position of the list or grid shown. */
    static void touchItem(LibraryMainActivity library, int listId, int position, boolean hold) throws Exception {
        // getChildAt counts shown children, so position matches the adapter position only while
        // the first shown child is position 0, as it is right after start.
        AbsListView list = (AbsListView) library.findViewById(listId);
        View item = list.getChildAt(position);
        // The event is sent to the list at the centre of the child's bounds, so the list's own hit
        // testing picks the item.
        touch(list, item.getLeft() + item.getWidth() / 2f, item.getTop() + item.getHeight() / 2f, hold);
    }

    static Dialog dialog() {
        // Always the newest dialog any code has shown, so a dialog stacked over the menu, such as
        // a warning, replaces it as the target of later helpers.
        return ShadowDialog.getLatestDialog();
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The labels of the latest long-press menu. */
    static List<String> menu() {
        // The menu's adapter ids are string resource ids, so each label is got by resolving its id
        // with getString.
        ListView menu = (ListView) dialog().findViewById(R.id.list);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            labels.add(app().getString((int) menu.getAdapter().getItemId(i)));
        }
        return labels;
    }

    /** Picks an entry of the latest long-press menu. */
    static void choose(int label) throws Exception {
        ListView menu = (ListView) dialog().findViewById(R.id.list);
        // The entry's position is found from its label. The resource id is passed as the click's
        // id, matching the ids that menu() reads back from the adapter.
        int position = menu().indexOf(app().getString(label));
        menu.performItemClick(menu, position, label);
        settle();
    }

    static void confirm() throws Exception {
        ((AlertDialog) dialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
    }

    /**
     * Runs one query per column against the products table for the given ean and takes the first
     * row's value from each. For example, row(ean, "locker_status", "_data") gives [status, data]
     * in that order, with null where the column is empty.
     */
    private static List<String> row(String ean, String... columns) {
        List<String> values = new ArrayList<>();
        for (String name : columns) {
            values.add(column(app().getContentResolver().query(MediaStore$Docs.Products.INTERNAL_CONTENT_URI,
                    null, "ean = ?", new String[] {ean}, null), name).get(0));
        }
        return values;
    }

    private static List<Intent> broadcasts(String action) {
        List<Intent> sent = new ArrayList<>();
        // Keeps every broadcast the application has sent with the given action, in the order they
        // were sent, so get(0) is the first.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                sent.add(intent);
            }
        }
        return sent;
    }

    private List<String> shelvesOf(String itemId) {
        // Lists the names of the shelves holding the item, sorted by shelf name.
        return column(dao.queryShelfHeaders(app(), SortType.SHELF_NAME, itemId), "shelf_name");
    }

    @Test
    public void archiveTakesTheFileAndAsksForASync() throws Exception {
        File epub = file("Books/alpha.epub");
        book("Alpha", "9780000000001", "_data", epub.getPath());
        LibraryMainActivity library = start("books");

        touchItem(library, R.id.grid_view, 0, true);
        choose(R.string.archive);

        // Archiving sets locker_status to archived and clears _data, and the epub on disk is
        // removed as well.
        assertEquals(Arrays.asList(Product.LOCKER_STATUS_ARCHIVED, null), row("9780000000001", "locker_status", "_data"));
        assertFalse(epub.exists());
        Intent sync = broadcasts("com.bn.nook.intent.action.do.sync").get(0);
        // The sync request must carry the library category; -1 is only the fallback returned when
        // the extra is missing.
        assertEquals(SyncManagerIface.SYNC_CATEGORY_LIBRARY, sync.getIntExtra("com.bn.intent.extra.do.sync.category", -1));
        // The grid is empty because an archived item no longer shows under Books.
        assertEquals(0, ((AbsListView) library.findViewById(R.id.grid_view)).getCount());
    }

    @Test
    public void deleteWarnsThenRemovesASideloadedItemAndItsFile() throws Exception {
        File pdf = file("notes.pdf");
        // A sideloaded document is a row in the docs media table, with no ean and no locker
        // status, so deleting it removes the row itself.
        insert(app(), MediaStore$Docs.Media.INTERNAL_CONTENT_URI, "title", "Notes", "product_type", 1, "_data", pdf.getPath());
        LibraryMainActivity library = start("books");

        touchItem(library, R.id.grid_view, 0, true);
        choose(R.string.delete);
        assertEquals(app().getString(R.string.delete_sideload_item_warning_txt),
                shadowOf((AlertDialog) dialog()).getMessage().toString());
        confirm();

        assertFalse(pdf.exists());
        assertEquals(Collections.emptyList(), column(app().getContentResolver().query(
                MediaStore$Docs.Media.INTERNAL_CONTENT_URI, null, null, null, null), "title"));
        assertEquals(0, ((AbsListView) library.findViewById(R.id.grid_view)).getCount());
    }

    @Test
    public void deletingALockerItemIsRefusedWhileTheShopPasswordIsSet() throws Exception {
        book("Alpha", "9780000000001");
        // Writes the shop package's preferences through its package context, which is where the
        // library reads the password_protect flag.
        SharedPreferences shop = app().createPackageContext("com.bn.nook.shop", 0)
                .getSharedPreferences("ShopPreferences", Context.MODE_PRIVATE);
        shop.edit().putBoolean("password_protect", true).commit();
        LibraryMainActivity library = start("books");

        touchItem(library, R.id.grid_view, 0, true);
        choose(R.string.delete);
        assertEquals(app().getString(R.string.delete_locker_item_warning_txt),
                shadowOf((AlertDialog) dialog()).getMessage().toString());
        // With the password flag set, confirming the locker-item warning opens a Permission Denied
        // dialog, and the row keeps its active status.
        confirm();
        assertEquals("Permission Denied", shadowOf((AlertDialog) dialog()).getTitle().toString());
        assertEquals(Arrays.asList(Product.LOCKER_STATUS_ACTIVE), row("9780000000001", "locker_status"));

        // After the flag is cleared, the same menu path marks the row deleted and broadcasts a
        // delete request carrying the ean.
        shop.edit().putBoolean("password_protect", false).commit();
        touchItem(library, R.id.grid_view, 0, true);
        choose(R.string.delete);
        confirm();
        assertEquals(Arrays.asList(Product.LOCKER_STATUS_DELETED), row("9780000000001", "locker_status"));
        assertEquals("9780000000001", broadcasts("com.bn.nook.intent.action.do.delete").get(0)
                .getStringExtra("com.bn.intent.extra.delete.ean"));
    }

    @Test
    public void shelfMenuAddsToAShelfOrANewOneAndRemoves() throws Exception {
        String alpha = book("Alpha", "9780000000001");
        dao.insertShelf(app(), "Reading");
        LibraryMainActivity library = start("books");

        touchItem(library, R.id.grid_view, 0, true);
        choose(R.string.my_shelves_add_to_shelf);
        ListView shelves = (ListView) dialog().findViewById(R.id.shelf_name_list);
        assertEquals(2, shelves.getCount()); // Reading and the new-shelf footer
        // Position 0 is the Reading shelf, so the item becomes a member of that shelf.
        shelves.performItemClick(shelves.getChildAt(0), 0, 0);
        settle();
        assertEquals(Arrays.asList("Reading"), shelvesOf(alpha));

        touchItem(library, R.id.grid_view, 0, true);
        choose(R.string.my_shelves_add_to_shelf);
        shelves = (ListView) dialog().findViewById(R.id.shelf_name_list);
        // The last child is the new-shelf footer; clicking it opens the name dialog that the next
        // line captures.
        shelves.getChildAt(shelves.getChildCount() - 1).performClick();
        Dialog name = dialog();
        ((EditText) name.findViewById(R.id.shelf_name_input)).setText("Reading");
        name.findViewById(R.id.manage_shelf_ok_btn).performClick();
        dialog().dismiss();
        ((EditText) name.findViewById(R.id.shelf_name_input)).setText("Travel");
        name.findViewById(R.id.manage_shelf_ok_btn).performClick();
        settle();
        assertFalse(name.isShowing());
        assertEquals(Arrays.asList("Reading", "Travel"), shelvesOf(alpha));

        touchItem(library, R.id.grid_view, 0, true);
        choose(R.string.my_shelves_remove_from_shelf);
        shelves = (ListView) dialog().findViewById(R.id.shelf_name_list);
        // The remove list offers only the two shelves the item is on. The second entry is picked,
        // and Reading is what remains afterwards.
        assertEquals(2, shelves.getCount());
        shelves.performItemClick(shelves.getChildAt(1), 1, 1);
        settle();
        assertEquals(Arrays.asList("Reading"), shelvesOf(alpha));
    }

    @Test
    public void metadataIsOfferedWhileVolumeUpIsHeld() throws Exception {
        book("Alpha", "9780000000001");
        LibraryMainActivity library = start("books");
        touchItem(library, R.id.grid_view, 0, true);
        // Without the key held, the long-press menu has no metadata entry.
        assertFalse(menu().contains(app().getString(R.string.show_metadata)));
        dialog().dismiss();

        // Only a key-down is sent, with no key-up, so the activity treats volume up as still held
        // for the next long-press.
        library.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        touchItem(library, R.id.grid_view, 0, true);
        choose(R.string.show_metadata);
        assertEquals("Item Metadata:", shadowOf((AlertDialog) dialog()).getTitle().toString());
        // The metadata dialog's message includes the item's ean.
        assertTrue(shadowOf((AlertDialog) dialog()).getMessage().toString().contains("9780000000001"));
    }

    @Test
    public void theBannerCreatesAShelfAndRefusesANameInUse() throws Exception {
        LibraryMainActivity library = start("my_shelves");
        library.findViewById(R.id.create_shelf_btn).performClick();
        Dialog name = dialog();
        ((EditText) name.findViewById(R.id.shelf_name_input)).setText(" Travel ");
        name.findViewById(R.id.manage_shelf_ok_btn).performClick();
        settle();
        assertFalse(name.isShowing());
        assertEquals(Arrays.asList("Favorites", "Travel"),
                column(dao.queryShelfHeaders(app(), SortType.SHELF_NAME), "shelf_name"));
        ViewGroup shelves = (ViewGroup) library.findViewById(R.id.gallery_view_list);
        // Child 1 of the gallery is Travel's group, with its item count shown in brackets.
        assertEquals("Travel (0)", text(shelves.getChildAt(1), R.id.media_group_title));

        library.findViewById(R.id.create_shelf_btn).performClick();
        ((EditText) name.findViewById(R.id.shelf_name_input)).setText("Favorites");
        name.findViewById(R.id.manage_shelf_ok_btn).performClick();
        // A name already in use opens an error dialog over the name dialog, which stays showing,
        // and no shelf is added.
        assertEquals(app().getString(R.string.shelf_name_exists_title), shadowOf((AlertDialog) dialog()).getTitle().toString());
        assertTrue(name.isShowing());
        assertEquals(2, column(dao.queryShelfHeaders(app(), SortType.SHELF_NAME), "shelf_name").size());
    }

    @Test
    public void seeAllOpensTheShelfWhoseOptionsEditIt() throws Exception {
        String shelf = dao.insertShelf(app(), "Reading");
        // Only Alpha goes on the shelf; Beta stays off it, so the shelf view shows one item.
        dao.insertShelfItem(app(), shelf, book("Alpha", "9780000000001"));
        book("Beta", "9780000000002");
        LibraryMainActivity library = start("my_shelves");

        ViewGroup shelves = (ViewGroup) library.findViewById(R.id.gallery_view_list);
        shelves.getChildAt(0).findViewById(R.id.shelf_see_all).performClick();
        settle();
        View header = library.findViewById(R.id.media_group_header);
        assertEquals("Reading (1)", text(header, R.id.media_group_title));
        assertEquals(1, ((AbsListView) library.findViewById(R.id.grid_view)).getCount());
        // Opening a shelf by See All shows a back button in the shared header.
        assertTrue(header.findViewById(R.id.back_btn).isShown());

        header.findViewById(R.id.shelf_edit).performClick();
        // The shelf edit button starts LibraryShelfActivity, passing the shelf id and name as
        // extras.
        Intent edit = shadowOf(library).getNextStartedActivity();
        assertEquals(LibraryShelfActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(shelf, edit.getStringExtra("shelf_id"));
        assertEquals("Reading", edit.getStringExtra("shelf_name"));
    }

    @Test
    public void aSubscriptionStackOpensAndTheBackButtonReturns() throws Exception {
        // A subscription parent row with ean S1; the issues point to it through subscription_ean.
        // date_published only needs to differ between the two issues.
        insert(app(), MediaStore$Docs.Products.INTERNAL_CONTENT_URI, "title", "Mag", "product_type", 2, "ean", "S1",
                "isSubscription", 1, "locker_status", Product.LOCKER_STATUS_ACTIVE);
        for (String issue : new String[] {"Mag Jan", "Mag Feb"}) {
            insert(app(), MediaStore$Docs.Products.INTERNAL_CONTENT_URI, "title", issue, "product_type", 2,
                    "subscription_ean", "S1", "date_published", issue.hashCode(), "locker_status", Product.LOCKER_STATUS_ACTIVE);
        }
        LibraryMainActivity library = start("magazines");
        AbsListView grid = (AbsListView) library.findViewById(R.id.grid_view);
        // The magazines grid shows the subscription as a single stack.
        assertEquals(1, grid.getCount());

        // A plain tap, not a hold, opens the stack, and the same grid then lists the two issues.
        touchItem(library, R.id.grid_view, 0, false);
        View header = library.findViewById(R.id.media_group_header);
        assertEquals(2, grid.getCount());
        assertTrue(header.findViewById(R.id.back_btn).isShown());

        // The back button returns to the stack view, restores the Magazines header with its count
        // and hides itself again.
        header.findViewById(R.id.back_btn).performClick();
        settle();
        assertEquals(1, grid.getCount());
        assertEquals(app().getString(R.string.magazines_title) + " (1)", text(header, R.id.media_group_title));
        assertFalse(header.findViewById(R.id.back_btn).isShown());
    }
}
