/*
 * Robolectric tests of LibraryShelfActivity that put books and documents into the docs provider
 * through LibraryDaoTest.insert and shelves through a LibraryDao. They open the editor with a
 * shelf's id and name, click its rows and buttons, then read the shelf back through the dao. OK
 * applies the toggles behind a progress dialog, so that test polls with sleeps until the editor
 * finishes.
 */
package com.bn.nook.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.MediaStore$Docs;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.library.LibraryConstants.SortType;
import com.bn.nook.library.model.LibraryDao;
import com.bn.nook.library.model.LibraryDaoTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The shelf editor, started as a shelf's edit button starts it, on items and a shelf in the docs provider. */
@RunWith(RobolectricTestRunner.class)
public class LibraryShelfActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final LibraryDao dao = new LibraryDao();

    /**
     * Inserts an ACTIVE book of product type 1 and returns its id; extra key-value pairs come
     * after these defaults, as when the archived books pass a second locker_status.
     */
    private String book(String title, Object... more) {
        List<Object> values = new ArrayList<>(Arrays.asList("title", title, "product_type", 1, "locker_status", "ACTIVE"));
        values.addAll(Arrays.asList(more));
        return LibraryDaoTest.insert(app, MediaStore$Docs.Products.INTERNAL_CONTENT_URI, values.toArray());
    }

    /**
     * Builds the editor through setup, so its rows are laid out and can be clicked.
     */
    private LibraryShelfActivity edit(String shelfId, String name) {
        Intent edit = new Intent(app, LibraryShelfActivity.class).putExtra("shelf_name", name).putExtra("shelf_id", shelfId);
        return Robolectric.buildActivity(LibraryShelfActivity.class, edit).setup().get();
    }

    private static ListView rows(LibraryShelfActivity editor) {
        return (ListView) editor.findViewById(R.id.shelvable_item_list);
    }

    /**
     * Clicks each position in turn; a position given twice toggles back, and positions count
     * laid-out rows.
     */
    private static void toggle(LibraryShelfActivity editor, int... positions) {
        for (int position : positions) {
            rows(editor).performItemClick(rows(editor).getChildAt(position), position, 0);
        }
    }

    /**
     * Titles of the shelf's items, sorted by title.
     */
    private List<String> shelfTitles(String shelfId) {
        return LibraryDaoTest.column(dao.queryShelfItems(app, shelfId, SortType.TITLE), "title");
    }

    @Test
    public void listsTheShelvableItemsWithTheShelfsOwnChecked() {
        // Beta and the archived Kept go on the shelf; Alpha, the document, the archived Archived
        // and the subscription Mag do not.
        String onShelf = book("Beta");
        book("Alpha");
        LibraryDaoTest.insert(app, MediaStore$Docs.Media.INTERNAL_CONTENT_URI, "title", "Doc", "product_type", 1);
        book("Archived", "locker_status", "ARCHIVED");
        String archivedOnShelf = book("Kept", "locker_status", "ARCHIVED");
        book("Mag", "isSubscription", 1);
        String shelf = dao.insertShelf(app, "Favorites");
        dao.insertShelfItem(app, shelf, onShelf);
        dao.insertShelfItem(app, shelf, archivedOnShelf);

        List<String> shown = new ArrayList<>();
        ListView rows = rows(edit(shelf, "Favorites"));
        for (int i = 0; i < rows.getChildCount(); i++) {
            CheckedTextView row = (CheckedTextView) rows.getChildAt(i);
            // Each row's title, with [x] when it is checked.
            shown.add(row.getText() + (row.isChecked() ? " [x]" : ""));
        }
        // Sorted by title: the document from the media table is listed, Archived and Mag are not,
        // and Kept is listed despite being archived because it is on the shelf.
        assertEquals(Arrays.asList("Alpha", "Beta [x]", "Doc", "Kept [x]"), shown);
    }

    @Test
    public void okAppliesTheToggledRowsAsASetBehindItsProgressDialog() throws Exception {
        book("Alpha");
        String beta = book("Beta");
        book("Gamma");
        String shelf = dao.insertShelf(app, "Favorites");
        dao.insertShelfItem(app, shelf, beta);
        LibraryShelfActivity editor = edit(shelf, "Favorites");

        // The rows are Alpha, Beta, Gamma: Alpha turns on, Beta off, Gamma on and back off, so
        // only Alpha is left.
        toggle(editor, 0, 1, 2, 2);
        editor.findViewById(R.id.manage_shelf_ok_btn).performClick();
        // The progress dialog is up as soon as OK is clicked.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        // Up to 50 rounds of 20 ms, until the editor finishes.
        for (int i = 0; i < 50 && !editor.isFinishing(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList("Alpha"), shelfTitles(shelf));
    }

    @Test
    public void cancelLeavesTheShelfAsItWas() {
        String alpha = book("Alpha");
        book("Beta");
        String shelf = dao.insertShelf(app, "Favorites");
        dao.insertShelfItem(app, shelf, alpha);
        LibraryShelfActivity editor = edit(shelf, "Favorites");

        // Alpha off and Beta on, then cancel: the shelf still holds only Alpha.
        toggle(editor, 0, 1);
        editor.findViewById(R.id.manage_shelf_cancel_btn).performClick();
        assertTrue(editor.isFinishing());
        assertEquals(Arrays.asList("Alpha"), shelfTitles(shelf));
    }

    @Test
    public void renameRefusesANameInUseAndTakesANewOne() {
        String shelf = dao.insertShelf(app, "Favorites");
        dao.insertShelf(app, "Later");
        LibraryShelfActivity editor = edit(shelf, "Favorites");

        editor.findViewById(R.id.manage_shelf_rename_btn).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.shelf_name_input)).setText(" Later ");
        // " Later " trims to the other shelf's name, so the editor shows an alert, keeps the
        // rename dialog open and leaves the name as it was.
        rename.findViewById(R.id.manage_shelf_ok_btn).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(rename.isShowing());
        assertEquals("Favorites", dao.getShelfName(app, shelf));

        ((EditText) rename.findViewById(R.id.shelf_name_input)).setText(" To read ");
        // A free name is stored trimmed, closes the dialog and updates the editor's title.
        rename.findViewById(R.id.manage_shelf_ok_btn).performClick();
        assertFalse(rename.isShowing());
        assertEquals("To read", dao.getShelfName(app, shelf));
        assertEquals("To read", ((TextView) editor.findViewById(R.id.shelf_name)).getText().toString());
    }

    @Test
    public void removeDeletesTheShelfAfterItsConfirmation() {
        String shelf = dao.insertShelf(app, "Favorites");
        LibraryShelfActivity editor = edit(shelf, "Favorites");

        editor.findViewById(R.id.manage_shelf_remove_btn).performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        // Declining keeps the shelf.
        confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Favorites", dao.getShelfName(app, shelf));
        editor.findViewById(R.id.manage_shelf_remove_btn).performClick();
        // The second press is answered through the positive button of the dialog captured at the
        // first press; after it the shelf is gone and the editor finishes.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(dao.getShelfName(app, shelf));
        assertTrue(editor.isFinishing());
    }
}
