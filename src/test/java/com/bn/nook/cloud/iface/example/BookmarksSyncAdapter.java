/*
 * Moves bookmarks between the Bookmarks provider and the cloud, keyed by each row's luid. The base
 * SyncAdapter calls the gather methods to build outgoing SyncItems from the sync-out URIs, with
 * the data columns as JSON for adds and updates. Incoming adds, updates, conflicts and deletes are
 * written through the sync-in URI. Acks mark or remove rows through the sync-ack URI. The
 * duplicate hooks name the URI and columns removeDuplicateRows uses after incoming adds.
 */
package com.bn.nook.cloud.iface.example;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.SyncColumns;

import com.bn.gpb.sync.SyncGPB.SyncAction;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.gpb.sync.SyncGPB.SyncItem;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.db.Bookmarks;
import com.bn.nook.db.Bookmarks.Columns;
import com.google.protobuf.ByteString;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Example: the sync adapter of the bookmarks category. A bookmark's SyncItem carries its luid and,
 * for adds and updates, its columns as a JSON object.
 */
public class BookmarksSyncAdapter extends SyncAdapter {
    /**
     * The columns carried in the JSON value in both directions; luid travels as the item's own
     * field. Changing this list changes what is sent and what is read back.
     */
    private static final String[] DATA = {Columns.EAN, Columns.PAGENUMBER, Columns.BOOKDNA, Columns.OFFSETRMSDK,
            Columns.SNIPPET, Columns.LASTUPDATED};
    /**
     * Every incoming write and every ack finds its rows by luid.
     */
    private static final String BY_LUID = SyncColumns.LUID + "=?";

    public BookmarksSyncAdapter(SyncManagerIface manager) {
        super(SyncCategoryType.BOOKMARK, manager);
    }

    @Override
    public List<SyncItem.Builder> gatherOutgoingAdds() {
        // Adds and updates carry the row values; deletes carry only the luid.
        return gather(Bookmarks.CONTENT_URI_SYNC_OUT_ADDS, true);
    }

    @Override
    public List<SyncItem.Builder> gatherOutgoingUpdates() {
        return gather(Bookmarks.CONTENT_URI_SYNC_OUT_UPDATES, true);
    }

    @Override
    public List<SyncItem.Builder> gatherOutgoingDeletes() {
        return gather(Bookmarks.CONTENT_URI_SYNC_OUT_DELETES, false);
    }

    /**
     * Reads every column of the rows at uri (null projection); an empty cursor gives an empty
     * list. A missing column makes getColumnIndexOrThrow throw instead of sending incomplete
     * items.
     */
    private List<SyncItem.Builder> gather(Uri uri, boolean withValue) {
        List<SyncItem.Builder> items = new ArrayList<SyncItem.Builder>();
        Cursor c = getContentResolver().query(uri, null, null, null, null);
        try {
            while (c.moveToNext()) {
                SyncItem.Builder item = SyncItem.newBuilder().setLuid(c.getString(c.getColumnIndexOrThrow(SyncColumns.LUID)));
                if (withValue) {
                    JSONObject value = new JSONObject();
                    for (String column : DATA) {
                        // Values are read with getString, so a page number of 12 goes out as "12".
                        // A null column is put as null, which removes the key from the JSONObject.
                        value.put(column, c.getString(c.getColumnIndexOrThrow(column)));
                    }
                    item.setValue(ByteString.copyFromUtf8(value.toString()));
                }
                items.add(item);
            }
        } catch (JSONException e) {
            // A JSON failure ends the whole gather instead of returning a partial list; the cursor
            // is still closed by the finally block.
            throw new IllegalStateException(e);
        } finally {
            c.close();
        }
        return items;
    }

    @Override
    protected boolean processIncomingAdds(List<SyncItem> incomingAdds, boolean transactionRequired) {
        boolean success = true;
        for (SyncItem item : incomingAdds) {
            ContentValues values = read(item, SyncAction.ADD);
            // values != null is tested first, so an unreadable item is never inserted. success
            // comes last so that one failure does not skip the remaining inserts by short-circuit.
            success = values != null && getContentResolver().insert(Bookmarks.CONTENT_URI_SYNC_IN, values) != null
                    && success;
        }
        // An add of a bookmark the device has already (its ack was lost) leaves two rows of one luid.
        removeDuplicateRows();
        return success;
    }

