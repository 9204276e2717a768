package com.bn.nook.util;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.provider.MediaStore$Docs;
import android.util.Log;

import com.bn.gpb.sync.v2.SyncGPB;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.platform.PlatformIface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Caches the product eans and file paths in the locker so that queries against
 * whether it is in the locker at any one point are no longer needed.
 * 
 * The refresh will query into the database to grab a cursor and fill up the
 * cache.
 * 
 */
public class LockerEanCache
{
    /**
     * Static, process-wide cache. Every method is static and the class is never instantiated.
     */
    private static final String TAG = LockerEanCache.class.getSimpleName();

    /*
     * Action requesting a refresh of the cache.
     */
    public static final String INTENT_REFRESH_CACHE = "com.bn.nook.intent.action.refresh.cache";
    /*
     * Broadcast sent after the cache is refreshed.
     */
    public static final String CACHE_REFRESHED_BROADCAST = "com.bn.nook.locker.ean.cache.refreshed";

    /**
     * Maps EAN to the product in the locker.
     */
    private static Map<String, Product> sEansOnDevice = Collections.synchronizedMap(new HashMap<String, Product>());

    /*
     * Maps Read-in-Store EANs to their downloaded file paths.
     */
    private static final Map<String, String> sInStoreEansDownloaded = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Mutable public static, starts empty. This class never reads it.
     */
    public static String sEanConfirm = "";

    /**
     * Both flags are volatile because the service thread writes them while other threads read
     * them.
     */
    private static volatile boolean sInitialized = false;
    /**
     * False from the start of a refresh until the new map has been installed. It stays false if
     * the query returns a null cursor.
     */
    private static volatile boolean sReadyToQuery = false;

    /**
     * Private constructor so this class is not instantiated.
     */
    private LockerEanCache()
    {

    }

    /**
     * Initialize the cache the very first time, only if it has not been
     * initialized.
     * 
     * @param c
     *            Context
     */
    public static synchronized void initialize(Context c)
    {
        // Synchronized, so concurrent callers start at most one initial refresh. sInitialized is
        // set as soon as the service is started, before any data has loaded.
        if (sInitialized)
            return;

        refresh(c);
        sInitialized = true;
    }

    public static boolean isReadyToQuery()
    {
        return sReadyToQuery;
    }

    public static boolean isInitialized()
    {
        return sInitialized;
    }

    /**
     * Refreshes the local ean and file paths in the cache.
     * 
     * @param c
     *            The context
     */
    public static void refresh(Context c)
    {
        // Cleared before the service starts, so readers see the cache as stale until populateCache
        // finishes.
        sReadyToQuery = false;

        // Fire off a service so that we do not hog the UI thread to refresh.
        Intent serviceIntent = new Intent(c, LockerEanCacheService.class);
        c.startService(serviceIntent);
    }

    /**
     * Populate the cache async-ly.
     * 
     * @param resolver
     *            the content resolver.
     */
    private static void populateCache(ContentResolver resolver)
    {
        // Built off to the side and swapped in whole, so readers never see a half-filled map.
        final Map<String, Product> eansOnDevice = Collections.synchronizedMap(new HashMap<String, Product>());
        final String[] projection;

        // The package name column is only queried on non-Gossamer platforms
        projection = PlatformIface.GOSSAMER ? new String[]
            { "ean", "product_type", "_data", "purchase_status", "lending_state",
                    "lenderPartyType", "isDownloadable", "isSample" } : new String[]
            { "ean", "product_type", "_data", "purchase_status", "lending_state",
                    "lenderPartyType", "isDownloadable", "isSample",
                    "packageName", };
        // Column indices below depend on this projection order. Index 8 exists only when not
        // GOSSAMER.
        final Cursor cursor = resolver.query(MediaStore$Docs.Products.INTERNAL_CONTENT_URI, projection, null, null, null);
        if (cursor != null)
        {
            while (cursor.moveToNext())
            {
                final String ean = cursor.getString(0);
                
                // A NULL column, or any value other than 1, counts as false.
                final boolean isDownloadable = !cursor.isNull(6)
                        && cursor.getInt(6) == 1;
                final boolean isSample = !cursor.isNull(7)
                        && cursor.getInt(7) == 1;

                ParcelableProduct.ManualBuilder builder = new ParcelableProduct.ManualBuilder()
                        .setEan(ean)
                        .setProductType(cursor.getInt(1))
                        .setLocalFilePathRaw(cursor.getString(2))
                        .setPurchaseStatus(
                                cursor.getInt(3))
                        .setLendingState(cursor.getInt(4))
                        .isInLocker(true)
                        .setLendPartyTypeRaw(cursor.isNull(5) ? Product.LEND_PARTY_UNKNOWN : 
                            cursor.getInt(5))
                        .isDownloadable(isDownloadable)
                        .isSample(isSample);
                if (!PlatformIface.GOSSAMER)
                {
                    builder.setAppPackageNameRaw(cursor.getString(8));
                }
                // If an EAN appears on more than one row, the later row replaces the earlier one.
                eansOnDevice.put(ean, builder.create());
            }
            cursor.close();

            // Now, atomically swap the local variables with the now, populated
            // cache values so that callers of containsEan do not have to wait.
            final Map<String, Product> oldEansOnDevice = sEansOnDevice;
            // A single reference assignment, so readers get either the old map or the new one.
            // Entries added by the insert methods into the old map are lost here.
            sEansOnDevice = eansOnDevice;
            // Help GC
            oldEansOnDevice.clear();
            sReadyToQuery = true;
        }
    }

