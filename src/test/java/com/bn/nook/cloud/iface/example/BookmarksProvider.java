package com.bn.nook.cloud.iface.example;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bn.nook.cloud.iface.SyncedContentProvider;
import com.bn.nook.db.Bookmarks;

/**
 * Example: an app's provider of the synced bookmarks table (the db.Bookmarks contract).
 * SyncedContentProvider routes each URI kind to the synced-table helpers; this names the table.
 */
public class BookmarksProvider extends SyncedContentProvider {

    @Override
    protected String getProviderAuthority() {
        return Bookmarks.AUTHORITY;
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        return new SQLiteOpenHelper(getContext(), "bookmarks.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                // A row the reader writes gets its luid here; rows from the cloud bring theirs.
                db.execSQL("CREATE TABLE bookmarks (_id INTEGER PRIMARY KEY,"
                        + " luid TEXT DEFAULT (lower(hex(randomblob(16)))), sync_state INTEGER, ean TEXT,"
                        + " pagenumber INTEGER, bookdna INTEGER, offsetrmsdk TEXT, snippet TEXT, lastupdated INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    @Override
    protected String getTable(Uri uri) {
        return "bookmarks";
    }

    /** Each row whose luid another row has too, the newest first. */
    @Override
    protected String getRawQueryForRowsWithSameID() {
        return "SELECT _id, luid FROM bookmarks WHERE luid IN"
                + " (SELECT luid FROM bookmarks GROUP BY luid HAVING COUNT(*) > 1) ORDER BY _id DESC";
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
