/*
 * Stand-in for the device's synced-table helpers (com.bn.provider.utils.SyncedDatabaseUtils), which
 * cloud.iface.SyncedContentProvider hands its reads and writes to with the code of the URI they came
 * by. Each row keeps in SyncColumns.SYNC_STATE what waits to go out to the cloud for it:
 * - client writes (code 1) leave the row waiting as an add (a new row, or one the cloud has not had
 *   yet), an update, or a delete; a row the cloud never had is deleted at once, and rows waiting as
 *   deletes are hidden from client reads;
 * - syncin writes (2) apply the server's rows as already synced; syncack writes (3) clear what the
 *   server acknowledged (an update marks the rows synced, a delete removes them);
 * - the syncout queries (4, 5, 6) return the rows waiting as adds, updates, deletes;
 * - any other code (-1, or the duplicate rows code) reads and writes the table as it is.
 */
package com.bn.provider.utils;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.SyncColumns;

import java.util.Arrays;

public final class SyncedDatabaseUtils {
    private static final int CLIENT = 1;
    private static final int SYNC_IN = 2;
    private static final int SYNC_ACK = 3;
    private static final int SYNC_OUT_ADDS = 4;
    private static final int SYNC_OUT_UPDATES = 5;
    private static final int SYNC_OUT_DELETES = 6;

    private static final int SYNCED = 0;
    private static final int ADD = 1;
    private static final int UPDATE = 2;
    private static final int DELETE = 3;

    private static final String STATE_IS = SyncColumns.SYNC_STATE + "=?";
    private static final String STATE_IS_NOT = SyncColumns.SYNC_STATE + "!=?";

    private SyncedDatabaseUtils() {}

    public static long insertSynced(int uriCode, SQLiteDatabase db, String table, ContentValues values) {
        values = new ContentValues(values);
        if (uriCode == CLIENT) {
            values.put(SyncColumns.SYNC_STATE, ADD);
        } else if (uriCode == SYNC_IN || uriCode == SYNC_ACK) {
            values.put(SyncColumns.SYNC_STATE, SYNCED);
        }
        return db.insert(table, null, values);
    }

    public static int updatedSynced(int uriCode, SQLiteDatabase db, String table, ContentValues values,
            String where, String[] whereArgs) {
        values = new ContentValues(values);
        if (uriCode == CLIENT) {
            // A row waiting as an add still goes out as one, now with the new values.
            values.put(SyncColumns.SYNC_STATE, ADD);
            int rows = db.update(table, values, and(where, STATE_IS), and(whereArgs, ADD));
            values.put(SyncColumns.SYNC_STATE, UPDATE);
            return rows + db.update(table, values, and(and(where, STATE_IS_NOT), STATE_IS_NOT),
                    and(and(whereArgs, ADD), DELETE));
        }
        if (uriCode == SYNC_IN || uriCode == SYNC_ACK) {
            values.put(SyncColumns.SYNC_STATE, SYNCED);
        }
        return db.update(table, values, where, whereArgs);
    }

    public static int deleteSynced(int uriCode, SQLiteDatabase db, String table, String where,
            String[] whereArgs) {
        if (uriCode == CLIENT) {
            int rows = db.delete(table, and(where, STATE_IS), and(whereArgs, ADD));
            ContentValues deleted = new ContentValues();
            deleted.put(SyncColumns.SYNC_STATE, DELETE);
            return rows + db.update(table, deleted, and(where, STATE_IS_NOT), and(whereArgs, DELETE));
        }
        return db.delete(table, where, whereArgs);
    }

    public static Cursor querySynced(int uriCode, SQLiteDatabase db, String table, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        switch (uriCode) {
        case CLIENT:
            selection = and(selection, STATE_IS_NOT);
            selectionArgs = and(selectionArgs, DELETE);
            break;
        case SYNC_OUT_ADDS:
        case SYNC_OUT_UPDATES:
        case SYNC_OUT_DELETES:
            selection = and(selection, STATE_IS);
            selectionArgs = and(selectionArgs, uriCode == SYNC_OUT_ADDS ? ADD
                    : uriCode == SYNC_OUT_UPDATES ? UPDATE : DELETE);
            break;
        }
        return db.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    private static String and(String where, String condition) {
        return where == null || where.length() == 0 ? condition : "(" + where + ") AND " + condition;
    }

    private static String[] and(String[] args, int state) {
        String[] all = args == null ? new String[1] : Arrays.copyOf(args, args.length + 1);
        all[all.length - 1] = String.valueOf(state);
        return all;
    }
}
