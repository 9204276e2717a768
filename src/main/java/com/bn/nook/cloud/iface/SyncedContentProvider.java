/*
 * Abstract Android content provider that sends insert, update, delete and query on synced tables
 * through SyncedDatabaseUtils, passing each call a numeric code matched from the request URI.
 * Subclasses supply the authority, the SQLiteOpenHelper and the URI-to-table mapping. onCreate
 * must run first, because it builds the matcher and fetches the helper that every other method
 * reads. The duplicate-rows path bypasses SyncedDatabaseUtils: delete runs a plain delete with no
 * notification, and query runs the subclass's raw SQL.
 */
package com.bn.nook.cloud.iface;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

import com.bn.provider.utils.SyncedDatabaseUtils;

public abstract class SyncedContentProvider extends ContentProvider {

    private static final String TAG = SyncedContentProvider.class.getSimpleName();

    public static final int DUPLICATE_ROWS_WITH_SAME_ID_CODE = 100;

    public static final String DUPLICATE_ROWS_WITH_SMAE_ID = "duplicaterowswithsameid";

    private UriMatcher uriMatcher;

    private SQLiteOpenHelper dbHelper;

    @Override
    public boolean onCreate() {

        String authority = getProviderAuthority();

        // A URI that matches none of the patterns below gives UriMatcher.NO_MATCH (-1), and that
        // value is passed on as the code unchanged.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

        uriMatcher.addURI(authority, "client", 1);
        uriMatcher.addURI(authority, "syncin", 2);
        uriMatcher.addURI(authority, "syncack", 3);
        uriMatcher.addURI(authority, "syncoutadds", 4);
        uriMatcher.addURI(authority, "syncoutupdates", 5);
        uriMatcher.addURI(authority, "syncoutdeletes", 6);
        // Each path is registered bare and with one extra segment under the same code, so "syncin"
        // and "syncin/abc" both give 2; "*" matches a single segment only.
        uriMatcher.addURI(authority, "client/*", 1);
        uriMatcher.addURI(authority, "syncin/*", 2);
        uriMatcher.addURI(authority, "syncack/*", 3);
        uriMatcher.addURI(authority, "syncoutadds/*", 4);
        uriMatcher.addURI(authority, "syncoutupdates/*", 5);
        uriMatcher.addURI(authority, "syncoutdeletes/*", 6);
        uriMatcher.addURI(authority, DUPLICATE_ROWS_WITH_SMAE_ID, DUPLICATE_ROWS_WITH_SAME_ID_CODE);

        dbHelper = getDatabaseHelper();

        return true;
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // One transaction spans all the per-row insert calls. If any row fails, the early return
        // skips setTransactionSuccessful, so endTransaction in finally rolls back the rows already
        // written, and the method returns 0 with no batch notification.
        db.beginTransaction();
        try {
            int numValues = values.length;
            for (int i = 0; i < numValues; i++) {
                if (insert(uri, values[i]) == null) {
                    return 0;
                }
            }
            db.setTransactionSuccessful();

        } finally {
            db.endTransaction();
        }

        // Each successful insert has already notified its own row URI; this one extra notification
        // covers the batch URI.
        getContext().getContentResolver().notifyChange(uri, null);
        
        return values.length;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values == null) {
            values = new ContentValues();
        }
        
        int uriCode = uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        long newRowid = SyncedDatabaseUtils.insertSynced(uriCode, db, getTable(uri), values);

        Uri newRowUri = null;

        // A negative row id counts as failure and yields null, which bulkInsert uses to abort the
        // batch. Otherwise the id is appended to the request URI, so ".../syncin" with id 7
        // becomes ".../syncin/7".
        if (newRowid < 0) {
            return newRowUri;
        } else {
            newRowUri = ContentUris.withAppendedId(uri, newRowid);
            doNotify(newRowUri);
            return newRowUri;
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        
        if (values == null) {
            values = new ContentValues();
        }
        
        int uriCode = uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int rowsUpdated = SyncedDatabaseUtils.updatedSynced(uriCode, db,
                getTable(uri), values, selection, selectionArgs);

        // Observers are told only when at least one row changed.
        if (rowsUpdated > 0) {
            doNotify(uri);
        }
        
        return rowsUpdated;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int uriCode = uriMatcher.match(uri);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        boolean callOnChanged = true;
        int rowsAffected;
        
        // Duplicate-row cleanup deletes straight from the table and sends no change notification,
        // even when rows were removed.
        if (uriCode == DUPLICATE_ROWS_WITH_SAME_ID_CODE) {
            callOnChanged = false;
            rowsAffected = db.delete(getTable(uri), selection, selectionArgs);
        } else {
            rowsAffected = SyncedDatabaseUtils.deleteSynced(uriCode, db, getTable(uri),
                    selection, selectionArgs);
        }
        
        if (callOnChanged && rowsAffected > 0) doNotify(uri);

        return rowsAffected;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        
        Cursor c = null;
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        int uriCode = uriMatcher.match(uri);
        // On this path only selectionArgs are used, bound into the subclass's raw SQL, and
        // projection, selection and sortOrder are ignored. When the subclass gives no SQL, the
        // cursor is null.
        if (uriCode == DUPLICATE_ROWS_WITH_SAME_ID_CODE) {
            String sql = getRawQueryForRowsWithSameID();
            if (sql != null) {
                c = db.rawQuery(sql, selectionArgs);
            }
        } else {
            c = SyncedDatabaseUtils.querySynced(uriCode, db, getTable(uri), projection, selection,
                    selectionArgs, sortOrder);
        }

        return c;
    }

    protected abstract String getProviderAuthority();

    protected abstract SQLiteOpenHelper getDatabaseHelper();

    protected abstract String getTable(Uri uri);

    /**
     * Subclasses may return a second URI to notify after each successful write; null means only
     * the changed URI is notified.
     */
    protected Uri getClientNotifyUri() {
        return null;
    }
    
    /**
     * Returning null makes duplicate-rows queries return a null cursor.
     */
    protected String getRawQueryForRowsWithSameID() {
        return null;
    }
    
    private void doNotify(Uri uri) {
        Uri clientNotifyUri = getClientNotifyUri();
        getContext().getContentResolver().notifyChange(uri, null);
        if (clientNotifyUri != null) {
            getContext().getContentResolver().notifyChange(clientNotifyUri, null);
        }
    }
}
