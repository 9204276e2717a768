/*
 * Exercises the Products helpers that change library rows: archiving and unarchiving by EAN,
 * deleting a docs item, and marking items as opened. The effects are checked through LibraryDao
 * queries and a direct read of the LibraryItems view. Rows are inserted with LibraryDaoTest's
 * insert helper and read back with its column helper.
 */
package com.bn.nook.model.product;

import static com.bn.nook.library.model.LibraryDaoTest.column;
import static com.bn.nook.library.model.LibraryDaoTest.insert;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore$Docs;

import com.bn.nook.library.LibraryConstants.MediaType;
import com.bn.nook.library.LibraryConstants.SortType;
import com.bn.nook.library.model.LibraryDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

/** Products' writes to the docs provider, seen through LibraryDao. */
@RunWith(RobolectricTestRunner.class)
public class ProductsTest {
    private final Context ctx = RuntimeEnvironment.getApplication();
    private final LibraryDao dao = new LibraryDao();

    @Test
    public void archivingMovesALockerItemAndDeletingASideloadedOneLeavesItsShelf() {
        insert(ctx, MediaStore$Docs.Products.INTERNAL_CONTENT_URI, "title", "Book", "product_type", 1, "ean", "9780000000001",
                "_data", "/sdcard/book.epub", "locker_status", Product.LOCKER_STATUS_ACTIVE);
        String doc = insert(ctx, MediaStore$Docs.Media.INTERNAL_CONTENT_URI, "title", "Doc", "product_type", 1);
        String shelf = dao.insertShelf(ctx, "Docs");
        dao.insertShelfItem(ctx, shelf, doc);

        // updateArchived finds the row by EAN, and archiving drops it from BOOKS. The ARCHIVED row
        // is asserted with a null _data, so the file path set at insert is cleared.
        assertTrue(Products.updateArchived(ctx, "9780000000001", true));
        assertEquals(Arrays.asList("Doc"), column(dao.query(ctx, MediaType.BOOKS, SortType.TITLE), "title"));
        assertEquals(Collections.singletonList(null), column(dao.query(ctx, MediaType.ARCHIVED, SortType.TITLE), "_data"));
        assertTrue(Products.updateArchived(ctx, "9780000000001", false));
        assertEquals(Arrays.asList("Book", "Doc"), column(dao.query(ctx, MediaType.BOOKS, SortType.TITLE), "title"));
        // An EAN with no matching row makes updateArchived return false.
        assertFalse(Products.updateArchived(ctx, "9780000000002", true));

        // Deleting the docs item removes it from BOOKS, while its shelf remains with a
        // total_library_items of 0.
        assertTrue(Products.deleteSideloadItem(ctx, doc));
        assertEquals(Arrays.asList("Book"), column(dao.query(ctx, MediaType.BOOKS, SortType.TITLE), "title"));
        assertEquals(Arrays.asList("0"), column(dao.queryShelfHeaders(ctx, SortType.SHELF_NAME), "total_library_items"));
    }

    @Test
    public void openingAnItemMarksItAccessedAndNoLongerNew() {
        insert(ctx, MediaStore$Docs.Products.INTERNAL_CONTENT_URI, "title", "Book", "product_type", 1, "ean", "9780000000001",
                "isNew", 1, "date_last_accessed", 0, "locker_status", Product.LOCKER_STATUS_ACTIVE);
        insert(ctx, MediaStore$Docs.Media.INTERNAL_CONTENT_URI, "title", "Doc", "product_type", 1, "_data", "/sdcard/doc.pdf",
                "date_last_accessed", 0);
        insert(ctx, MediaStore$Docs.Products.INTERNAL_CONTENT_URI, "title", "App", "product_type", 4, "isNew", 1,
                "packageName", "org.example.app", "date_last_accessed", 0, "locker_status", Product.LOCKER_STATUS_ACTIVE);
        // now is taken in seconds before the updates, so stored access dates must be in seconds
        // and no earlier than this value.
        long now = System.currentTimeMillis() / 1000;

        // Each of the three overloads updates exactly one row: by EAN with a path, by path alone
        // with a null EAN, and by package name.
        assertEquals(1, Products.updateLastAccessedDate(ctx, "9780000000001", "/sdcard/book.epub"));
        assertEquals(1, Products.updateLastAccessedDate(ctx, null, "/sdcard/doc.pdf"));
        assertEquals(1, Products.updateLastAccessedDate(ctx, "org.example.app"));
        Cursor c = ctx.getContentResolver().query(MediaStore$Docs.LibraryItems.INTERNAL_CONTENT_URI,
                new String[] {"isNew", "date_last_accessed"}, null, null, null);
        // Every row of the LibraryItems view must end with isNew 0 and a fresh access date,
        // including the docs row that never had isNew set.
        while (c.moveToNext()) {
            assertEquals(0, c.getInt(0));
            assertTrue(c.getLong(1) >= now);
        }
        c.close();
    }
}
