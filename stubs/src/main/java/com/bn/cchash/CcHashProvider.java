/*
 * Stand-in for the device's credential hash provider, content://cchash/cc_hash_data: the hashes of the
 * user's payment credentials that unlock protected ePubs, one row each with its "hash" column. It holds
 * the hashes inserted into it and starts empty. DeviceHost registers it under the authority "cchash".
 */
package com.bn.cchash;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class CcHashProvider extends ContentProvider {
    private final List<String> mHashes = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    private static void check(Uri uri) {
        if (!"cc_hash_data".equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        check(uri);
        MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "hash"});
        for (int i = 0; i < mHashes.size(); i++) {
            cursor.addRow(new Object[] {i + 1, mHashes.get(i)});
        }
        return cursor;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        check(uri);
        mHashes.add(values.getAsString("hash"));
        return ContentUris.withAppendedId(uri, mHashes.size());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
