/*
 * Drives the example's bookmarks sync adapter under Robolectric the way the device's sync service
 * would. Incoming items are queued with the receiveIncoming calls, applied by processIncoming and
 * closed with completeSyncProcessing. Reader edits go through the client URI, are collected by the
 * gatherOutgoing calls and are settled by acks, then processAcks and completeAckProcessing. A stub
 * SyncManagerIface hands the adapter the resolver, context and handler, and records each reported
 * item error in a shared list; its other methods throw, so an adapter reaching them fails the
 * test. The last two tests check the handler's download and product-delete broadcasts instead.
 */
package com.bn.nook.cloud.iface.example;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore$Docs;

import com.bn.gpb.GpbCommons.DownloadURLV1;
import com.bn.gpb.sync.SyncGPB.SyncAction;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.gpb.sync.SyncGPB.SyncItem;
import com.bn.nook.cloud.iface.CloudIntents;
import com.bn.nook.cloud.iface.CloudServiceHandler;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.db.Bookmarks;
import com.google.protobuf.ByteString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device's sync service running the example's bookmarks category, and the reader writing bookmarks. */
@RunWith(RobolectricTestRunner.class)
public class BookmarksSyncTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final CloudServiceHandler handler = new ExampleCloudServiceHandler();
    /**
     * Each item error the adapter reports, as "luid category action", e.g. "x BOOKMARK ADD"; tests
     * assert it is empty or exactly one entry.
     */
    private final List<String> errors = new ArrayList<String>();
    /**
     * Set again in setUp, so each test starts from a fresh adapter over a fresh provider.
     */
    private SyncAdapter adapter;

    /** The sync service, as far as a sync adapter asks it. */
    private final SyncManagerIface manager = new SyncManagerIface() {
        public boolean reportLuidProcessingError(String luid, SyncCategoryType categoryId, SyncAction actionType) {
            // Returns the result of List.add, which for an ArrayList is true.
            return errors.add(luid + " " + categoryId + " " + actionType);
        }
        public ContentResolver getContentResolver() { return resolver; }
        public Context getContext() { return app; }
        public CloudServiceHandler getCloudServiceHandler() { return handler; }
        // The methods from here down throw, so a bookmarks round that asked for downloads, an
        // anchor reset or another category's adapter would fail the test.
        public boolean triggerDownloads() { throw new UnsupportedOperationException(); }
        public void resetCategoryAnchor(SyncCategoryType categoryId) { throw new UnsupportedOperationException(); }
        public void updateDownloadInfo(String ean, long deliveryId, int type) { throw new UnsupportedOperationException(); }
        public String getDownloadInfoMediaType() { throw new UnsupportedOperationException(); }
        public String getDownloadInfoAnalytics() { throw new UnsupportedOperationException(); }
        public boolean useDownloadManager() { throw new UnsupportedOperationException(); }
        public String getRecevierClassName() { throw new UnsupportedOperationException(); }
        public void doDownload(String eans, long deliveryId, int type, boolean update, boolean user) {
            throw new UnsupportedOperationException();
        }
        public SyncAdapter getSyncAdapter(SyncCategoryType categoryId) { throw new UnsupportedOperationException(); }
    };

    @Before
    public void setUp() {
        // Registers the example provider under the contract's authority, so every resolver call on
        // Bookmarks URIs in these tests reaches the bookmarks table.
        Robolectric.setupContentProvider(BookmarksProvider.class, Bookmarks.AUTHORITY);
        // The tests take the first adapter the example handler builds to be the bookmarks one.
        adapter = handler.createAllSyncAdapters(manager)[0];
    }

    private static SyncItem item(String luid, int page) {
        // A negative page yields a value that is not JSON, to make one item fail; otherwise e.g.
        // item("b", 20) carries {"ean":"9780000000001","pagenumber":20}.
        String value = page < 0 ? "not json" : "{\"ean\":\"9780000000001\",\"pagenumber\":" + page + "}";
        return SyncItem.newBuilder().setLuid(luid).setValue(ByteString.copyFromUtf8(value)).build();
    }

    /** What the reader writes: a bookmark of a page, or its page changed, or the bookmark removed. */
    private void write(String luid, int page) {
        ContentValues values = new ContentValues();
        values.put(Bookmarks.Columns.PAGENUMBER, page);
        // A null luid inserts a new row, whose luid comes from the table's column default; a
        // negative page deletes the rows with that luid; any other page updates them.
        if (luid == null) {
            resolver.insert(Bookmarks.CONTENT_URI_CLIENT, values);
        } else if (page < 0) {
            resolver.delete(Bookmarks.CONTENT_URI_CLIENT, "luid=?", new String[] {luid});
        } else {
            resolver.update(Bookmarks.CONTENT_URI_CLIENT, values, "luid=?", new String[] {luid});
        }
    }

    /** Each row of the table, "luid:page", sorted. */
    private List<String> rows() {
        List<String> rows = new ArrayList<String>();
        // Reads through the sync-in URI, and the list is sorted afterwards so the provider's row
        // order does not matter to the comparisons.
        Cursor c = resolver.query(Bookmarks.CONTENT_URI_SYNC_IN, new String[] {"luid", "pagenumber"}, null, null, null);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + ":" + c.getInt(1));
        }
        c.close();
        Collections.sort(rows);
        return rows;
    }

    private static List<String> sent(List<SyncItem.Builder> items) {
        List<String> sent = new ArrayList<String>();
        for (SyncItem.Builder item : items) {
            // A delete carries no value, so it shows as the bare luid, e.g. "c".
            sent.add(item.getLuid() + (item.hasValue() ? " " + item.getValue().toStringUtf8() : ""));
        }
        return sent;
    }

    @Test
    public void syncServiceRunsTheBookmarksCategoryBothWays() {
        // Four synced rows at page 1 to start, so the reader's edits below have rows to change and
        // remove.
        for (String luid : new String[] {"b", "c", "d", "f"}) {
            adapter.receiveIncomingAdd(item(luid, 1));
        }
        assertTrue(adapter.processIncoming(true));
        adapter.completeSyncProcessing();

        // The reader adds a page-7 bookmark, moves b to page 20, removes c and moves d to page 41.
        write(null, 7);
        write("b", 20);
        write("c", -1);
        write("d", 41);

        List<SyncItem.Builder> adds = adapter.gatherOutgoingAdds();
        // The new row's luid was made by the table, so the test reads it from the first outgoing
        // add.
        String added = adds.get(0).getLuid();
        // Outgoing values carry pagenumber as a quoted string; the new row's add has only
        // pagenumber because write set no ean.
        String value = "\"ean\":\"9780000000001\",\"pagenumber\":\"";
        assertEquals(List.of(added + " {\"pagenumber\":\"7\"}"), sent(adds));
        assertEquals(List.of("b {" + value + "20\"}", "d {" + value + "41\"}"), sent(adapter.gatherOutgoingUpdates()));
        assertEquals(List.of("c"), sent(adapter.gatherOutgoingDeletes()));

        // Success for the new row and b, a delete ack for c and a conflict for d; once processAcks
        // and completeAckProcessing run, nothing is left to send.
        adapter.receiveSuccessAck(added);
        adapter.receiveSuccessAck("b");
        adapter.receiveDeleteAck("c");
        adapter.receiveConflictAck("d");
        adapter.processAcks();
        adapter.completeAckProcessing();
        assertTrue(adapter.gatherOutgoingAdds().isEmpty());
        assertTrue(adapter.gatherOutgoingUpdates().isEmpty());
        assertTrue(adapter.gatherOutgoingDeletes().isEmpty());

        // The cloud's answer: d comes back as a conflict at page 40, f is updated, b is deleted
        // and e is added.
        adapter.receiveIncomingConflict(item("d", 40));
        adapter.receiveIncomingUpdate(item("f", 60));
        adapter.receiveIncomingDelete(item("b", 0));
        adapter.receiveIncomingAdd(item("e", 5));
        assertTrue(adapter.receivedIncomingItems());
        assertTrue(adapter.processIncoming(true));
        adapter.completeSyncProcessing();

        assertFalse(adapter.receivedIncomingItems());
        // b and c are gone, d holds the cloud's 40 instead of the reader's 41, e and f are the
        // cloud's, and the reader's own row keeps page 7.
        List<String> rows = new ArrayList<String>(List.of("d:40", "e:5", "f:60", added + ":7"));
        Collections.sort(rows);
        assertEquals(rows, rows());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void incomingRunsDeletesAddsUpdatesConflictsAndAFailedItemFailsTheRoundAlone() {
        // Queued out of order; the expected a:2 and c:3 hold only if deletes run first, then adds,
        // updates and conflicts: a is deleted (no row), added at 1, updated to 2; c is added at 1,
        // updated to 2, then set to 3 by the conflict.
        adapter.receiveIncomingConflict(item("c", 3));
        adapter.receiveIncomingUpdate(item("c", 2));
        adapter.receiveIncomingUpdate(item("a", 2));
        adapter.receiveIncomingAdd(item("x", -1));
        adapter.receiveIncomingAdd(item("a", 1));
        adapter.receiveIncomingAdd(item("c", 1));
        adapter.receiveIncomingDelete(item("a", 0));

        // The one unreadable add, x, makes the round return false and is reported, while every
        // other item still lands.
        assertFalse(adapter.processIncoming(false));
        assertEquals(List.of("a:2", "c:3"), rows());
        assertEquals(List.of("x BOOKMARK ADD"), errors);
    }

    @Test
    public void anAddTheDeviceHasAlreadyLeavesOneRowOfTheLuidAsSynced() {
        ContentValues mine = new ContentValues();
        mine.put("luid", "k");
        mine.put(Bookmarks.Columns.PAGENUMBER, 1);
        // The reader's own row with luid k, written through the client URI before the cloud sends
        // the same luid.
        resolver.insert(Bookmarks.CONTENT_URI_CLIENT, mine);
        adapter.receiveIncomingAdd(item("k", 1));
        adapter.receiveIncomingAdd(item("m", 2));
        // Each add arrives twice; the table must still end with one row per luid.
        adapter.receiveIncomingAdd(item("k", 1));
        adapter.receiveIncomingAdd(item("m", 2));

        assertTrue(adapter.processIncoming(true));
        assertEquals(List.of("k:1", "m:2"), rows());
        // No outgoing add shows that the reader's k row now counts as synced.
        assertTrue(adapter.gatherOutgoingAdds().isEmpty());
    }

    private static DownloadURLV1 url(String key, String url) {
        return DownloadURLV1.newBuilder().setKey(key).setUrl(url).build();
    }

    @Test
    public void downloadGoesToTheBaseUrlAndEpubAndABadDeliveryIdOrUrlFails() {
        List<DownloadURLV1> urls = List.of(url("BASE_URL", "https://cloud.invalid/files/"), url("EPUB", "book.epub"),
                url("BASE_URL", "https://other.invalid/"), url("COVER", "cover.jpg"));
        handler.sendDownloadIntent(app, "E1", urls, 7, null, false, 1, "epub", "com.example", "com.example.Download", false);
        // A delivery id of 0 and, in the next call, a list with no BASE_URL each end in a
        // failed-download broadcast.
        handler.sendDownloadIntent(app, "E2", urls, 0, null, false, 1, "epub", "com.example", "com.example.Download", false);
        handler.sendDownloadIntent(app, "E3", List.of(url("EPUB", "a.ep")), 7, null, false, 1, "epub", "com.example",
                "com.example.Download", false);

        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last three broadcasts follow the three calls' order: the E1 download, then the E2
        // and E3 failures.
        Intent download = sent.get(sent.size() - 3);
        assertEquals("com.example/com.example.Download", download.getComponent().flattenToString());
        assertEquals("E1", download.getStringExtra("com.bn.nook.download.req_ean"));
        assertEquals("https://cloud.invalid/files/book.epub", download.getStringExtra("com.bn.nook.download.req_base_url"));
        assertEquals(7, download.getLongExtra("com.bn.nook.download.req_item_id", 0));
        for (int i = 1; i <= 2; i++) {
            Intent failed = sent.get(sent.size() - 3 + i);
            assertEquals("com.bn.nook.download.FAILED_DOWNLOAD", failed.getAction());
            assertEquals("E" + (i + 1), failed.getStringExtra("com.bn.nook.download.FAILED_EAN"));
        }
    }

    @Test
    public void deletedProductLeavesTheDocsProviderAndTheLibraryIsSynced() throws InterruptedException {
        // An active library product with ean E9 in the docs provider, for the handler to delete.
        ContentValues product = new ContentValues();
        product.put("ean", "E9");
        product.put("locker_status", "ACTIVE");
        resolver.insert(MediaStore$Docs.Products.INTERNAL_CONTENT_URI_CLIENT, product);

        handler.doDeleteProduct(app, "E9");
        // The delete runs on a thread named DeleteProductThread; joining it by name makes the
        // checks below wait for it, and if it has already ended the loop finds nothing to wait on.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("DeleteProductThread")) {
                thread.join();
            }
        }

        Cursor c = resolver.query(MediaStore$Docs.Products.INTERNAL_CONTENT_URI, null, "ean=?", new String[] {"E9"}, null);
        assertEquals(0, c.getCount());
        c.close();
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The library category is asked to sync after the row is gone, by the last broadcast.
        Intent sync = sent.get(sent.size() - 1);
        assertEquals(CloudIntents.ACTION_BN_DO_SYNC, sync.getAction());
        assertEquals(SyncManagerIface.SYNC_CATEGORY_LIBRARY, sync.getIntExtra(CloudIntents.EXTRA_BN_DO_SYNC_CATEGORY, 0));
    }
}