    /**
     * Lookup method to get a product based off of the EAN.
     * 
     * @param ean
     *            the EAN to lookup.
     * @return a {@link Product}
     */
    public static Product getProduct(String ean)
    {
        // Returns null when the EAN is absent, including while a refresh is running and the map is
        // still the previous one.
        return sEansOnDevice.get(ean);
    }

    /**
     * Quick lookup method to check if a given EAN is in the cache.
     * 
     * @param ean
     *            the EAN to co-relate a field for.
     * @return if the EAN is in the cache.
     */
    public static boolean containsEan(String ean)
    {
        return sEansOnDevice.containsKey(ean);
    }

    /**
     * Inserts an EAN of recently purchased product into the cache with default
     * values until the cache is next refreshed.
     * 
     * @param ean
     */
    public static void insertRecentlyPurchasedEan(String ean)
    {
        // Placeholder entry with product type TYPE_EBOOK and no file path. The next refresh replaces it
        // with the stored data.
        final Product p = new ParcelableProduct.ManualBuilder()
            .setEan(ean)
            .setProductType(Product.TYPE_EBOOK)
            .setPurchaseStatus(Product.PURCHASE_STATUS_ACTIVE)
            .setLendingState(Product.LENDING_STATE_NONE)
            .setLocalFilePathRaw(null)
            .isInLocker(true)
            .isSample(false)
            .setLendPartyTypeRaw(Product.LEND_PARTY_UNKNOWN) // No party type
            .isDownloadable(true)
            .create();
        sEansOnDevice.put(ean, p);
    }

    /**
     * Inserts a downloaded product that has been added to the locker. This lets
     * the client UI know of product additions ASAP.
     * 
     * @param ean
     * @param productType
     * @param localFilePath
     */
    public static void insertDownloadedProduct(String ean, int productType, String localFilePath)
    {
        final Product p = new ParcelableProduct.ManualBuilder()
                .setEan(ean)
                .setProductType(productType)
                .setPurchaseStatus(Product.PURCHASE_STATUS_ACTIVE)
                .setLendingState(Product.LENDING_STATE_NONE)
                .setLocalFilePathRaw(localFilePath)
                .isInLocker(true)
                .isSample(false)
                .setLendPartyTypeRaw(Product.LEND_PARTY_UNKNOWN) // No party type
                .isDownloadable(true)
                .create();
        sEansOnDevice.put(ean, p);
    }

    /**
     * For locker installed Apps, quickly insert them.
     * 
     * @param ean
     * @param appPackageName
     */
    public static void insertInstalledApp(String ean, String appPackageName)
    {
        // TYPE_APP is the type that getValidFilePathOrPackageName checks for.
        final Product p = new ParcelableProduct.ManualBuilder()
            .setEan(ean)
            .setProductType(Product.TYPE_APP)
            .setPurchaseStatus(Product.PURCHASE_STATUS_ACTIVE)
            .setLendingState(Product.LENDING_STATE_NONE)
            .setAppPackageNameRaw(appPackageName)
            .setLocalFilePathRaw(null)
            .isInLocker(true)
            .isSample(false)
            .setLendPartyTypeRaw(Product.LEND_PARTY_UNKNOWN)
            .isDownloadable(true)
            .create();
        sEansOnDevice.put(ean, p);
    }

    /**
     * Retrieves a file path of the given EAN, provided the file path is valid.
     * For apps the package name is returned.
     * 
     * @param ean
     *            the eean of the product.
     * @return the package name of an app, or the local file path of the
     *         product if valid, else returns null.
     */
    public static String getValidFilePathOrPackageName(String ean)
    {
        final Product product = sEansOnDevice.get(ean);
        if (product != null)
        {
            // For TYPE_APP the package name is returned without any check that it is installed.
            if (product.getProductType() == Product.TYPE_APP)
            {
                return product.getAppPackageName();
            }
            
            final String path = product.getLocalFilePath();
            // A path is returned only if the file is still on disk. Otherwise the result is null.
            if (FileUtils.doesFileExist(path))
            {
                return path;
            }
        }
        return null;
    }

