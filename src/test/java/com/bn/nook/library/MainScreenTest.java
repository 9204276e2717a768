/*
 * Drives the library's main screen from launcher start through browsing, tabs, view and sort
 * drop-downs, search, opening items, details and the lend and shop banners. Each test seeds
 * products, docs and files with item, insert, cover and file, then uses start() to build the
 * activity through a controller that it keeps for later lifecycle steps. Interaction goes through
 * real views: tabs are clicked, drop-downs are read from the application's latest popup window,
 * and items are touched or tapped. Results are read from adapter cursors, group headers, toasts
 * and the queue of started activities. start() sets the controller and library fields, and every
 * helper that reads views depends on those fields, so start() must be called first.
 */
package com.bn.nook.library;

import static com.bn.nook.library.MainScreenActionsTest.book;
import static com.bn.nook.library.MainScreenActionsTest.choose;
import static com.bn.nook.library.MainScreenActionsTest.file;
import static com.bn.nook.library.MainScreenActionsTest.settle;
import static com.bn.nook.library.MainScreenActionsTest.text;
import static com.bn.nook.library.MainScreenActionsTest.touch;
import static com.bn.nook.library.MainScreenActionsTest.touchItem;
import static com.bn.nook.library.model.LibraryDaoTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore$Docs;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bn.cloud.CloudStore;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.gpb.sync.SyncGPB.DisplaytStatus;
import com.bn.gpb.sync.SyncGPB.LendStatus;
import com.bn.nook.app.EncoreUIApplication;
import com.bn.nook.drawable.ThumbDrawable;
import com.bn.nook.library.widget.FileStructureView;
import com.bn.nook.model.product.Product;
import com.bn.nook.widget.ProductView;
import com.bn.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The library's main screen as the launcher starts it: browsing, views, sorts, search, open and details,
 * worked on its views (MainScreenActionsTest holds the shared fixture and the long-press menu's jobs).
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Sideloaded documents go in this table instead of the products table, and they have no ean.
     */
    private static final Uri DOCS = MediaStore$Docs.Media.INTERNAL_CONTENT_URI;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so tests can pause, stop, destroy or restart the same activity, for example to check
     * behaviour on a second start or after returning from the reader.
     */
    private ActivityController<LibraryMainActivity> controller;
    private LibraryMainActivity library;

    @Before
    public void ownStorage() throws Exception {
        System.setProperty("device.internal.storage",
                RuntimeEnvironment.getTempDirectory().createIfNotExists("internal-storage").toString());
    }

    @After
    public void dropStorage() {
        System.clearProperty("device.internal.storage");
    }

    /** A locker item of a product type, openable once its file is there. */
    private static String item(String title, int productType, Object... more) {
        List<Object> values = new ArrayList<>(Arrays.asList("product_type", productType, "isDownloadable", 1));
        values.addAll(Arrays.asList(more));
        return book(title, "978" + title.hashCode(), values.toArray());
    }

    /** A cover picture's path. */
    private static String cover(String name) throws Exception {
        File png = file(".covers/" + name);
        try (FileOutputStream out = new FileOutputStream(png)) {
            Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return png.getPath();
    }

    /** Starts the launcher's activity, with an extra (name, value) if given. */
    private void start(String... extra) throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Only the first two values are used, as a name and a value. Any further values are
        // ignored.
        if (extra.length > 0) {
            launcher.putExtra(extra[0], extra[1]);
        }
        // Setup takes the activity to resumed. The controller is stored before settle() so tests
        // can drive its lifecycle later.
        controller = Robolectric.buildActivity(LibraryMainActivity.class, launcher).setup();
        library = controller.get();
        settle();
    }

    private View view(int id) {
        return library.findViewById(id);
    }

    private String label(int id) {
        // Searches the whole window's decor view, so it finds header labels outside the content
        // layout as well.
        return text(library.getWindow().getDecorView(), id);
    }

    /** Clicks a drop-down's toggle, then its option, which must be offered. */
    private void drop(int toggleId, int optionId) throws Exception {
        view(toggleId).performClick();
        // The drop-down's options live in a popup window, found as the latest one the application
        // has shown.
        View option = shadowOf(app).getLatestPopupWindow().getContentView().findViewById(optionId);
        // Fails the test if the option is hidden for the current tab, which is how tests check
        // which options each tab offers.
        assertEquals(View.VISIBLE, option.getVisibility());
        option.performClick();
        settle();
    }

    private void tab(int id) throws Exception {
        view(id).performClick();
        settle();
    }

    /** Taps an item of a list, grid or gallery once (open) or twice (details). */
    private void tap(int listId, int position, int times) throws Exception {
        View list = view(listId);
        View item = ((ViewGroup) list).getChildAt(position);
        // Both events are sent at the item's centre, with down and up at the same instant, so each
        // touch is a tap and never a long-press.
        float x = item.getLeft() + item.getWidth() / 2f, y = item.getTop() + item.getHeight() / 2f;
        for (int i = 0; i < times; i++) {
            long now = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
            // 50 ms between taps keeps two taps within the double-tap timeout, so times = 2 reads
            // as a double tap and opens details.
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        // Waiting 400 ms goes past the double-tap timeout, so a lone tap is confirmed as a single
        // tap.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        settle();
    }

    /** The titles an item list shows, in order, read from the rows of its adapter. */
    private List<String> titles(int listId) {
        AdapterView<?> list = (AdapterView<?>) view(listId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // The adapter's items are Cursors positioned on their row, so titles come out in the
            // order the adapter shows them, including rows not on screen.
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            titles.add(row.getString(row.getColumnIndexOrThrow("title")));
        }
        return titles;
    }

    /** The group headers the shelves view shows, in order. */
    private List<String> groups() {
        ViewGroup list = (ViewGroup) view(R.id.gallery_view_list);
        List<String> titles = new ArrayList<>();
        // Reads only the group views the gallery list has created, each with its title and count,
        // as in "Favorites (0)".
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.media_group_title));
        }
        return titles;
    }

    private Intent started() {
        // Takes the next started activity off the queue, so each call returns a new intent. It
        // returns null once nothing more was started, which the tests check with assertNull.
        return shadowOf(library).getNextStartedActivity();
    }

    // --- one test a job ---

    @Test
    public void startShowsTheLibraryWithItsCoversAndTheFirstRunTipOnce() throws Exception {
        item("Alpha", 1, "thumb_image", cover("alpha.png"));
        start();

        assertTrue(view(R.id.media_type_books).isSelected());
        assertEquals("Books (1)", label(R.id.media_group_title));
        assertEquals("Most Recent", label(R.id.sort_dropdown));
        assertTrue(view(R.id.views_dropdown).isShown());
        assertTrue(view(R.id.search_field).isShown());
        assertFalse(view(R.id.storage_bar).isShown());
        assertFalse(view(R.id.media_banner_bar).isShown());
        ProductView cover = (ProductView) ((ViewGroup) view(R.id.grid_view)).getChildAt(0);
        // The thumb_image path gives the cover a real picture instead of a generic one.
        assertFalse(((ThumbDrawable) cover.getDrawable()).isGeneric());
        view(R.id.media_type_my_stuff).performClick();
        // With no unsupported items, the My Stuff drop-down hides its Unsupported option.
        assertEquals(View.GONE, shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.media_type_unsupported).getVisibility());
        shadowOf(app).getLatestPopupWindow().dismiss();

        // The first-run tip appears only after a delay of up to two seconds.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        assertEquals(library.getString(R.string.first_time_user_msg), text(tip.getContentView(), R.id.bubble));
        // The first activity is destroyed before the second start so that only one activity is
        // live.
        controller.pause().stop().destroy();

        // the next start shows no tip
        start();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        // The latest popup is still the first run's tip, so the second start, even after ten
        // seconds, showed no new popup.
        assertSame(tip, shadowOf(app).getLatestPopupWindow());
    }

    @Test
    public void eachMediaTypeListsItsItemsAndAnEmptyOneItsShopButton() throws Exception {
        item("Book", 1);
        item("Kids Book", 1, "format_code", "K2");
        item("Times", 3, "ean", "S1", "isSubscription", 1);
        item("Times Jan", 3, "subscription_ean", "S1", "date_published", 100);
        item("Times Feb", 3, "subscription_ean", "S1", "date_published", 200);
        item("App", 4, "packageName", "com.example.app");
        // Archived and download-restricted items are kept out of All; each shows only in its own
        // My Stuff section.
        item("Old", 1, "locker_status", Product.LOCKER_STATUS_ARCHIVED);
        item("Not here", 1, "downloadRestrictionCause", 7);
        item("Lend it", 1, "lendable", 1, "lending_state", Product.LENDING_STATE_NONE);
        item("Borrowed", 1, "lending_state", Product.LENDING_STATE_BORROWED);
        insert(app, DOCS, "title", "Notes", "product_type", 1, "_data", file("notes.pdf").getPath());
        file("folder/inner.epub");
        start("media.type", "all");

        // The folder and its file are absent from All. The subscription shows as its latest issue,
        // Times Feb, and the order is not checked, so the titles are compared sorted.
        assertEquals(Arrays.asList("App", "Book", "Borrowed", "Kids Book", "Lend it", "Notes", "Times Feb"),
                sorted(titles(R.id.grid_view)));
        tab(R.id.media_type_books);
        assertEquals(Arrays.asList("Book", "Borrowed", "Kids Book", "Lend it", "Notes"), sorted(titles(R.id.grid_view)));
        tab(R.id.media_type_newspapers);
        // On the Newspapers tab, the stack's title carries its issue count.
        assertEquals("Times Feb (2 issues)", text(view(R.id.desc_list_view), R.id.title));
        tab(R.id.media_type_kids);
        assertEquals(Arrays.asList("Kids Book"), titles(R.id.grid_view));
        tab(R.id.media_type_apps);
        assertEquals(Arrays.asList("App"), titles(R.id.grid_view));
        drop(R.id.media_type_my_stuff, R.id.media_type_archived);
        assertEquals(Arrays.asList("Old"), titles(R.id.grid_view));
        drop(R.id.media_type_my_stuff, R.id.media_type_unsupported);
        assertEquals(Arrays.asList("Not here"), titles(R.id.grid_view));
        drop(R.id.media_type_my_stuff, R.id.media_type_my_shelves);
        assertEquals(Arrays.asList("Favorites (0)"), groups());
        drop(R.id.media_type_my_stuff, R.id.media_type_lend_me);
        // Lend Me groups the borrowed book and the lendable book, which has a lending state of
        // none, into separate shelves.
        assertEquals(Arrays.asList("Books You Borrowed (1)", "Books You Can Lend (1)"), groups());
        drop(R.id.media_type_my_stuff, R.id.media_type_docs);
        // Docs counts the two top-level entries of internal storage: the folder and notes.pdf.
        assertEquals("Internal Storage (2)", label(R.id.media_group_title));

        tab(R.id.media_type_magazines);
        assertEquals(library.getString(R.string.empty_magazines_msg), text(view(R.id.grid_view_layout), R.id.empty_msg));
        view(R.id.shop_now_btn).performClick();
        Intent shop = started();
        assertEquals("com.bn.nook.shop.action.prompt.browse", shop.getAction());
        // The shop intent names the empty tab's product type, 2 for magazines.
        assertEquals(2, shop.getIntExtra("user_product_type", 0));
    }

    @Test
    public void viewTypesShowTheItemsAndTheShelvesGroupThemByTheSort() throws Exception {
        // Dates are in seconds. Hobbit is read now, and Dune 86400 seconds (one day) earlier,
        // which places them in Today and Yesterday.
        long now = System.currentTimeMillis() / 1000;
        item("The Hobbit", 1, "date_last_accessed", now, "mainAuthorLastName", "Tolkien", "authors", "Tolkien");
        item("Dune", 1, "date_last_accessed", now - 86400, "mainAuthorLastName", "Herbert", "authors", "Herbert");
        item("Arrival", 1, "isNew", 1);
        item("Zed App", 4, "category", "Games - NOOKapps", "date_last_accessed", 5);
        item("Abc App", 4, "category", "Games - NOOKapps", "date_last_accessed", 6);
        item("Read App", 4, "category", "Reading", "date_last_accessed", 6);
        file("folder/inner.epub");
        file("notes.pdf");
        start();

        drop(R.id.views_dropdown, R.id.view_type_list);
        // Under Most Recent, the new item comes first, then items by last access, newest first.
        assertEquals(Arrays.asList("Arrival", "The Hobbit", "Dune"), titles(R.id.simple_list_view));
        drop(R.id.views_dropdown, R.id.view_type_shelves);
        assertEquals(Arrays.asList("New (1)", "Today (1)", "Yesterday (1)"), groups());
        drop(R.id.sort_dropdown, R.id.sort_by_title);
        // Title groups are letter ranges. "The Hobbit" is filed under T, so the leading article
        // counts.
        assertEquals(Arrays.asList("A\u2013C (1)", "D\u2013F (1)", "T\u2013V (1)"), groups());
        drop(R.id.sort_dropdown, R.id.sort_by_author);
        // Arrival has no author, so it falls into the Unknown group.
        assertEquals(Arrays.asList("Herbert (1)", "Tolkien (1)", "Unknown (1)"), groups());
        tab(R.id.media_type_apps);
        drop(R.id.views_dropdown, R.id.view_type_shelves);
        drop(R.id.sort_dropdown, R.id.sort_by_category);
        // Both "Games - NOOKapps" apps fall into a single Games group.
        assertEquals(Arrays.asList("Games (2)", "Reading (1)"), groups());

        drop(R.id.media_type_my_stuff, R.id.media_type_docs);
        AdapterView<?> fileGrid = (AdapterView<?>) view(R.id.file_grid);
        // The Docs file grid lists the folder before notes.pdf.
        assertEquals(Arrays.asList("folder", "notes.pdf"), Arrays.asList(((File) fileGrid.getAdapter().getItem(0)).getName(),
                ((File) fileGrid.getAdapter().getItem(1)).getName()));
        drop(R.id.views_dropdown, R.id.view_type_file_structure);
        FileStructureView tree = (FileStructureView) view(R.id.file_structure);
        assertTrue(tree.isShown());
        // The file structure view is expected to resolve its index 2 to notes.pdf's full path.
        assertEquals(new File(Environment.getInternalStorageDirectory(), "notes.pdf").getPath(), tree.indexToFilePath(2));
    }

    /** The labels of the sort drop-down's shown options. */
    private List<String> sortOptions() {
        // Opens the drop-down and collects the labels of its visible children only, in layout
        // order. The popup is dismissed so that the next click opens it afresh.
        view(R.id.sort_dropdown).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        ViewGroup options = (ViewGroup) popup.getContentView();
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < options.getChildCount(); i++) {
            if (options.getChildAt(i).getVisibility() == View.VISIBLE) {
                labels.add(((TextView) options.getChildAt(i)).getText().toString());
            }
        }
        popup.dismiss();
        return labels;
    }

    @Test
    public void sortsOrderTheItemsAsEachMediaTypeOffersThem() throws Exception {
        item("Beta", 1, "date_last_accessed", 300, "mainAuthorLastName", "Adams");
        item("alpha", 1, "date_last_accessed", 100, "mainAuthorLastName", "Carr");
        item("Gamma", 1, "date_last_accessed", 200, "mainAuthorLastName", "Brown");
        item("Game", 4, "category", "Games", "date_last_accessed", 1);
        item("Quiz", 4, "category", "Games", "date_last_accessed", 2);
        item("Atlas", 4, "category", "Reference", "date_last_accessed", 3);
        LibraryApplication.getDao().insertShelf(app, "Apple");
        // Shelf creation time is taken from the clock, so the pause makes zebra strictly newer
        // than Apple for the Most Recent order.
        Thread.sleep(5); // the provider dates a shelf by this machine's clock
        LibraryApplication.getDao().insertShelf(app, "zebra");
        start();

        assertEquals(Arrays.asList("Most Recent", "Title", "Author"), sortOptions());
        // Most Recent orders by date_last_accessed, highest first: Beta at 300, Gamma at 200,
        // alpha at 100.
        assertEquals(Arrays.asList("Beta", "Gamma", "alpha"), titles(R.id.grid_view));
        drop(R.id.sort_dropdown, R.id.sort_by_title);
        // Title order ignores case, so lowercase alpha comes first.
        assertEquals(Arrays.asList("alpha", "Beta", "Gamma"), titles(R.id.grid_view));
        drop(R.id.sort_dropdown, R.id.sort_by_author);
        // Author order follows mainAuthorLastName: Adams, then Brown, then Carr.
        assertEquals(Arrays.asList("Beta", "Gamma", "alpha"), titles(R.id.grid_view));

        tab(R.id.media_type_apps);
        assertEquals(Arrays.asList("Most Recent", "App Name", "Category"), sortOptions());
        drop(R.id.sort_dropdown, R.id.sort_by_category);
        // Under Category, the grid is expected to show only Quiz and Atlas, in that order.
        assertEquals(Arrays.asList("Quiz", "Atlas"), titles(R.id.grid_view));

        drop(R.id.media_type_my_stuff, R.id.media_type_my_shelves);
        assertEquals(Arrays.asList("Most Recent", "Shelf Name"), sortOptions());
        assertEquals(Arrays.asList("Apple (0)", "zebra (0)"), groups());
        drop(R.id.sort_dropdown, R.id.sort_by_most_recent);
        // Most Recent puts the newest shelf first, so zebra moves ahead of Apple.
        assertEquals(Arrays.asList("zebra (0)", "Apple (0)"), groups());

        drop(R.id.media_type_my_stuff, R.id.media_type_docs);
        // Docs hides the sort drop-down altogether.
        assertFalse(view(R.id.sort_dropdown).isShown());
    }

    @Test
    public void searchListsTheMatchesUnderItsTitleAndTheClearAreaEmptiesIt() throws Exception {
        item("The Hobbit", 1, "authors", "J. R. R. Tolkien");
        item("Silmarillion", 1, "authors", "Tolkien");
        item("Dune", 1, "authors", "Herbert");
        // The user_query extra starts in search mode. The match ignores case and finds "tolkien"
        // in both authors values.
        start("user_query", "tolkien");

        assertEquals("Search Results (2)", label(R.id.media_group_title));
        assertEquals(Arrays.asList("Silmarillion", "The Hobbit"), titles(R.id.simple_list_view));
        TextView field = (TextView) view(R.id.search_field);
        // Typing into the field runs the search again; "dun" matches only Dune.
        field.setText("dun");
        settle();
        assertEquals(Arrays.asList("Dune"), titles(R.id.simple_list_view));

        // A touch 10 pixels from the field's right edge hits the clear area, which empties the
        // field and lists every book.
        touch(field, field.getWidth() - 10, 5, false);
        assertEquals("", field.getText().toString());
        assertEquals(Arrays.asList("Dune", "Silmarillion", "The Hobbit"), titles(R.id.simple_list_view));
        // a tab leaves the search and empties the field
        field.setText("dune");
        tab(R.id.media_type_books);
        assertEquals("", field.getText().toString());
        assertEquals("Books (3)", label(R.id.media_group_title));
    }

    @Test
    public void openStartsTheReaderOrTheAppAndAMissingFileShowsItsToast() throws Exception {
        File epub = file("alpha.epub");
        item("Alpha", 1, "_data", epub.getPath(), "date_last_accessed", 100, "ean", "9781", "cover_image", cover("a.png"));
        item("Beta", 1, "_data", file("beta.epub").getPath(), "date_last_accessed", 200);
        File pdf = file("notes.pdf");
        insert(app, DOCS, "title", "Notes", "product_type", 1, "_data", pdf.getPath());
        item("App", 4, "packageName", "com.example.app", "_data", file("app.apk").getPath());
        ComponentName appMain = new ComponentName("com.example.app", "com.example.app.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(appMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(appMain, launcher);
        start();
        // Beta (200) comes before Alpha (100), and the doc Notes comes last.
        assertEquals(Arrays.asList("Beta", "Alpha", "Notes"), titles(R.id.grid_view));
        // Waits up to 20 more settle() rounds for the file download service to exist, since
        // opening a book needs it for the cover animation.
        for (int i = 0; i < 20 && EncoreUIApplication.getFileDownloadService() == null; i++) {
            settle(); // the cover animation takes its picture through the file download service
        }

        touchItem(library, R.id.grid_view, 1, false);
        // the cover stays hidden while a copy of it grows, and shows again once the reader is started
        View cover = ((ViewGroup) view(R.id.grid_view)).getChildAt(1);
        assertEquals(View.INVISIBLE, cover.getVisibility());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.VISIBLE, cover.getVisibility());
        Intent reader = started();
        assertEquals(Intent.ACTION_VIEW, reader.getAction());
        assertEquals(Uri.fromFile(epub), reader.getData());
        assertEquals("application/epub", reader.getType());
        // The READING broadcast is the last one sent, and it carries the opened book's ean.
        Intent reading = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.bn.nook.launch.READING", reading.getAction());
        assertEquals("9781", reading.getStringExtra("com.bn.nook.launch.READING.ean"));
        // back from the reader, the book comes first under most recent
        controller.pause().stop().restart().start().resume();
        settle();
        assertEquals(Arrays.asList("Alpha", "Beta", "Notes"), titles(R.id.grid_view));

        touchItem(library, R.id.grid_view, 2, false);
        reader = started();
        assertEquals(Uri.fromFile(pdf), reader.getData());
        assertEquals("application/pdf", reader.getType());

        touchItem(library, R.id.grid_view, 1, true);
        // The file is deleted after the menu is open but before Read is picked, so the open finds
        // it missing.
        new File(Environment.getInternalStorageDirectory(), "beta.epub").delete();
        choose(R.string.read);
        assertEquals("File not downloaded", ShadowToast.getTextOfLatestToast());
        assertNull(started());

        tab(R.id.media_type_apps);
        touchItem(library, R.id.grid_view, 0, false);
        // An app is opened through the launcher activity registered for its package name.
        assertEquals(appMain, started().getComponent());
    }

    @Test
    public void detailsFullVersionRecommendLendAndTheBannersStartWhatTheyName() throws Exception {
        String id = item("Sample", 1, "ean", "9781", "productEAN", "9789", "isSample", 1, "_data",
                file("sample.epub").getPath(), "lendable", 1, "lending_state", Product.LENDING_STATE_NONE);
        start();

        // Two quick taps open the shop details for the item, passing its ean, product type and
        // content URI.
        tap(R.id.grid_view, 0, 2);
        Intent details = started();
        assertEquals("com.bn.nook.shop.action.show.details", details.getAction());
        assertEquals("9781", details.getStringExtra("product_details_ean"));
        assertEquals(1, details.getIntExtra("product_details_type", 0));
        assertEquals(Uri.parse(id), details.getParcelableExtra("product_details_extra_contenturi"));
        touchItem(library, R.id.grid_view, 0, true);
        choose(R.string.view_details);
        assertEquals("9781", started().getStringExtra("product_details_ean"));
        touchItem(library, R.id.grid_view, 0, true);
        // For a sample, Full Version opens details for productEAN instead of the sample's own ean.
        choose(R.string.full_version_available);
        assertEquals("9789", started().getStringExtra("product_details_ean"));
        touchItem(library, R.id.grid_view, 0, true);
        choose(R.string.recommend_me);
        Intent share = started();
        assertEquals("com.encore.intent.action.share", share.getAction());
        // share_mode is 0 for Recommend and 1 for Lend.
        assertEquals(0, share.getIntExtra("share_mode", -1));
        touchItem(library, R.id.grid_view, 0, true);
        choose(R.string.lend_me);
        assertEquals(1, started().getIntExtra("share_mode", -1));

        drop(R.id.media_type_my_stuff, R.id.media_type_lend_me);
        // Tapping a lendable book in the Lend Me gallery goes straight to lending, with share_mode
        // 1.
        tap(R.id.gallery_group, 0, 1);
        share = started();
        assertEquals(1, share.getIntExtra("share_mode", -1));
        assertEquals("9781", share.getStringExtra("product_details_ean"));
        view(R.id.banner_lend_me).performClick();
        assertEquals("com.encore.intent.action.community.lendme", started().getAction());

        tab(R.id.media_type_apps);
        view(R.id.banner_apps).performClick();
        assertEquals(4, started().getIntExtra("user_product_type", 0));
        view(R.id.library_logo).performClick();
        // Without volume up held, the logo starts nothing; with it held, the logo starts the jump
        // activity.
        assertNull(started());
        library.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        view(R.id.library_logo).performClick();
        assertEquals("com.bn.nook.applauncher.jump.JumpActivity", started().getComponent().getClassName());
    }

    // --- the rules the jobs rest on ---

    @Test
    public void theMediaTypeExtraPicksATabOrTheMemoryCardAndAnyOtherStartOpensBooks() throws Exception {
        // The media type value matches regardless of case.
        start("media.type", "MAGAZINES");
        assertTrue(view(R.id.media_type_magazines).isSelected());
        controller.pause().stop().destroy();

        // The memory card is selected only when external storage reports as mounted.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        start("media.type", "media.type.memory_card");
        assertTrue(view(R.id.storage_external).isSelected());
        assertEquals("Memory Card (0)", label(R.id.media_group_title));
        controller.pause().stop().destroy();

        // An unknown value falls back to the Books tab.
        start("media.type", "nothing");
        assertTrue(view(R.id.media_type_books).isSelected());
    }

    @Test
    public void aTapShowsDetailsOfUnsupportedContentAnErrorWithoutEanAndOffersABorrowedBook() throws Exception {
        item("Unreadable", 1, "downloadRestrictionCause", 7, "ean", "9787");
        ContentValues noEan = new ContentValues();
        noEan.putNull("ean");
        // The ean is cleared after the insert. Its date makes this item first in the grid, and
        // tapping it shows an error toast in place of details.
        app.getContentResolver().update(Uri.parse(item("No ean", 1, "date_last_accessed", 10)), noEan, null, null);
        item("Offered", 1, "lending_state", Product.LENDING_STATE_PENDINGBORROW, "ean", "9788");
        start();

        touchItem(library, R.id.grid_view, 0, false);
        assertEquals(library.getString(R.string.error_item_details), ShadowToast.getTextOfLatestToast());
        assertNull(started());
        drop(R.id.media_type_my_stuff, R.id.media_type_unsupported);
        touchItem(library, R.id.grid_view, 0, false);
        // Tapping unsupported content opens its details, not a reader.
        assertEquals("9787", started().getStringExtra("product_details_ean"));
        drop(R.id.media_type_my_stuff, R.id.media_type_lend_me);
        tap(R.id.gallery_group, 0, 1);
        Intent offer = started();
        // A book with a pending borrow offer opens the lend receiver with its ean.
        assertEquals("com.encore.intent.action.lend.receiver", offer.getAction());
        assertEquals("9788", offer.getStringExtra("product_details_ean"));
    }

    /** Starts the main screen with the locker item in the cloud, and waits for the start's sync to show it. */
    private void startSynced(CloudStore.LockerItem item) throws Exception {
        // Puts the product and its locker item into the running cloud store for user 1. The
        // product's ean matches the locker item's, and it is marked lendable.
        CloudStore.running().setUser(1);
        CloudStore.running().putProduct(ProductV2.newBuilder().setEan(item.ean).addTitles("Synced").setIsLendable(true).build());
        CloudStore.running().putLockerItem(item);
        start();
        // Waits up to 20 more settle() rounds until the start's sync has put the item under Books.
        for (int i = 0; i < 20 && !"Books (1)".equals(label(R.id.media_group_title)); i++) {
            settle();
        }
    }

    @Test
    public void aLendableBookFromTheSyncIsOneYouCanLend() throws Exception {
        startSynced(new CloudStore.LockerItem("9780000000071", 1, DisplaytStatus.ACTIVE, null, 0, null, LendStatus.NONE, null));
        drop(R.id.media_type_my_stuff, R.id.media_type_lend_me);
        // The product's lendable flag, delivered through the sync, places the book under Books You
        // Can Lend.
        assertTrue(groups().contains("Books You Can Lend (1)"));
    }

    @Test
    public void aSampleFromTheSyncOffersItsFullVersion() throws Exception {
        startSynced(new CloudStore.LockerItem("9780000000072", 1, DisplaytStatus.ACTIVE, null, 0, null, null, "9780000000079"));
        touchItem(library, R.id.grid_view, 0, true);
        choose(R.string.full_version_available);
        // The locker item's last argument comes back as the full version's ean.
        assertEquals("9780000000079", started().getStringExtra("product_details_ean"));
    }

    /**
     * Returns a sorted copy so that tests can compare titles without depending on their order.
     */
    private static List<String> sorted(List<String> titles) {
        List<String> sorted = new ArrayList<>(titles);
        Collections.sort(sorted);
        return sorted;
    }
}
