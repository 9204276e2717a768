package com.bn.nook.library;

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
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bn.nook.drawable.ThumbDrawable;
import com.bn.nook.library.model.LibraryDaoTest;
import com.bn.nook.library.widget.FileStructureView;
import com.bn.nook.model.product.Product;
import com.bn.nook.widget.ProductView;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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
 * The library's main screen as the launcher starts it: items put into the docs provider and files into the
 * storage root, then taps, long presses, drop-downs and typing on its views.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private static final Uri PRODUCTS = MediaStore$Docs.Products.INTERNAL_CONTENT_URI;
    private static final Uri DOCS = MediaStore$Docs.Media.INTERNAL_CONTENT_URI;

    @Rule public TemporaryFolder storage = new TemporaryFolder();
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<LibraryMainActivity> controller;
    private LibraryMainActivity library;

    @Before
    public void storageRoot() {
        System.setProperty("device.internal.storage", storage.getRoot().getPath());
    }

    @After
    public void noStorageRoot() {
        System.clearProperty("device.internal.storage");
    }

    // --- the fixture: items, files, the start and the user's touches ---

    /** A locker item: title, product type, then more column/value pairs. */
    private String item(String title, int productType, Object... more) {
        List<Object> values = new ArrayList<>(Arrays.asList("title", title, "product_type", productType,
                "locker_status", Product.LOCKER_STATUS_ACTIVE, "isDownloadable", 1, "ean", "978" + title.hashCode()));
        values.addAll(Arrays.asList(more));
        return LibraryDaoTest.insert(app, PRODUCTS, values.toArray());
    }

    private File file(String name) throws Exception {
        File file = new File(storage.getRoot(), name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (name.endsWith(".png")) {
                Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
        return file;
    }

    /** Starts the launcher's activity with the given extra (name, value), as the app joins it. */
    private void start(String... extra) throws Exception {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        if (extra.length > 0) {
            launcher.putExtra(extra[0], extra[1]);
        }
        assertEquals(LibraryMainActivity.class.getName(), launcher.getComponent().getClassName());
        controller = Robolectric.buildActivity(LibraryMainActivity.class, launcher).setup();
        library = controller.get();
        settle();
    }

    /** Lets the background queries, cover loads and tasks finish and their results reach the views. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private View view(int id) {
        return library.findViewById(id);
    }

    private String text(int id) {
        return text(library.getWindow().getDecorView(), id);
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks a drop-down's toggle, then its option. */
    private void choose(int toggleId, int optionId) throws Exception {
        view(toggleId).performClick();
        PopupWindow popup = shadowOf(app).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        View option = popup.getContentView().findViewById(optionId);
        assertEquals(View.VISIBLE, option.getVisibility());
        option.performClick();
        settle();
    }

    private static void touch(View list, View child, int action, long downTime) {
        list.dispatchTouchEvent(MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action,
                child.getLeft() + child.getWidth() / 2f, child.getTop() + child.getHeight() / 2f, 0));
    }

    /** Taps the list's child the given number of times (one: open, two: details). */
    private void tap(int listId, int child, int taps) throws Exception {
        ViewGroup list = (ViewGroup) view(listId);
        for (int i = 0; i < taps; i++) {
            long down = SystemClock.uptimeMillis();
            touch(list, list.getChildAt(child), MotionEvent.ACTION_DOWN, down);
            touch(list, list.getChildAt(child), MotionEvent.ACTION_UP, down);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS);
        settle();
    }

    /** Long-presses the grid's child, then picks the menu entry with the given label. */
    private void menu(int child, String label) throws Exception {
        pick(longPress(child), label);
    }

    /** Long-presses the grid's child and returns the menu it opens. */
    private ListView longPress(int child) throws Exception {
        ViewGroup grid = (ViewGroup) view(R.id.grid_view);
        long down = SystemClock.uptimeMillis();
        touch(grid, grid.getChildAt(child), MotionEvent.ACTION_DOWN, down);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        settle();
        touch(grid, grid.getChildAt(child), MotionEvent.ACTION_UP, down);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
    }

    private static void pick(ListView menu, String label) throws Exception {
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((TextView) menu.getAdapter().getView(i, null, menu)).getText().toString().equals(label)) {
                menu.performItemClick(menu, i, menu.getAdapter().getItemId(i));
                settle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + label);
    }

    /** The titles an item list shows, in order, read from the rows of its adapter. */
    private List<String> titles(int listId) {
        AdapterView<?> list = (AdapterView<?>) view(listId);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Cursor row = (Cursor) list.getAdapter().getItem(i);
            titles.add(row.getString(row.getColumnIndexOrThrow("title")));
        }
        return titles;
    }

    /** The group headers the shelves view shows, in order. */
    private List<String> groups() {
        ViewGroup list = (ViewGroup) view(R.id.gallery_view_list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), R.id.media_group_title));
        }
        return titles;
    }

    private Intent started() {
        return shadowOf(library).getNextStartedActivity();
    }

    // --- one test a job ---

    @Test
    public void startShowsTheLibraryWithItsCoversAndTheFirstRunTipOnce() throws Exception {
        item("Alpha", 1, "thumb_image", file(".covers/alpha.png").getPath());
        start();

        assertTrue(view(R.id.media_type_books).isSelected());
        assertEquals("Books (1)", text(R.id.media_group_title));
        assertEquals("Most Recent", text(R.id.sort_dropdown));
        assertTrue(view(R.id.views_dropdown).isShown());
        assertTrue(view(R.id.search_field).isShown());
        assertFalse(view(R.id.storage_bar).isShown());
        assertFalse(view(R.id.media_banner_bar).isShown());
        ProductView cover = (ProductView) ((ViewGroup) view(R.id.grid_view)).getChildAt(0);
        assertFalse(((ThumbDrawable) cover.getDrawable()).isGeneric());
        view(R.id.media_type_my_stuff).performClick();
        assertEquals(View.GONE, shadowOf(app).getLatestPopupWindow().getContentView()
                .findViewById(R.id.media_type_unsupported).getVisibility());
        shadowOf(app).getLatestPopupWindow().dismiss();

        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        PopupWindow tip = shadowOf(app).getLatestPopupWindow();
        assertTrue(tip.isShowing());
        assertEquals(library.getString(R.string.first_time_user_msg), text(tip.getContentView(), R.id.bubble));
        controller.pause().stop().destroy();

        // the next start shows no tip
        start();
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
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
        item("Old", 1, "locker_status", Product.LOCKER_STATUS_ARCHIVED);
        item("Not here", 1, "downloadRestrictionCause", 7);
        item("Lend it", 1, "lendable", 1, "lending_state", Product.LENDING_STATE_NONE);
        item("Borrowed", 1, "lending_state", Product.LENDING_STATE_BORROWED);
        LibraryDaoTest.insert(app, DOCS, "title", "Notes", "product_type", 1, "_data", file("notes.pdf").getPath());
        file("folder/inner.epub");
        start("media.type", "all");

        assertEquals(Arrays.asList("App", "Book", "Borrowed", "Kids Book", "Lend it", "Notes", "Times Feb"), sorted(titles(R.id.grid_view)));
        view(R.id.media_type_books).performClick();
        settle();
        assertEquals(Arrays.asList("Book", "Borrowed", "Kids Book", "Lend it", "Notes"), sorted(titles(R.id.grid_view)));
        view(R.id.media_type_newspapers).performClick();
        settle();
        assertEquals("Times Feb (2 issues)", text(view(R.id.desc_list_view), R.id.title));
        view(R.id.media_type_kids).performClick();
        settle();
        assertEquals(Arrays.asList("Kids Book"), titles(R.id.grid_view));
        view(R.id.media_type_apps).performClick();
        settle();
        assertEquals(Arrays.asList("App"), titles(R.id.grid_view));
        choose(R.id.media_type_my_stuff, R.id.media_type_archived);
        assertEquals(Arrays.asList("Old"), titles(R.id.grid_view));
        choose(R.id.media_type_my_stuff, R.id.media_type_unsupported);
        assertEquals(Arrays.asList("Not here"), titles(R.id.grid_view));
        choose(R.id.media_type_my_stuff, R.id.media_type_my_shelves);
        assertEquals(Arrays.asList("Favorites (0)"), groups());
        choose(R.id.media_type_my_stuff, R.id.media_type_lend_me);
        assertEquals(Arrays.asList("Books You Borrowed (1)", "Books You Can Lend (1)"), groups());
        choose(R.id.media_type_my_stuff, R.id.media_type_docs);
        assertEquals("Internal Storage (2)", text(R.id.media_group_title));

        view(R.id.media_type_magazines).performClick();
        settle();
        assertEquals(library.getString(R.string.empty_magazines_msg), text(view(R.id.grid_view_layout), R.id.empty_msg));
        view(R.id.shop_now_btn).performClick();
        Intent shop = started();
        assertEquals("com.bn.nook.shop.action.prompt.browse", shop.getAction());
        assertEquals(2, shop.getIntExtra("user_product_type", 0));
    }

    @Test
    public void viewTypesShowTheItemsAndTheShelvesGroupThemByTheSort() throws Exception {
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

        choose(R.id.views_dropdown, R.id.view_type_list);
        assertEquals(Arrays.asList("Arrival", "The Hobbit", "Dune"), titles(R.id.simple_list_view));
        choose(R.id.views_dropdown, R.id.view_type_shelves);
        assertEquals(Arrays.asList("New (1)", "Today (1)", "Yesterday (1)"), groups());
        choose(R.id.sort_dropdown, R.id.sort_by_title);
        assertEquals(Arrays.asList("A\u2013C (1)", "D\u2013F (1)", "T\u2013V (1)"), groups());
        choose(R.id.sort_dropdown, R.id.sort_by_author);
        assertEquals(Arrays.asList("Herbert (1)", "Tolkien (1)", "Unknown (1)"), groups());
        view(R.id.media_type_apps).performClick();
        settle();
        choose(R.id.views_dropdown, R.id.view_type_shelves);
        choose(R.id.sort_dropdown, R.id.sort_by_category);
        assertEquals(Arrays.asList("Games (2)", "Reading (1)"), groups());

        choose(R.id.media_type_my_stuff, R.id.media_type_docs);
        AdapterView<?> fileGrid = (AdapterView<?>) view(R.id.file_grid);
        assertEquals(Arrays.asList("folder", "notes.pdf"), Arrays.asList(((File) fileGrid.getAdapter().getItem(0)).getName(),
                ((File) fileGrid.getAdapter().getItem(1)).getName()));
        choose(R.id.views_dropdown, R.id.view_type_file_structure);
        FileStructureView tree = (FileStructureView) view(R.id.file_structure);
        assertTrue(tree.isShown());
        assertEquals(new File(storage.getRoot(), "notes.pdf").getPath(), tree.indexToFilePath(2));
    }

    /** The labels of the sort drop-down's shown options. */
    private List<String> sortOptions() {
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
        Thread.sleep(5); // the provider dates a shelf by this machine's clock
        LibraryApplication.getDao().insertShelf(app, "zebra");
        start();

        assertEquals(Arrays.asList("Most Recent", "Title", "Author"), sortOptions());
        assertEquals(Arrays.asList("Beta", "Gamma", "alpha"), titles(R.id.grid_view));
        choose(R.id.sort_dropdown, R.id.sort_by_title);
        assertEquals(Arrays.asList("alpha", "Beta", "Gamma"), titles(R.id.grid_view));
        choose(R.id.sort_dropdown, R.id.sort_by_author);
        assertEquals(Arrays.asList("Beta", "Gamma", "alpha"), titles(R.id.grid_view));

        view(R.id.media_type_apps).performClick();
        settle();
        assertEquals(Arrays.asList("Most Recent", "App Name", "Category"), sortOptions());
        choose(R.id.sort_dropdown, R.id.sort_by_category);
        assertEquals(Arrays.asList("Quiz", "Atlas"), titles(R.id.grid_view));

        choose(R.id.media_type_my_stuff, R.id.media_type_my_shelves);
        assertEquals(Arrays.asList("Most Recent", "Shelf Name"), sortOptions());
        assertEquals(Arrays.asList("Apple (0)", "zebra (0)"), groups());
        choose(R.id.sort_dropdown, R.id.sort_by_most_recent);
        assertEquals(Arrays.asList("zebra (0)", "Apple (0)"), groups());

        choose(R.id.media_type_my_stuff, R.id.media_type_docs);
        assertFalse(view(R.id.sort_dropdown).isShown());
    }

    @Test
    public void searchListsTheMatchesUnderItsTitleAndTheClearAreaEmptiesIt() throws Exception {
        item("The Hobbit", 1, "authors", "J. R. R. Tolkien");
        item("Silmarillion", 1, "authors", "Tolkien");
        item("Dune", 1, "authors", "Herbert");
        start("user_query", "tolkien");

        assertEquals("Search Results (2)", text(R.id.media_group_title));
        assertEquals(Arrays.asList("Silmarillion", "The Hobbit"), titles(R.id.simple_list_view));
        TextView field = (TextView) view(R.id.search_field);
        field.setText("dun");
        settle();
        assertEquals(Arrays.asList("Dune"), titles(R.id.simple_list_view));

        long down = SystemClock.uptimeMillis();
        field.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, field.getWidth() - 10, 5, 0));
        settle();
        assertEquals("", field.getText().toString());
        assertEquals(Arrays.asList("Dune", "Silmarillion", "The Hobbit"), titles(R.id.simple_list_view));
        // a tab leaves the search and empties the field
        field.setText("dune");
        view(R.id.media_type_books).performClick();
        settle();
        assertEquals("", field.getText().toString());
        assertEquals("Books (3)", text(R.id.media_group_title));
    }

    @Test
    public void openStartsTheReaderOrTheAppAndAMissingFileShowsItsToast() throws Exception {
        File epub = file("alpha.epub");
        item("Alpha", 1, "_data", epub.getPath(), "date_last_accessed", 100, "ean", "9781");
        item("Beta", 1, "_data", file("beta.epub").getPath(), "date_last_accessed", 200);
        File pdf = file("notes.pdf");
        LibraryDaoTest.insert(app, DOCS, "title", "Notes", "product_type", 1, "_data", pdf.getPath());
        item("App", 4, "packageName", "com.example.app", "_data", file("app.apk").getPath());
        ComponentName appMain = new ComponentName("com.example.app", "com.example.app.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(appMain);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(appMain, launcher);
        start();
        assertEquals(Arrays.asList("Beta", "Alpha", "Notes"), titles(R.id.grid_view));

        tap(R.id.grid_view, 1, 1);
        Intent reader = started();
        assertEquals(Intent.ACTION_VIEW, reader.getAction());
        assertEquals(Uri.fromFile(epub), reader.getData());
        assertEquals("application/epub", reader.getType());
        Intent reading = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertEquals("com.bn.nook.launch.READING", reading.getAction());
        assertEquals("9781", reading.getStringExtra("com.bn.nook.launch.READING.ean"));
        // back from the reader, the book comes first under most recent
        controller.pause().stop().restart().start().resume();
        settle();
        assertEquals(Arrays.asList("Alpha", "Beta", "Notes"), titles(R.id.grid_view));

        tap(R.id.grid_view, 2, 1);
        reader = started();
        assertEquals(Uri.fromFile(pdf), reader.getData());
        assertEquals("application/pdf", reader.getType());

        ListView menu = longPress(1);
        new File(storage.getRoot(), "beta.epub").delete();
        pick(menu, "Read");
        assertEquals("File not downloaded", ShadowToast.getTextOfLatestToast());
        assertNull(started());

        view(R.id.media_type_apps).performClick();
        settle();
        tap(R.id.grid_view, 0, 1);
        assertEquals(appMain, started().getComponent());
    }

    @Test
    public void detailsFullVersionRecommendLendAndTheBannersStartWhatTheyName() throws Exception {
        String id = item("Sample", 1, "ean", "9781", "productEAN", "9789", "isSample", 1, "_data",
                file("sample.epub").getPath(), "lendable", 1, "lending_state", Product.LENDING_STATE_NONE);
        start();

        tap(R.id.grid_view, 0, 2);
        Intent details = started();
        assertEquals("com.bn.nook.shop.action.show.details", details.getAction());
        assertEquals("9781", details.getStringExtra("product_details_ean"));
        assertEquals(1, details.getIntExtra("product_details_type", 0));
        assertEquals(Uri.parse(id), details.getParcelableExtra("product_details_extra_contenturi"));
        menu(0, "View Details");
        assertEquals("9781", started().getStringExtra("product_details_ean"));
        menu(0, "Get the Full Version");
        assertEquals("9789", started().getStringExtra("product_details_ean"));
        menu(0, "Recommend");
        Intent share = started();
        assertEquals("com.encore.intent.action.share", share.getAction());
        assertEquals(0, share.getIntExtra("share_mode", -1));
        menu(0, "Lend");
        assertEquals(1, started().getIntExtra("share_mode", -1));

        choose(R.id.media_type_my_stuff, R.id.media_type_lend_me);
        tap(R.id.gallery_group, 0, 1);
        share = started();
        assertEquals(1, share.getIntExtra("share_mode", -1));
        assertEquals("9781", share.getStringExtra("product_details_ean"));
        view(R.id.banner_lend_me).performClick();
        assertEquals("com.encore.intent.action.community.lendme", started().getAction());

        view(R.id.media_type_apps).performClick();
        settle();
        view(R.id.banner_apps).performClick();
        assertEquals(4, started().getIntExtra("user_product_type", 0));
        view(R.id.library_logo).performClick();
        assertNull(started());
        library.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        view(R.id.library_logo).performClick();
        assertEquals("com.bn.nook.applauncher.jump.JumpActivity", started().getComponent().getClassName());
    }

    // --- the rules the jobs rest on ---

    @Test
    public void theMediaTypeExtraPicksATabOrTheMemoryCardAndAnyOtherStartOpensBooks() throws Exception {
        start("media.type", "MAGAZINES");
        assertTrue(view(R.id.media_type_magazines).isSelected());
        controller.pause().stop().destroy();

        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        start("media.type", "media.type.memory_card");
        assertTrue(view(R.id.storage_external).isSelected());
        assertEquals("Memory Card (0)", text(R.id.media_group_title));
        controller.pause().stop().destroy();

        start("media.type", "nothing");
        assertTrue(view(R.id.media_type_books).isSelected());
    }

    @Test
    public void aTapShowsDetailsOfUnsupportedContentAnErrorWithoutEanAndOffersABorrowedBook() throws Exception {
        item("Unreadable", 1, "downloadRestrictionCause", 7, "ean", "9787");
        ContentValues noEan = new ContentValues();
        noEan.putNull("ean");
        app.getContentResolver().update(Uri.parse(item("No ean", 1, "date_last_accessed", 10)), noEan, null, null);
        item("Offered", 1, "lending_state", Product.LENDING_STATE_PENDINGBORROW, "ean", "9788");
        start();

        tap(R.id.grid_view, 0, 1);
        assertEquals(library.getString(R.string.error_item_details), ShadowToast.getTextOfLatestToast());
        assertNull(started());
        choose(R.id.media_type_my_stuff, R.id.media_type_unsupported);
        tap(R.id.grid_view, 0, 1);
        assertEquals("9787", started().getStringExtra("product_details_ean"));
        choose(R.id.media_type_my_stuff, R.id.media_type_lend_me);
        tap(R.id.gallery_group, 0, 1);
        Intent offer = started();
        assertEquals("com.encore.intent.action.lend.receiver", offer.getAction());
        assertEquals("9788", offer.getStringExtra("product_details_ean"));
    }

    private static List<String> sorted(List<String> titles) {
        List<String> sorted = new ArrayList<>(titles);
        Collections.sort(sorted);
        return sorted;
    }
}