    /**
     * Quick check to see if the product has been purchased and it is not a
     * borrowed title, if a locker EAN cache is available.
     * 
     * @param ean
     *            the EAN
     * @return if a product has been purchased.
     */
    public static boolean isPurchasedAndNotBorrowed(String ean)
    {
        final Product product = sEansOnDevice.get(ean);
        if (product != null)
        {
            // Borrowed titles are excluded even when their status is ACTIVE.
            return product.getPurchaseStatus() == SyncGPB.PurchaseStatus.ACTIVE_STATUS.getNumber()
                && !product.isBorrowed();
        }
        else
            return false; // default to false if not in cache
    }

    /**
     * Quick check to see if a product is allowed to be purchased...
     * 
     * @param ean
     *            the EAN
     * @return if the product is purchasable, true if not in cache.
     */
    public static boolean isPurchasable(String ean)
    {
        final Product product = sEansOnDevice.get(ean);
        if (product != null)
        {
        	// Unknown EANs are treated as purchasable, the opposite default from the other checks.
        	Log.d(TAG, "ean: " + ean + "isPurchasable:" + product.isPurchasable());
            return product.isPurchasable();          
        }
        else
            return true; // default to true if not in cache
    }

    /*
     * this function is used for get disabled active purchase product status,
     * not add a independent cache of disabled status, reuse lockerEanCache.
     */
    public static boolean isDisabledFreeTrial(String ean)
    {
        final Product product = sEansOnDevice.get(ean);
        if (product != null)
        {

            // Compares the purchase status against DISABLED_STATUS. Any other status, or a missing
            // EAN, gives false.
            return product.getPurchaseStatus() == SyncGPB.PurchaseStatus.DISABLED_STATUS
                    .getNumber();
        }
        else
            return false; // default to false if not in cache
    }

    /**
     * Checks if the product is a lent-out book to a friend.
     * 
     * @param ean
     *            the EAN to check.
     * @return if the book has been lent out to a friend.
     */
    public static boolean isLent(String ean)
    {
        final Product product = sEansOnDevice.get(ean);
        if (product != null)
        {
            // A pending lend counts as lent.
            return product.getLendingState() == Product.LENDING_STATE_LENT
                    || product.getLendingState() == Product.LENDING_STATE_PENDINGLEND;
        }
        else
            return false; // default false if not in locker.
    }

    /**
     * A read in store file path of an EAN, if it exists.
     * 
     * @param ean
     *            the EAN
     * @return the local file path.
     */
    public static String getInStoreEan(String ean)
    {
        // Kept apart from the locker map, and a refresh never touches it. Entries change only
        // through the put, remove and clear methods.
        return sInStoreEansDownloaded.get(ean);
    }

    /**
     * Checks is an EAN is read-in store.
     * 
     * @param ean
     *            the EAN
     * @return whether it is a read-in store product.
     */
    public static boolean containsInStoreEan(String ean)
    {
        return sInStoreEansDownloaded.containsKey(ean);
    }

    /**
     * Adds a product to the read-in store cache.
     * 
     * @param ean
     *            the EAN
     * @param localFilepath
     *            the file path
     */
    public static void putInStoreEan(String ean, String localFilepath)
    {
        sInStoreEansDownloaded.put(ean, localFilepath);
    }

    /**
     * Removes a product from the Read-in store cache.
     * 
     * @param ean
     */
    public static void removeInStoreEan(String ean)
    {
        sInStoreEansDownloaded.remove(ean);
    }

    /**
     * Clears Read-in-Store cache
     */
    public static void clearInStoreEans()
    {
        sInStoreEansDownloaded.clear();
    }

    /**
     * Service that fills the cache off the UI thread.
     */
    public static class LockerEanCacheService extends IntentService
    {
        /**
         * Constructor
         */
        public LockerEanCacheService()
        {
            super("LockerEanCacheService");
        }

        /*
         * (non-Javadoc)
         * @see android.app.IntentService#onBind(android.content.Intent)
         */
        @Override
        public IBinder onBind(Intent arg0)
        {
            return null;
        }

        /*
         * (non-Javadoc)
         * @see
         * android.app.IntentService#onHandleIntent(android.content.Intent)
         */
        @Override
        protected void onHandleIntent(Intent intent)
        {
            // IntentService runs this on its worker thread, so the provider query stays off the UI
            // thread.
            populateCache(getContentResolver());

            // Notify listeners that the cache has been refreshed.
            Intent broadcast = new Intent();
            broadcast.setAction(CACHE_REFRESHED_BROADCAST);
            // Sent even when the cursor was null and the cache was not replaced, so listeners
            // should check isReadyToQuery.
            getApplicationContext().sendBroadcast(broadcast);

            // IntentService stops itself once no later request is queued.
        }
    }
}
