/*
 * Stand-in for the device's docs media provider, the ContentProvider behind the URIs of
 * android.provider.MediaStore$Docs (authority "docs"). One SQLite database holds the locker's
 * products, the sideloaded documents (docs) and the shelves, and the views the library's raw SQL
 * names: library_items (products and docs rows, _id a content URI string), shelf_stacks (every
 * shelf with each of its items, or alone when empty) and shelf_display (shelved items). A products row
 * that the app changes through the client URI is marked (sync_state 1) for the sync service to send up.
 */
package com.bn.docs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.MediaStore$Docs;
import android.provider.SyncColumns;

public class DocsProvider extends ContentProvider {
    private static final String ITEM_COLUMNS = "_data TEXT, _size INTEGER, category TEXT, product_type INTEGER,"
            + " title TEXT, authors TEXT, mainAuthorLastName TEXT, mainAuthorFirstName TEXT, mainAuthorMiddleName TEXT,"
            + " publisher TEXT, date_published INTEGER DEFAULT 0, date_modified INTEGER, date_last_accessed INTEGER DEFAULT 0,"
            + " cover_image TEXT, local_cover_image TEXT, thumb_image TEXT, short_synopsis TEXT, ean TEXT,"
            + " lendable INTEGER, lending_state INTEGER, lend_starts INTEGER, lend_ends INTEGER,"
            + " lend_offer_expires INTEGER, lendee TEXT, lenderPartyType INTEGER, isNew INTEGER NOT NULL DEFAULT 0,"
            + " isSample INTEGER, isSubscription INTEGER, format_code TEXT, locker_status TEXT, locker_delivery_id INTEGER,"
            + " productEAN TEXT, launcher_type TEXT, purchase_status INTEGER, isDownloadable INTEGER, rating REAL,"
            + " rating_count INTEGER, user_rating REAL, isComingSoon INTEGER, productSubTypeCode TEXT, packageName TEXT,"
            + " className TEXT, appVersionCode INTEGER, version TEXT, installedVersionCode INTEGER,"
            + " installedVersionString TEXT, subscription_ean TEXT, subscriptionTitle TEXT, date_current_issue INTEGER,"
            + " DeliveryFrequency TEXT, downloadRestrictionCause INTEGER, analytics TEXT, ages TEXT,"
            + " requiresConnectivity INTEGER, supportedDeviceVersion TEXT, supportEmail TEXT, supportPhone TEXT,"
            + " supportUrl TEXT";
    /** The item column names alone, as the views list them. */
    private static final String ITEM_NAMES = ITEM_COLUMNS.replaceAll(" (TEXT|INTEGER|REAL)[^,]*", "");
    private static final String PRODUCT_ID = MediaStore$Docs.Products.INTERNAL_CONTENT_URI + "/";
    private static final String DOC_ID = MediaStore$Docs.Media.INTERNAL_CONTENT_URI + "/";

    private static final String[] SCHEMA = {
        "CREATE TABLE products (_id INTEGER PRIMARY KEY, " + ITEM_COLUMNS + ", " + SyncColumns.SYNC_STATE
                + " INTEGER NOT NULL DEFAULT 0)",
        "CREATE TABLE docs (_id INTEGER PRIMARY KEY, " + ITEM_COLUMNS + ")",
        "CREATE TABLE shelf (_id INTEGER PRIMARY KEY, shelf_name TEXT NOT NULL UNIQUE, shelf_date_modified INTEGER)",
        "CREATE TABLE shelf_item (_id INTEGER PRIMARY KEY, shelf_id INTEGER NOT NULL, library_item_id TEXT NOT NULL,"
                + " shelf_item_date_added INTEGER, shelf_item_date_modified INTEGER, UNIQUE (shelf_id, library_item_id))",
        "CREATE VIEW library_items AS SELECT '" + PRODUCT_ID + "'||_id AS _id, " + ITEM_NAMES + " FROM products"
                + " UNION ALL SELECT '" + DOC_ID + "'||_id AS _id, " + ITEM_NAMES + " FROM docs",
        "CREATE VIEW shelves AS SELECT *, (SELECT count(*) FROM shelf_item WHERE shelf_id = shelf._id)"
                + " AS total_library_items FROM shelf",
        "CREATE VIEW shelf_stacks AS SELECT shelves.*, library_item_id, shelf_item_date_added, shelf_item_date_modified, "
                + ITEM_NAMES + " FROM shelves LEFT JOIN shelf_item ON shelf_id = shelves._id"
                + " LEFT JOIN library_items ON library_items._id = library_item_id",
        "CREATE VIEW shelf_display AS SELECT _id AS shelf_id, shelf_name, shelf_date_modified, total_library_items,"
                + " library_item_id, shelf_item_date_added, shelf_item_date_modified, " + ITEM_NAMES
                + ", library_item_id AS _id FROM shelf_stacks WHERE library_item_id IS NOT NULL",
        // A shelf's items go with it, and a deleted item leaves its shelves.
        "CREATE TRIGGER shelf_deleted AFTER DELETE ON shelf BEGIN DELETE FROM shelf_item WHERE shelf_id = old._id; END",
        "CREATE TRIGGER product_deleted AFTER DELETE ON products BEGIN"
                + " DELETE FROM shelf_item WHERE library_item_id = '" + PRODUCT_ID + "'||old._id; END",
        "CREATE TRIGGER doc_deleted AFTER DELETE ON docs BEGIN"
                + " DELETE FROM shelf_item WHERE library_item_id = '" + DOC_ID + "'||old._id; END",
    };

