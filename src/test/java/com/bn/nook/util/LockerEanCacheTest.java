/*
 * Tests LockerEanCache, a static cache of the locker. Product rows are inserted through the docs
 * content provider, then the service that initialize starts is run by hand, and the cache is
 * queried once it reports ready. Static state is reset after each test so each test begins as a
 * new process would. The last case registers a callback with the purchase-download-install
 * manager, then sends download broadcasts and checks what the cache learns from them.
 */
package com.bn.nook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore$Docs;

import com.bn.gpb.sync.SyncGPB.LendPartyType;
import com.bn.nook.model.PdiState;
import com.bn.nook.model.PurchaseDownloadInstallCallback;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.Product;
import com.bn.nook.platform.PlatformIface;

import java.io.File;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LockerEanCacheTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The cache lives as long as the process; each test begins as a fresh one. */
    @After
    public void endProcess() {
        // Without this reset the next test's initialize would find the cache already set up; the
        // in-store map is static as well, so it is cleared separately.
        ReflectionHelpers.setStaticField(LockerEanCache.class, "sInitialized", false);
        LockerEanCache.clearInStoreEans();
    }

    /**
     * Each argument becomes one column of a Products row; tests pass -1 as the party for rows with
     * no lending, and 1 or 0 for the downloadable and sample flags.
     */
    private void locker(String ean, int type, String data, int purchase, int lending, int party, int downloadable,
            int sample, String packageName) {
        ContentValues values = new ContentValues();
        values.put("ean", ean);
        values.put("product_type", type);
        values.put("_data", data);
        values.put("purchase_status", purchase);
        values.put("lending_state", lending);
        values.put("lenderPartyType", party);
        values.put("isDownloadable", downloadable);
        values.put("isSample", sample);
        values.put("packageName", packageName);
        // Inserting through the resolver puts the row where the cache's service finds it during
        // initialize.
        app.getContentResolver().insert(MediaStore$Docs.Products.INTERNAL_CONTENT_URI, values);
    }

    /** Initializes the cache as a new process would, and runs the service it starts. */
    private Intent initialize() throws InterruptedException {
        // Reset first so initialize runs its setup even if an earlier call in this test already
        // marked it done.
        ReflectionHelpers.setStaticField(LockerEanCache.class, "sInitialized", false);
        LockerEanCache.initialize(app);
        // Started services come out in order, and entries without a component are skipped until
        // the cache's own service appears.
        Intent started = shadowOf(app).getNextStartedService();
        // the application's bind of the file download service (from its own thread) is recorded among them too
        while (started.getComponent() == null) {
            started = shadowOf(app).getNextStartedService();
        }
        assertEquals(LockerEanCache.LockerEanCacheService.class.getName(), started.getComponent().getClassName());
        // Robolectric only records started services, so the cache stays unready until the service
        // is built and run by hand.
        assertFalse(LockerEanCache.isReadyToQuery());
        // Creating the service and delivering one start command is the step that loads the locker.
        Robolectric.buildService(LockerEanCache.LockerEanCacheService.class, started).create().startCommand(0, 1);
        // Polls up to 500 times at 10 ms, about five seconds, because readiness can come after
        // startCommand returns; callers assert readiness themselves.
        for (int i = 0; i < 500 && !LockerEanCache.isReadyToQuery(); i++) {
            Thread.sleep(10);
        }
        return started;
    }

    @Test
    public void initializeStartsTheServiceThatReadsTheLockerFromTheDocsProvider() throws InterruptedException {
        // One row with purchase status 1, downloadable, not a sample, and no lending (party -1).
        locker("9780000000001", 1, null, 1, 0, -1, 1, 0, null);

        initialize();

        assertTrue(LockerEanCache.isInitialized());
        assertTrue(LockerEanCache.isReadyToQuery());
        assertTrue(LockerEanCache.containsEan("9780000000001"));
        assertFalse(LockerEanCache.containsEan("9780000000002"));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The refresh broadcast is expected to be the last one sent once loading completes.
        assertEquals(LockerEanCache.CACHE_REFRESHED_BROADCAST, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void queriesAnswerFromTheLockerRows() throws Exception {
        // A real temp file gives the owned row a path that exists; the gone row points at a name
        // beside it that was never created, so its lookup returns null.
        File book = File.createTempFile("owned", ".epub");
        locker("owned", 1, book.getPath(), 1, 0, -1, 1, 0, null);
        locker("gone", 1, book.getPath() + ".deleted", 1, 0, -1, 1, 0, null);
        locker("sample", 1, null, 1, 0, -1, 0, 1, null);
        // These rows give the party by Product constants, while the two after them store it by the
        // sync protobuf's LendPartyType numbers; both must give the same answers.
        locker("lent", 1, null, 1, Product.LENDING_STATE_LENT, Product.LEND_PARTY_LENDER, 1, 0, null);
        locker("offered", 1, null, 1, Product.LENDING_STATE_PENDINGLEND, Product.LEND_PARTY_LENDER, 1, 0, null);
        locker("borrowed", 1, null, 1, Product.LENDING_STATE_BORROWED, Product.LEND_PARTY_LENDEE, 1, 0, null);
        // the party as the sync stores it, by the cloud's numbers
        locker("lent out", 1, null, 1, Product.LENDING_STATE_LENT, LendPartyType.LENDER.getNumber(), 1, 0, null);
        locker("lent to me", 1, null, 1, Product.LENDING_STATE_BORROWED, LendPartyType.LENDEE.getNumber(), 1, 0, null);
        // Product type 2 with purchase status 2 is the row expected to read as a disabled free
        // trial; the type 4 row has no file and answers with its package name.
        locker("trial", 2, null, 2, 0, -1, 1, 0, null);
        locker("app", 4, null, 1, 0, -1, 1, 0, "com.example.app");

        initialize();

        assertTrue(LockerEanCache.getProduct("owned").isDownloadable());
        assertFalse(LockerEanCache.getProduct("sample").isDownloadable());
        assertTrue(LockerEanCache.getProduct("sample").isSample());
        assertEquals(book.getPath(), LockerEanCache.getValidFilePathOrPackageName("owned"));
        assertNull(LockerEanCache.getValidFilePathOrPackageName("gone"));
        assertEquals("com.example.app", LockerEanCache.getValidFilePathOrPackageName("app"));
        // Both a completed and a pending lend count as lent, and a borrowed row does not.
        assertTrue(LockerEanCache.isLent("lent"));
        assertTrue(LockerEanCache.isLent("offered"));
        assertFalse(LockerEanCache.isLent("borrowed"));
        assertTrue(LockerEanCache.isPurchasedAndNotBorrowed("owned"));
        assertFalse(LockerEanCache.isPurchasedAndNotBorrowed("borrowed"));
        assertFalse(LockerEanCache.isPurchasedAndNotBorrowed("unknown"));
        // Purchasable means not owned outright: samples, borrowed books, unknown EANs and books
        // lent to this reader are purchasable, while owned and lent-out ones are not.
        assertFalse(LockerEanCache.isPurchasable("owned"));
        assertTrue(LockerEanCache.isPurchasable("sample"));
        assertTrue(LockerEanCache.isPurchasable("borrowed"));
        assertTrue(LockerEanCache.isPurchasable("unknown"));
        assertFalse(LockerEanCache.isPurchasable("lent out"));
        assertTrue(LockerEanCache.isPurchasable("lent to me"));
        assertTrue(LockerEanCache.isDisabledFreeTrial("trial"));
        assertFalse(LockerEanCache.isDisabledFreeTrial("owned"));
    }

    @Test
    public void downloadsThatThePdiManagerHearsOfUpdateTheCache() throws Exception {
        initialize();
        // Clearing the singleton makes getInstance create a new manager instead of reusing one
        // from an earlier test.
        ReflectionHelpers.setStaticField(PurchaseDownloadInstallManager.class, "sInstance", null);
        // The callback ignores state changes; only the broadcasts' effect on the cache is checked.
        PurchaseDownloadInstallCallback callback = new PurchaseDownloadInstallCallback() {
            @Override
            public void onStateChanged(String ean, PdiState newState) {
            }
        };
        PurchaseDownloadInstallManager.getInstance().registerCallback(app, callback);
        // Action and extra names come from the platform implementation, so the intents match
        // whatever this platform's receivers listen for.
        PlatformIface.DownloadConsts consts = PlatformIface.getImpl().DownloadConsts;
        File file = File.createTempFile("download", ".epub");

        // Two in-store downloads come first, then a failure for the second, then a normal download
        // with a product type; the failure must remove read-there again, and in-store EANs must
        // stay out of the main locker set.
        app.sendBroadcast(new Intent(consts.ACTION_POST_DOWNLOAD_BROADCAST).putExtra(consts.EXTRA_CATEGORY, "instore")
                .putExtra(consts.EXTRA_DOWNLOADED_EAN, "read-here").putExtra(consts.EXTRA_DOWNLOADED_PATH, "/store/a.epub"));
        app.sendBroadcast(new Intent(consts.ACTION_POST_DOWNLOAD_BROADCAST).putExtra(consts.EXTRA_CATEGORY, "instore")
                .putExtra(consts.EXTRA_DOWNLOADED_EAN, "read-there").putExtra(consts.EXTRA_DOWNLOADED_PATH, "/store/b.epub"));
        app.sendBroadcast(new Intent(consts.ACTION_BROADCAST_FAILED_DOWNLOAD).putExtra(consts.EXTRA_CATEGORY, "instore")
                .putExtra(consts.EXTRA_FAILED_EAN, "read-there"));
        app.sendBroadcast(new Intent(consts.ACTION_POST_DOWNLOAD_BROADCAST).putExtra(consts.EXTRA_DOWNLOADED_EAN, "bought")
                .putExtra(consts.EXTRA_REQ_PRODUCT_TYPE, 1).putExtra(consts.EXTRA_DOWNLOADED_PATH, file.getPath()));
        // Broadcasts are delivered on the main looper, so nothing reaches the cache until the
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("/store/a.epub", LockerEanCache.getInStoreEan("read-here"));
        assertFalse(LockerEanCache.containsInStoreEan("read-there"));
        assertFalse(LockerEanCache.containsEan("read-here"));
        assertEquals(file.getPath(), LockerEanCache.getValidFilePathOrPackageName("bought"));
        assertFalse(LockerEanCache.isPurchasable("bought"));
        // Unregistering leaves the static manager with no callback from this test.
        PurchaseDownloadInstallManager.getInstance().unregisterCallback(callback);
    }
}
