/*
 * Tests how SyncedContentProvider routes writes by the path of the URI, using a minimal bookmarks
 * provider backed by a new in-memory database for each test. Rows are written through paths such
 * as client, syncin and syncack and read back through the syncout and duplicate paths. The helpers
 * take the path first, so each assertion shows which kind of access produced or cleared a row.
 */
package com.bn.nook.cloud.iface;

import static org.junit.Assert.assertEquals;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SyncedContentProviderTest {
    /**
     * Registered in setUp and used to build every URI, so it must match the provider's
     * getProviderAuthority.
     */
    static final String AUTHORITY = "test.synced";

    /** A synced table of bookmarks, as the reader's providers keep them. */
    public static class BookmarksProvider extends SyncedContentProvider {
        @Override
        protected String getProviderAuthority() {
            return AUTHORITY;
        }

        @Override
        protected SQLiteOpenHelper getDatabaseHelper() {
            // A null database name gives an in-memory database, so each registered provider starts
            // empty.
            return new SQLiteOpenHelper(getContext(), null, null, 1) {
                @Override
                public void onCreate(SQLiteDatabase db) {
                    // The helpers never set sync_state; only the provider fills it, and the delete
                    // in the duplicate test selects by it.
                    db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY, ean TEXT, pagenumber INTEGER,"
                            + " sync_state INTEGER)");
                }

                @Override
                public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                }
            };
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        protected String getTable(Uri uri) {
            // Every path maps to the one table; the path decides the sync bookkeeping, not the
            // table.
            return "bookmarks";
        }

        @Override
        protected String getRawQueryForRowsWithSameID() {
            // Lists each ean held by more than one row; the duplicaterowswithsameid path returns
            // these.
            return "SELECT ean FROM bookmarks GROUP BY ean HAVING COUNT(*) > 1";
        }
    }

    private ContentResolver resolver;

    @Before
    public void setUp() {
        // Registers a fresh provider instance for each test, so tests share no rows.
        Robolectric.setupContentProvider(BookmarksProvider.class, AUTHORITY);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    /**
     * The path segment picks the kind of access the provider applies to the write or query.
     */
    private static Uri uri(String path) {
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    private void insert(String path, String ean) {
        ContentValues values = new ContentValues();
        values.put("ean", ean);
        values.put("pagenumber", 1);
        resolver.insert(uri(path), values);
    }

    private void setPage(String path, String ean, int page) {
        ContentValues values = new ContentValues();
        values.put("pagenumber", page);
        // Updates every row with that ean at the given path.
        resolver.update(uri(path), values, "ean=?", new String[] {ean});
    }

    private List<String> eans(String path) {
        List<String> eans = new ArrayList<String>();
        // Sorted by ean, so the expected lists are alphabetic.
        Cursor c = resolver.query(uri(path), new String[] {"ean"}, null, null, "ean");
        while (c.moveToNext()) {
            eans.add(c.getString(0));
        }
        c.close();
        return eans;
    }

    @Test
    public void clientWritesWaitToGoOutUntilAcknowledged() {
        // "new" is added and then changed before any ack, and the assertions expect it only among
        // the adds. Rows that came in through syncin count as synced, so only the client change to
        // "changed" and the delete of "dropped" go out.
        insert("client", "new");
        setPage("client", "new", 5);
        insert("syncin", "kept");
        insert("syncin", "changed");
        insert("syncin", "dropped");
        setPage("client", "changed", 7);
        resolver.delete(uri("client"), "ean=?", new String[] {"dropped"});

        assertEquals(List.of("new"), eans("syncoutadds"));
        assertEquals(List.of("changed"), eans("syncoutupdates"));
        assertEquals(List.of("dropped"), eans("syncoutdeletes"));
        // The deleted row still waits in syncoutdeletes but no longer shows through the client
        // path.
        assertEquals(List.of("changed", "kept", "new"), eans("client"));

        // Acks go through the syncack path: an update clears a pending add or update, and a delete
        // removes the pending deleted row.
        setPage("syncack", "new", 5);
        setPage("syncack", "changed", 7);
        resolver.delete(uri("syncack"), "ean=?", new String[] {"dropped"});

        assertEquals(List.of(), eans("syncoutadds"));
        assertEquals(List.of(), eans("syncoutupdates"));
        assertEquals(List.of(), eans("syncoutdeletes"));
        assertEquals(List.of("changed", "kept", "new"), eans("syncin"));
    }

    @Test
    public void rowTheCloudNeverHadGoesAtOnceAndServerRowsArriveSynced() {
        // A client row deleted before any ack never reached the cloud, so it leaves no pending
        // delete.
        insert("client", "local");
        resolver.delete(uri("client"), "ean=?", new String[] {"local"});
        insert("syncin", "server");
        setPage("syncin", "server", 9);

        assertEquals(List.of("server"), eans("syncin"));
        assertEquals(List.of(), eans("syncoutadds"));
        assertEquals(List.of(), eans("syncoutupdates"));
        assertEquals(List.of(), eans("syncoutdeletes"));
    }

    @Test
    public void duplicateRowsAreFoundAndDeletedWithoutBookkeeping() {
        // "twice" exists once from syncin and once from the client, which gives one duplicate ean.
        insert("syncin", "twice");
        insert("client", "twice");
        insert("client", "once");

        assertEquals(List.of("twice"), eans("duplicaterowswithsameid"));
        // The selection narrows to one of the two rows by its sync_state; exactly one row is
        // removed.
        assertEquals(1, resolver.delete(uri("duplicaterowswithsameid"), "ean=? AND sync_state=?",
                new String[] {"twice", "1"}));
        // Afterwards only "once" waits as an add, and the removal queued no delete.
        assertEquals(List.of("once"), eans("syncoutadds"));
        assertEquals(List.of(), eans("syncoutdeletes"));
    }
}