    /** URI codes: the index of the path in the static block below. */
    private static final int PRODUCTS_CLIENT = 1, PRODUCT = 2, MEDIUM = 4, RAW = 6, SEARCH = 7, SHELF = 8, SHELF_ITEM = 9;
    /** Per URI code: the table or view it reads, and the table it writes (null: read only). */
    private static final String[] READS = {"products", "products", "products", "docs", "docs", "library_items",
            null, "library_items", "shelves", "shelf_item", "shelf_display"};
    private static final String[] WRITES = {"products", "products", "products", "docs", "docs", null,
            null, null, "shelf", "shelf_item", null};
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String[] paths = {"products", "products/client", "products/#", "media", "media/#", "library_items",
                "library_items/raw/*", "library_items/search/*", "shelf", "shelf_item", "shelf_display"};
        for (int code = 0; code < paths.length; code++) {
            URIS.addURI(MediaStore$Docs.AUTHORITY, "internal/" + paths[code], code);
        }
    }
    private static final Uri ROOT = Uri.parse("content://" + MediaStore$Docs.AUTHORITY);

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), "docs.db", null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String statement : SCHEMA) {
                    db.execSQL(statement);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    private static int match(Uri uri) {
        int code = URIS.match(uri);
        if (code < 0) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return code;
    }

    /** A row URI narrows the selection to its _id. */
    private static String rowSelection(int code, String selection) {
        if (code != PRODUCT && code != MEDIUM) {
            return selection;
        }
        return selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
    }

    private static String[] rowArgs(int code, Uri uri, String[] selectionArgs) {
        return code != PRODUCT && code != MEDIUM ? selectionArgs : prepend(selectionArgs, uri.getLastPathSegment());
    }

    private static String[] prepend(String[] args, String... first) {
        int count = args == null ? 0 : args.length;
        String[] all = new String[first.length + count];
        System.arraycopy(first, 0, all, 0, first.length);
        if (count > 0) {
            System.arraycopy(args, 0, all, first.length, count);
        }
        return all;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int code = match(uri);
        SQLiteDatabase db = helper.getReadableDatabase();
        Cursor cursor;
        if (code == RAW) {
            cursor = db.rawQuery(uri.getLastPathSegment(), null);
        } else {
            if (code == SEARCH) {
                String text = uri.getLastPathSegment();
                String match = "(instr(lower(title), lower(?)) > 0 OR instr(lower(authors), lower(?)) > 0)";
                selection = selection == null ? match : match + " AND (" + selection + ")";
                selectionArgs = prepend(selectionArgs, text, text);
            }
            cursor = db.query(READS[code], projection, rowSelection(code, selection), rowArgs(code, uri, selectionArgs),
                    null, null, sortOrder);
        }
        cursor.setNotificationUri(getContext().getContentResolver(), ROOT);
        return cursor;
    }

    private static String writable(int code, Uri uri) {
        if (WRITES[code] == null) {
            throw new UnsupportedOperationException("Read-only URI " + uri);
        }
        return WRITES[code];
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int code = match(uri);
        String table = writable(code, uri);
        long now = System.currentTimeMillis();
        if (code == SHELF) {
            values.put("shelf_date_modified", now);
        } else if (code == SHELF_ITEM) {
            values.put("shelf_item_date_added", now);
            values.put("shelf_item_date_modified", now);
        }
        long id = helper.getWritableDatabase().insert(table, null, values);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        Uri base = code == PRODUCTS_CLIENT ? MediaStore$Docs.Products.INTERNAL_CONTENT_URI : uri;
        return ContentUris.withAppendedId(base, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int code = match(uri);
        if (code == SHELF) {
            values.put("shelf_date_modified", System.currentTimeMillis());
        } else if (code == PRODUCTS_CLIENT) {
            values.put(SyncColumns.SYNC_STATE, 1);
        }
        int count = helper.getWritableDatabase().update(writable(code, uri), values, rowSelection(code, selection),
                rowArgs(code, uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int code = match(uri);
        int count = helper.getWritableDatabase().delete(writable(code, uri), rowSelection(code, selection),
                rowArgs(code, uri, selectionArgs));
        if (count > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
