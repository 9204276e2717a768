/*
 * Checks that the library's screens and widgets inflate their layouts and show the expected
 * strings, by finding views through the ids they use and comparing their text or type. Most tests
 * seed the content provider with insertProduct, start an activity through Robolectric, and call
 * settle() so background queries deliver before any assertion. startLibrary combines these steps
 * to open the main screen on the books tab with one book, Alpha. Popups and dialogs are fetched as
 * the latest one shown, so each lookup must follow the click that opened it. The widget test
 * builds each widget directly on a bare Activity, including a FileListAdapter over a fresh folder
 * and a ProductView whose cover loads from a generated PNG.
 */
package com.bn.nook.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.provider.MediaStore$Docs;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.library.widget.FileListAdapter;
import com.bn.nook.model.product.Products;
import com.bn.nook.views.TipBubble;
import com.bn.nook.widget.ContextualCheckBoxMenuDialog;
import com.bn.nook.widget.LearnMorePopup;
import com.bn.nook.widget.ProductLikeLayout;
import com.bn.nook.widget.ProductView;
import com.bn.nook.widget.StringResourceArrayAdapter;
import com.bn.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/** Each layout inflates through the class that uses it, and the views it looks up show the strings of R.java's ids. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    /**
     * Inserts one row under the internal products URI. The ean is "97800000000" plus the title's
     * length, so "Alpha" gets "978000000005" and titles of equal length share an ean; _data
     * becomes "/sdcard/" + title + ".epub". The extra column is written only when column is
     * non-null, as with packageName or locker_status in the apps test.
     */
    private static void insertProduct(String title, int productType, String column, String value) {
        ContentValues row = new ContentValues();
        row.put("title", title);
        row.put("authors", "Ann Author");
        row.put("product_type", productType);
        row.put("ean", "97800000000" + title.length());
        row.put("_data", "/sdcard/" + title + ".epub");
        if (column != null) {
            row.put(column, value);
        }
        RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore$Docs.Products.INTERNAL_CONTENT_URI, row);
    }

    /** Lets the screens' background queries finish and their results reach the views. */
    private static void settle() throws InterruptedException {
        // Thirty rounds of a 30 ms sleep give background threads about 900 ms of real time.
        // idleMainLooper after each sleep runs whatever they posted to the main thread; sleeping
        // without idling would leave results queued.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(30);
            ShadowLooper.idleMainLooper();
        }
    }

    private static String text(View root, int id) {
        // Assumes the view with that id exists under root and is a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static String row(ListAdapter adapter, int position, ViewGroup parent) {
        // Asks the adapter for a fresh row (no convertView) and expects the row itself to be a
        // TextView.
        return ((TextView) adapter.getView(position, null, parent)).getText().toString();
    }

    private static PopupWindow latestPopup() {
        // Returns the most recent popup the application has shown, so it must be called after the
        // click that opens the wanted popup.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static LibraryMainActivity startLibrary() throws InterruptedException {
        // Alpha is product_type 1, which appears on the books tab; it is inserted before the
        // activity starts so the first query finds it.
        insertProduct("Alpha", 1, null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LibraryMainActivity.class)
                .putExtra("media.type", "books");
        // setup() carries the activity through its lifecycle to visible; settle() then waits for
        // the first load.
        LibraryMainActivity library = Robolectric.buildActivity(LibraryMainActivity.class, intent).setup().get();
        settle();
        return library;
    }

    @Test
    public void mainScreenShowsABookInEachViewTypeAndAnEmptyTabItsMessage() throws Exception {
        LibraryMainActivity library = startLibrary();
        ViewGroup grid = (ViewGroup) library.findViewById(R.id.grid_view);
        // In the default grid, the first child's cover_img is a ProductView.
        assertTrue(grid.getChildAt(0).findViewById(R.id.cover_img) instanceof ProductView);

        // Each view type is picked from the views dropdown popup and followed by settle(), so the
        // new list is filled before its first child is read.
        library.findViewById(R.id.views_dropdown).performClick();
        latestPopup().getContentView().findViewById(R.id.view_type_detailed_list).performClick();
        settle();
        View detailed = ((ViewGroup) library.findViewById(R.id.desc_list_view)).getChildAt(0);
        assertEquals("Alpha", text(detailed, R.id.title));
        assertEquals("Ann Author", text(detailed, R.id.author));

        library.findViewById(R.id.views_dropdown).performClick();
        latestPopup().getContentView().findViewById(R.id.view_type_list).performClick();
        settle();
        assertEquals("Alpha", text(((ViewGroup) library.findViewById(R.id.simple_list_view)).getChildAt(0), R.id.title));

        library.findViewById(R.id.views_dropdown).performClick();
        latestPopup().getContentView().findViewById(R.id.view_type_shelves).performClick();
        settle();
        // The shelves view nests a gallery_group in each row, whose children are ProductViews.
        View group = ((ViewGroup) library.findViewById(R.id.gallery_view_list)).getChildAt(0);
        assertTrue(((ViewGroup) group.findViewById(R.id.gallery_group)).getChildAt(0) instanceof ProductView);

        // Only a book was inserted, so the Magazines tab shows its empty title and the shop
        // button.
        library.findViewById(R.id.media_type_magazines).performClick();
        settle();
        assertEquals("No magazines yet", text(library.findViewById(R.id.grid_view_layout), R.id.empty_title));
        assertTrue(library.findViewById(R.id.shop_now_btn).isShown());
    }

    @Test
    public void tipBubbleItemMenuAndShelfDialogsShowTheirTexts() throws Exception {
        LibraryMainActivity library = startLibrary();
        // Advancing the main looper by 2 seconds of virtual time lets the first-time tip bubble
        // appear before the latest popup is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(library.getString(R.string.first_time_user_msg), text(latestPopup().getContentView(), R.id.bubble));

        // a long press on the cover opens the item's menu
        ViewGroup grid = (ViewGroup) library.findViewById(R.id.grid_view);
        View cover = grid.getChildAt(0);
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is sent, at the cover's centre; advancing the looper 1 second passes
        // the long-press timeout with no ACTION_UP, so the press counts as long and opens the item
        // menu.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                cover.getLeft() + cover.getWidth() / 2f, cover.getTop() + cover.getHeight() / 2f, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        settle();
        ListView menu = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.list);
        // The index of "Add to Shelf" is found by its text rather than fixed, so it holds whatever
        // other items the menu lists; if the text repeats, the last match wins.
        int addToShelf = -1;
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (row(menu.getAdapter(), i, menu).equals("Add to Shelf")) {
                addToShelf = i;
            }
        }
        menu.performItemClick(menu, addToShelf, menu.getAdapter().getItemId(addToShelf));
        settle();

        Dialog select = ShadowDialog.getLatestDialog();
        ListView shelves = (ListView) select.findViewById(R.id.shelf_name_list);
        // The last adapter row is the footer for a new shelf; clicking it makes the create dialog
        // the latest one, whose input shows a hint rather than text.
        View footer = shelves.getAdapter().getView(shelves.getAdapter().getCount() - 1, null, shelves);
        assertEquals("Add to a New Shelf", ((TextView) footer).getText().toString());
        assertEquals("Cancel", text(select.getWindow().getDecorView(), R.id.select_shelf_cancel_btn));
        footer.performClick();
        Dialog create = ShadowDialog.getLatestDialog();
        assertEquals("Create a New Shelf", text(create.getWindow().getDecorView(), R.id.title));
        assertEquals("Shelf name", ((TextView) create.findViewById(R.id.shelf_name_input)).getHint().toString());
    }

    @Test
    public void myShelvesOptionsOpenTheShelfEditor() throws Exception {
        LibraryMainActivity library = startLibrary();
        // My Shelves is reached through the my_stuff popup.
        library.findViewById(R.id.media_type_my_stuff).performClick();
        latestPopup().getContentView().findViewById(R.id.media_type_my_shelves).performClick();
        settle();
        View shelf = ((ViewGroup) library.findViewById(R.id.gallery_view_list)).getChildAt(0);
        // The first shelf is Favorites with 0 items; Alpha is not on it, as the unchecked row in
        // the editor confirms.
        assertEquals("Favorites (0)", text(shelf, R.id.media_group_title));
        assertEquals("See All", text(shelf, R.id.shelf_see_all));
        assertTrue(library.findViewById(R.id.create_shelf_btn).isShown());

        shelf.findViewById(R.id.shelf_edit).performClick();
        // Robolectric records the started intent without launching it, so the editor is built from
        // that intent here.
        Intent edit = shadowOf(library).getNextStartedActivity();
        LibraryShelfActivity editor = Robolectric.buildActivity(LibraryShelfActivity.class, edit).setup().get();
        settle();
        assertEquals("Favorites", text(editor.findViewById(R.id.manage_shelf_header), R.id.shelf_name));
        // The editor's first shelvable item is Alpha, shown unchecked.
        CheckedTextView item = (CheckedTextView) ((ViewGroup) editor.findViewById(R.id.shelvable_item_list)).getChildAt(0);
        assertEquals("Alpha", item.getText().toString());
        assertFalse(item.isChecked());
        // The rename dialog's input is filled with the current shelf name.
        editor.findViewById(R.id.manage_shelf_rename_btn).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        assertEquals("Rename Shelf", text(rename.getWindow().getDecorView(), R.id.title));
        assertEquals("Favorites", text(rename.getWindow().getDecorView(), R.id.shelf_name_input));
    }

    @Test
    public void appsScreensShowTheirAppsOrTheirEmptyMessage() throws Exception {
        // Both rows are product_type 4: one carries a packageName and the other is marked ARCHIVED
        // in locker_status, feeding the main apps screen and the archived popup.
        insertProduct("App", 4, "packageName", "com.example.app");
        insertProduct("Old app", 4, "locker_status", "ARCHIVED");
        Activity apps = Robolectric.buildActivity(LibraryAppsActivity.class).setup().get();
        settle();
        assertEquals("Apps", text(apps.findViewById(R.id.apps_header), R.id.apps_logo));
        assertTrue(((ViewGroup) apps.findViewById(R.id.grid_view)).getChildAt(0) instanceof ProductView);

        // The popup activity picks its list from boolean extras: apps_show_archived gives the
        // Archived header, and apps_show_updates here ends in the empty view's up-to-date message.
        Intent archived = new Intent().putExtra("apps_show_archived", true);
        Activity archive = Robolectric.buildActivity(LibraryAppsPopupActivity.class, archived).setup().get();
        settle();
        assertEquals("Archived", text(archive.findViewById(R.id.apps_header), R.id.apps_logo));
        assertTrue(((ViewGroup) archive.findViewById(R.id.grid_view)).getChildAt(0) instanceof ProductView);

        Intent updates = new Intent().putExtra("apps_show_updates", true);
        Activity updateList = Robolectric.buildActivity(LibraryAppsPopupActivity.class, updates).setup().get();
        settle();
        assertEquals("All your apps are up to date.", text(updateList.findViewById(R.id.apps_empty_view), R.id.apps_empty_msg));
    }

    @Test
    public void widgetsShowTheirStrings() throws Exception {
        // A bare Activity hosts each widget, so its layout inflates without any library screen.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        TipBubble bubble = new TipBubble(activity);
        bubble.showTipBubbleWithText(R.string.one_time_user_msg_apps_in_library, 200, 300, 300, 0, 2, null, true);
        assertEquals("Your apps are now in the library.", text(bubble, R.id.tip_bubble));

        // The dialog lists one row per string resource, in the order given, so row 1 is Delete;
        // its done button reads OK.
        ContextualCheckBoxMenuDialog checks = new ContextualCheckBoxMenuDialog(activity,
                Arrays.asList(R.string.open, R.string.delete), null);
        checks.show();
        ListView list = (ListView) checks.findViewById(R.id.list);
        assertEquals("Delete", row(list.getAdapter(), 1, list));
        assertEquals("OK", text(checks.getWindow().getDecorView(), R.id.done));

        LearnMorePopup learnMore = new LearnMorePopup(activity, 300, true);
        learnMore.setTitleText(R.string.lend_me_title);
        assertEquals("Lend Me", text(learnMore.getContentView(), R.id.learn_more_title));

        // Each inner array starts with a string resource whose text becomes the row; here
        // sort_by_author shows "Author".
        StringResourceArrayAdapter sorts = new StringResourceArrayAdapter(activity,
                new int[][] {{R.string.sort_by_author, 1}});
        assertEquals("Author", row(sorts, 0, new ListView(activity)));

        assertEquals("Like", text(new ProductLikeLayout(activity, null), R.id.like_button));

        // The nanoTime suffix gives a folder name unused by earlier runs, so the listing holds
        // only notes.pdf.
        File folder = new File(Environment.getInternalStorageDirectory(), "docs-" + System.nanoTime());
        folder.mkdirs();
        new File(folder, "notes.pdf").createNewFile();
        FileListAdapter files = new FileListAdapter(activity);
        // changeData prepares the listing and applyChangedData publishes it, so getView is called
        // only after both. notes.pdf lands at position 1, because another entry comes first, as in
        // MyFilesTest's subfolder grid.
        files.changeData(LibraryConstants.StorageType.INTERNAL, folder,
                LibraryConstants.ViewType.FILE_GRID, LibraryConstants.UpdateType.MEDIA);
        files.applyChangedData();
        View file = files.getView(1, null, new ListView(activity));
        assertEquals("notes.pdf", text(file, R.id.file_name));
        ImageView icon = (ImageView) file.findViewById(R.id.file_icon);
        // The icon is chosen from the .pdf extension and checked through the drawable's resource
        // id.
        assertEquals(R.drawable.l_doc_pdf, shadowOf(icon.getDrawable()).getCreatedFromResId());

        // a cover that loaded takes the magnifier, which opens the large cover
        File coverFile = new File(folder, "cover.png");
        try (FileOutputStream out = new FileOutputStream(coverFile)) {
            // A real 60x90 PNG gives the loader a decodable image for both the thumbnail and cover
            // paths.
            Bitmap.createBitmap(60, 90, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The one-row cursor is moved to its first row before Products.newLockerProductFromCursor
        // reads it.
        MatrixCursor product = new MatrixCursor(new String[] {"ean", "product_type", "thumb_image", "cover_image"});
        product.addRow(new Object[] {"9780000000001", 1, coverFile.getPath(), coverFile.getPath()});
        product.moveToFirst();
        ProductView cover = new ProductView(activity, new BadgeInfo.Builder().showMagnificationBadge()
                .create(Products.newLockerProductFromCursor(product)), 100, 150);
        // The cover loads asynchronously, so up to 100 rounds of 20 ms (2 s) are allowed for the
        // click listener to attach; performClick then opens the large-cover dialog.
        for (int i = 0; i < 100 && !cover.hasOnClickListeners(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        cover.performClick();
        Dialog large = ShadowDialog.getLatestDialog();
        assertTrue(large.findViewById(R.id.product_view_dialog_image) instanceof ProductView);
        assertEquals("Close", text(large.getWindow().getDecorView(), R.id.product_view_dialog_close));
    }
}
