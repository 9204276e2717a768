/*
 * Exercises LibraryDao against the docs content provider under Robolectric. Each test inserts rows
 * with the static insert helper or the book wrapper, then reads the DAO's cursors back through
 * column or titles, which rewind, collect one column and close the cursor. Rows go into two
 * tables, the products table and the docs media table. The expected lists fix which rows each
 * media type, sort, group, stack, shelf, search and lending query returns, and in what order.
 * insert and column are public static so that other test classes can reuse them.
 */
package com.bn.nook.library.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.provider.MediaStore$Docs;

import com.bn.nook.library.LibraryConstants.LendGroup;
import com.bn.nook.library.LibraryConstants.MediaType;
import com.bn.nook.library.LibraryConstants.SortType;
import com.bn.nook.model.product.Product;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** LibraryDao's queries against the docs provider, on rows each test inserts through it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryDaoTest {
    private static final Uri PRODUCTS = MediaStore$Docs.Products.INTERNAL_CONTENT_URI;
    private static final Uri DOCS = MediaStore$Docs.Media.INTERNAL_CONTENT_URI;
    /**
     * Product rows carry this locker status unless a test overrides it; docs rows are inserted
     * without any locker status.
     */
    private static final String ACTIVE = Product.LOCKER_STATUS_ACTIVE;

    private final Context ctx = RuntimeEnvironment.getApplication();
    private final LibraryDao dao = new LibraryDao();

    /** Inserts a row of column/value pairs and returns its library item id. */
    public static String insert(Context ctx, Uri table, Object... columnsAndValues) {
        // Arguments alternate column name then value, and each value is stored as its
        // String.valueOf text, so an int 1 becomes "1" and a null becomes "null". An odd argument
        // count makes the last pass read past the array and throw ArrayIndexOutOfBoundsException.
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        // The result is the provider's URI for the new row as text, and tests hand this string to
        // the shelf methods as the item id. A null URI from the provider would throw
        // NullPointerException here.
        return ctx.getContentResolver().insert(table, values).toString();
    }

    /**
     * Starts a product row with product_type 1 and the active locker status, then appends the
     * extra pairs. A later pair for the same column, as in book("Archived", "locker_status", ...),
     * wins because ContentValues.put replaces the earlier key.
     */
    private String book(String title, Object... more) {
        List<Object> values = new ArrayList<>(Arrays.asList("title", title, "product_type", 1, "locker_status", ACTIVE));
        values.addAll(Arrays.asList(more));
        return insert(ctx, PRODUCTS, values.toArray());
    }

    /** Reads one column of every row, then closes the cursor. */
    public static List<String> column(Cursor c, String name) {
        List<String> values = new ArrayList<>();
        // Rewinds first, so a cursor already moved, such as headers after moveToLast, is still
        // read from its first row.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            values.add(c.getString(c.getColumnIndexOrThrow(name)));
        }
        // Closing here means a cursor passed to column or titles cannot be used afterwards, so
        // tests read any single values before this call.
        c.close();
        return values;
    }

    private static List<String> titles(Cursor c) {
        return column(c, "title");
    }

    @Test
    public void eachMediaTypeSelectsItsItems() {
        // Lower-case "gamma" sorting between Beta and Kids shows the title sort ignores case.
        // Kids, with format_code K2, still counts as a book, and the archived and unsupported rows
        // leave both BOOKS and ALL. The product_type 4 rows split by subtype: Alpha (N2) is in
        // BOOKS, while Zapp (N1) appears only in ALL.
        book("Beta");
        insert(ctx, PRODUCTS, "title", "Alpha", "product_type", 4, "productSubTypeCode", "N2", "locker_status", ACTIVE);
        insert(ctx, DOCS, "title", "gamma", "product_type", 1, "_data", "/sdcard/gamma.pdf");
        book("Archived", "locker_status", Product.LOCKER_STATUS_ARCHIVED);
        book("Unsupported", "downloadRestrictionCause", 7);
        book("Kids", "format_code", "K2");
        insert(ctx, PRODUCTS, "title", "Zapp", "product_type", 4, "productSubTypeCode", "N1", "locker_status", ACTIVE);
        insert(ctx, PRODUCTS, "title", "Old App", "product_type", 4, "productSubTypeCode", "N1",
                "locker_status", Product.LOCKER_STATUS_ARCHIVED, "appVersionCode", 2, "installedVersionCode", 1);

        assertEquals(Arrays.asList("Alpha", "Beta", "gamma", "Kids"), titles(dao.query(ctx, MediaType.BOOKS, SortType.TITLE)));
        assertEquals(Arrays.asList("Alpha", "Beta", "gamma", "Kids", "Zapp"), titles(dao.query(ctx, MediaType.ALL, SortType.TITLE)));
        // ARCHIVED takes both archived product rows, including the product_type 4 one, and is the
        // only media type here that lists them.
        assertEquals(Arrays.asList("Archived", "Old App"), titles(dao.query(ctx, MediaType.ARCHIVED, SortType.TITLE)));
        assertEquals(Arrays.asList("Unsupported"), titles(dao.query(ctx, MediaType.UNSUPPORTED, SortType.TITLE)));
        assertEquals(Arrays.asList("Kids"), titles(dao.query(ctx, MediaType.KIDS, SortType.TITLE)));
        // queryApps(false) returns the active product_type 4 rows of both subtypes, and
        // queryApps(true) returns only the archived one.
        assertEquals(Arrays.asList("Alpha", "Zapp"), titles(dao.queryApps(ctx, false)));
        assertEquals(Arrays.asList("Old App"), titles(dao.queryApps(ctx, true)));
        assertTrue(dao.hasUnsupportedItems(ctx));
    }

    @Test
    public void booksGroupByNewThenDayAndByInitial() {
        // Access dates are whole days in seconds. New is on day 3 and flagged isNew, the two
        // Monday rows share day 2 at 10 and 20 seconds in, Sunday is on day 1, and 2001 has no
        // access date.
        book("New", "isNew", 1, "date_last_accessed", 86400 * 3);
        book("Monday", "date_last_accessed", 86400 * 2 + 10);
        book("monday too", "date_last_accessed", 86400 * 2 + 20);
        book("Sunday", "date_last_accessed", 86400);
        book("2001");

        List<List<String>> groups = new ArrayList<>();
        // By MOST_RECENT the new item forms the first group and rows on the same day share a
        // group. The row without an access date forms the last group.
        for (Cursor group : dao.queryGroups(ctx, MediaType.BOOKS, SortType.MOST_RECENT)) {
            groups.add(titles(group));
        }
        assertEquals(Arrays.asList(Arrays.asList("New"), Arrays.asList("Monday", "monday too"), Arrays.asList("Sunday"),
                Arrays.asList("2001")), groups);

        groups.clear();
        // By TITLE the digit-led title comes first, and the other rows fall into two groups:
        // Monday, monday too and New together, and Sunday alone. queryGroups returns one cursor
        // per group, each closed by titles.
        for (Cursor group : dao.queryGroups(ctx, MediaType.BOOKS, SortType.TITLE)) {
            groups.add(titles(group));
        }
        assertEquals(Arrays.asList(Arrays.asList("2001"), Arrays.asList("Monday", "monday too", "New"),
                Arrays.asList("Sunday")), groups);

        // A title starting with a quote mark forms its own group, which is asserted to be the last
        // one.
        book("\"Quoted\"");
        List<LibraryItemCursor> byTitle = dao.queryGroups(ctx, MediaType.BOOKS, SortType.TITLE);
        assertEquals(Arrays.asList("\"Quoted\""), titles(byTitle.get(byTitle.size() - 1)));
    }

    @Test
    public void subscriptionIssuesStackUnderTheirSubscription() {
        // Mag is a subscription parent (isSubscription 1, ean S1), and Mag Jan and Mag Feb point
        // at it through subscription_ean. Other Mag names an S2 parent that is never inserted,
        // News uses product_type 3, and Side Mag comes from the docs table.
        book("Book");
        insert(ctx, PRODUCTS, "title", "Mag", "product_type", 2, "ean", "S1", "isSubscription", 1, "locker_status", ACTIVE);
        insert(ctx, PRODUCTS, "title", "Mag Jan", "product_type", 2, "subscription_ean", "S1", "date_published", 100,
                "thumb_image", "jan.png", "locker_status", ACTIVE);
        insert(ctx, PRODUCTS, "title", "Mag Feb", "product_type", 2, "subscription_ean", "S1", "date_published", 200,
                "thumb_image", "feb.png", "locker_status", ACTIVE);
        insert(ctx, PRODUCTS, "title", "Other Mag", "product_type", 2, "subscription_ean", "S2", "date_published", 150,
                "locker_status", ACTIVE);
        insert(ctx, PRODUCTS, "title", "News", "product_type", 3, "subscription_ean", "S3", "locker_status", ACTIVE);
        insert(ctx, DOCS, "title", "Side Mag", "product_type", 2);

        Cursor magazines = dao.query(ctx, MediaType.MAGAZINES, SortType.MOST_RECENT);
        // The first MOST_RECENT row stands for the S1 stack. It counts both issues and takes its
        // sub-image from the older Jan issue, while the titles below show it under the newest
        // issue's title, Mag Feb.
        assertTrue(magazines.moveToFirst());
        assertEquals(2, magazines.getInt(magazines.getColumnIndex("stackItemCount")));
        assertEquals("jan.png", magazines.getString(magazines.getColumnIndex("stackSubImageUrl")));
        // The parent row never appears, the product_type 3 row is left out of MAGAZINES, and the
        // docs row is included.
        assertEquals(Arrays.asList("Mag Feb", "Other Mag", "Side Mag"), titles(magazines));
        // ALL also hides the parent and the older stacked issue, but it keeps the product_type 3
        // row.
        assertEquals(Arrays.asList("Book", "Mag Feb", "News", "Other Mag", "Side Mag"),
                titles(dao.query(ctx, MediaType.ALL, SortType.TITLE)));
        // Opening the S1 stack lists both issues, newest date_published first.
        assertEquals(Arrays.asList("Mag Feb", "Mag Jan"),
                titles(dao.queryStackItemSet(ctx, MediaType.MAGAZINES, SortType.MOST_RECENT, "S1", SortType.MOST_RECENT)));
    }

    @Test
    public void shelvesKeepTheirItemsAndCounts() {
        String alpha = book("Alpha");
        String doc = insert(ctx, DOCS, "title", "Doc", "product_type", 1);
        book("Beta");
        // insertShelf returns the new shelf's id, and it returns null for a name already in use.
        String favorites = dao.insertShelf(ctx, "Favorites");
        assertNull(dao.insertShelf(ctx, "Favorites"));
        String empty = dao.insertShelf(ctx, "empty");
        assertTrue(dao.insertShelfItem(ctx, favorites, alpha));
        assertTrue(dao.insertShelfItem(ctx, favorites, doc));

        // SHELF_NAME order puts "empty" before "Favorites", so shelf names compare without regard
        // to case. The last header is therefore Favorites, with its two items.
        LibraryItemCursor headers = dao.queryShelfHeaders(ctx, SortType.SHELF_NAME);
        assertTrue(headers.moveToLast());
        assertEquals(favorites, dao.getShelfId(headers));
        assertEquals(2, dao.getShelfItemCount(headers));
        assertEquals(Arrays.asList("empty", "Favorites"), column(headers, "shelf_name"));
        // Each item row also carries its shelf's id and name, which are read here from the first
        // row before titles closes the cursor.
        LibraryItemCursor items = dao.queryShelfItems(ctx, favorites, SortType.TITLE);
        assertTrue(items.moveToFirst());
        assertEquals(favorites, dao.getShelfId(items));
        assertEquals("Favorites", dao.getShelfName(items));
        assertEquals(Arrays.asList("Alpha", "Doc"), titles(items));
        // Item ids come back in ascending string order, which is checked against a sorted copy.
        List<String> ids = column(dao.queryShelfItemIds(ctx, favorites), "library_item_id");
        List<String> sorted = new ArrayList<>(ids);
        Collections.sort(sorted);
        assertEquals(sorted, ids);
        // Passing an item id limits the headers to the shelves that hold that item.
        assertEquals(Arrays.asList("Favorites"), column(dao.queryShelfHeaders(ctx, SortType.SHELF_NAME, alpha), "shelf_name"));
        assertEquals(Arrays.asList("0", "2"), column(dao.queryShelvesAsStacks(ctx, SortType.SHELF_NAME), "stackItemCount"));
        List<String> shelfTitles = new ArrayList<>();
        // queryShelves yields one cursor per shelf, whose group title is the shelf name and whose
        // count is its item count. Each cursor is closed here because column is not used on it.
        for (LibraryItemCursor shelf : dao.queryShelves(ctx, SortType.SHELF_NAME)) {
            shelfTitles.add(shelf.getGroupTitle() + ":" + shelf.getCount());
            shelf.close();
        }
        assertEquals(Arrays.asList("empty:0", "Favorites:2"), shelfTitles);

        // Renaming a shelf to a name another shelf already has throws SQLiteConstraintException
        // rather than returning false.
        try {
            dao.renameShelf(ctx, empty, "Favorites");
            fail("duplicate name accepted");
        } catch (SQLiteConstraintException expected) {
        }
        assertTrue(dao.renameShelf(ctx, empty, "Later"));
        assertEquals("Later", dao.getShelfName(ctx, empty));
        assertTrue(dao.deleteShelfItem(ctx, favorites, alpha));
        assertEquals(Arrays.asList("Doc"), titles(dao.queryShelfItems(ctx, favorites, SortType.MOST_RECENT)));
        // Deleting the shelf also leaves no item links under its id, and getShelfName then returns
        // null.
        assertTrue(dao.deleteShelf(ctx, favorites));
        assertNull(dao.getShelfName(ctx, favorites));
        assertEquals(0, dao.queryShelfItemIds(ctx, favorites).getCount());
    }

    @Test
    public void searchMatchesTitleAndAuthorButNoSubscriptionParent() {
        // The query matches titles and authors without regard to case: "tolkien" hits two authors
        // and "HOB" hits a title. The subscription parent is dropped even though its title
        // matches, and an empty query returns the three other books.
        book("The Hobbit", "authors", "J. R. R. Tolkien");
        book("Silmarillion", "authors", "Tolkien");
        book("Dune", "authors", "Herbert");
        book("Tolkien Monthly", "isSubscription", 1);

        assertEquals(Arrays.asList("Silmarillion", "The Hobbit"),
                titles(dao.search(ctx, MediaType.SEARCH, SortType.TITLE, "tolkien")));
        assertEquals(Arrays.asList("The Hobbit"), titles(dao.search(ctx, MediaType.SEARCH, SortType.TITLE, "HOB")));
        assertEquals(3, dao.search(ctx, MediaType.SEARCH, SortType.TITLE, "").getCount());
    }

    @Test
    public void lendMeGroupsFollowTheLendingState() {
        // Each book falls into exactly one lending group: lendable with no lending state, lent,
        // pending borrow, or borrowed. The row with lendable 0 lands in none of the four.
        book("Lendable", "lendable", 1, "lending_state", Product.LENDING_STATE_NONE);
        book("Lent", "lendable", 1, "lending_state", Product.LENDING_STATE_LENT);
        book("Offered", "lending_state", Product.LENDING_STATE_PENDINGBORROW);
        book("Borrowed", "lending_state", Product.LENDING_STATE_BORROWED);
        book("Not lendable", "lendable", 0, "lending_state", Product.LENDING_STATE_NONE);

        assertEquals(Arrays.asList("Lendable"), titles(dao.queryLendMe(ctx, LendGroup.LENDABLE)));
        assertEquals(Arrays.asList("Lent"), titles(dao.queryLendMe(ctx, LendGroup.LENT)));
        assertEquals(Arrays.asList("Offered"), titles(dao.queryLendMe(ctx, LendGroup.BORROWABLE)));
        assertEquals(Arrays.asList("Borrowed"), titles(dao.queryLendMe(ctx, LendGroup.BORROWED)));
    }
}