    @Override
    protected boolean processIncomingUpdates(List<SyncItem> incomingUpdates, boolean transactionRequired) {
        // Returns false when any item's value can't be read; the readable ones are still applied.
        return update(incomingUpdates);
    }

    /** The cloud's version wins: it replaces the reader's change, which then no longer goes out. */
    @Override
    protected boolean processIncomingConflicts(List<SyncItem> incomingConflicts, boolean transactionRequired) {
        return update(incomingConflicts);
    }

    private boolean update(List<SyncItem> items) {
        boolean success = true;
        for (SyncItem item : items) {
            ContentValues values = read(item, SyncAction.UPDATE);
            if (values == null) {
                success = false;
            } else {
                // The updated row count is not checked, so an update for a luid with no row is not
                // reported as a failure.
                getContentResolver().update(Bookmarks.CONTENT_URI_SYNC_IN, values, BY_LUID, new String[] {item.getLuid()});
            }
        }
        return success;
    }

    @Override
    protected boolean processIncomingDeletes(List<SyncItem> incomingDeletes, boolean transactionRequired) {
        for (SyncItem item : incomingDeletes) {
            // A luid with no row deletes nothing, and the result is true in every case.
            getContentResolver().delete(Bookmarks.CONTENT_URI_SYNC_IN, BY_LUID, new String[] {item.getLuid()});
        }
        return true;
    }

    /** The row values of an item, or null, reported to the manager, when its value can't be read. */
    private ContentValues read(SyncItem item, SyncAction action) {
        try {
            // An empty or non-JSON value throws JSONException and lands in the catch below.
            JSONObject value = new JSONObject(item.getValue().toStringUtf8());
            ContentValues values = new ContentValues();
            values.put(SyncColumns.LUID, item.getLuid());
            for (String column : DATA) {
                // A key missing from the JSON becomes null, matching the removed key of a null
                // column when it was sent.
                values.put(column, value.optString(column, null));
            }
            return values;
        } catch (JSONException e) {
            // Reports the failed luid with its action to the manager, and the caller treats the
            // null as a failure.
            reportLuidProcessingError(item.getLuid(), action);
            return null;
        }
    }

    /** The cloud has the reader's add or update. */
    @Override
    protected void processSuccessAcks(List<String> successAcks) {
        // Success and conflict acks both mark the row synced.
        markSynced(successAcks);
    }

    /** The cloud kept its own version, which comes in as a conflict. */
    @Override
    protected void processConflictAcks(List<String> conflictAcks) {
        markSynced(conflictAcks);
    }

    private void markSynced(List<String> luids) {
        for (String luid : luids) {
            // The empty values change no column; it is the ack URI that makes the provider record
            // the ack.
            getContentResolver().update(Bookmarks.CONTENT_URI_SYNC_ACK, new ContentValues(), BY_LUID, new String[] {luid});
        }
    }

    @Override
    protected void processDeleteAcks(List<String> deleteAcks) {
        for (String luid : deleteAcks) {
            // Removes the row whose delete the cloud confirmed.
            getContentResolver().delete(Bookmarks.CONTENT_URI_SYNC_ACK, BY_LUID, new String[] {luid});
        }
    }

    @Override
    public void removeAllLocalData() {
        // A null selection deletes every row, through the same sync-in URI that incoming deletes
        // use.
        getContentResolver().delete(Bookmarks.CONTENT_URI_SYNC_IN, null, null);
    }

    @Override
    protected Uri getContentUriForFindingDuplicateRows() {
        // removeDuplicateRows queries this URI, finds duplicates by luid and tells rows apart by
        // _id.
        return Bookmarks.CONTENT_URI_DUPLICATE_ROWS_WITH_SAME_LUID;
    }

    @Override
    protected String getColumnForFindingDuplicateRows() {
        return SyncColumns.LUID;
    }

    @Override
    protected String getColumnForIdentifyingRows() {
        return BaseColumns._ID;
    }
}
