package com.bn.nook.cloud.iface;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore$Docs;
import android.util.Log;

import com.bn.gpb.GpbCommons;
import com.bn.gpb.productinfo.ProductInfo;
import com.bn.gpb.sync.SyncGPB;
import com.google.protobuf.ByteString;

import java.util.List;

/**
 * This class defines the main connection points between the sync
 * components and the app level cloud service handler.  All
 * registered sync adapters should be returned with an implementation
 * of {@link #createAllSyncAdapters(SyncManagerIface)}.
 *
 */
public abstract class CloudServiceHandler {

    /**
     * The log tag is the simple name of this base class, so subclasses that log through TAG share
     * it.
     */
    protected static final String TAG = CloudServiceHandler.class.getSimpleName();


    /**
     * A list of sync adapters that the app supports.
     *
     * @param syncManager The sync manager interface associated with the app
     * that houses all of the sync adapters.
     *
     * @return A list of {@link SyncAdapter} objects, one instantiated for each
     * sync category.
     */
    public abstract SyncAdapter[] createAllSyncAdapters(SyncManagerIface syncManager);

    /**
     * Remove a CC column entry for the DB and delete the
     * downloaded and un-decrypted file.
     *
     * @param context A valid context.
     * @param cc_reject_column_value The ean of the rejected item.
     *
     * @return {@code true} if there was a non-null column value,
     * {@code false} otherwise.
     */
    public abstract boolean clearRejectedItem(Context context,
            String cc_reject_column_value);

    /**
     * Delete all files related to ean.
     *
     * @param context A valid context.
     * @param productType The product type that defines the sub path into the resource directory.
     * @param ean The unique identifier of the item to delete.
     * @param file_path The full path + file name of the ebook to delete.
     * @param obs_file_path  The full path of the obs file to delete.
     * @param thumbNail_file_path The full path + file name of the cover image to delete.
     * @param contentType The content type of the item.
     */
    public abstract void deleteItemFiles(Context context,
                                         ProductInfo.ProductTypeV1 productType,
                                         String ean,
                                         String file_path,
                                         String obs_file_path,
                                         String thumbNail_file_path,
                                         String contentType);

    /**
     * Send and intent to display an error to the system UI.
     * @param context A valid context.
     * @param ean ean of book being processed.
     * @param errCode The error displayed.
     * @param alrt_title Alert title.
     * @param alrt_msg Alert message.
     * @param alrt_button Alert button text.
     */
    public abstract void displayCloudError(Context context,
            String ean,
            int errCode,
            String alrt_title,
            String alrt_msg,
            String alrt_button);


    /**
     * Get the last known delivery id of an item from the local product data.
     *
     * @param context A valid context.
     * @param ean Unique identifier of the item to pull data for.
     * @param def_val The default value if none is found in the DB.
     *
     * @return The last known delivery id of the item identified by the ean.  If a value
     * cannot be found, {@code def_val} will be returned.
     */
    public abstract long getDeliveryIdFromLocalProductData(Context context,
                                                           String ean,
                                                           long def_val);


    /**
     * Get the lend id of an item from the local product data.
     *
     * @param context A valid context.
     * @param ean Unique identifier of the item to pull data for.
     * @param def_val The default value of the lend id.
     *
     * @return The last known lend id of the item identified by the ean.  If a value
     * cannot be found, {@code def_val} will be returned.
     */
    public abstract long getLendIdFromLocalProductData(Context context,
            String ean,
            long def_val);
    
    /**
     * Fetch the download values from the local product data.
     *
     * @param context A valid context.
     * @param ean Unique identifier of the item to pull data for.
     * @param include_personal_doc_info Set to true if a personal doc value is desired, false if
     * just the download values are needed.
     *
     * @return A {@link DownloadValues} object for the passed in ean.
     * 
     * @see DownloadValues#ean
     * @see DownloadValues#versionCode
     */
    public abstract DownloadValues getDownloadValuesFromLocalProductData(Context context,
                                                     String ean,
                                                     boolean include_personal_doc_info);

    /**
     * Returns the download values for every item, not only one ean.
     */
    public abstract List<CloudServiceHandler.DownloadValues> getAllDownloadValuesFromLocalProductData(Context context);

    /**
     *  download the thumb nail images to the covers directory
     *
     * @param context A valid context.
     */
    public abstract void downloadThumbNailImages(Context context);

    /**
     * Broadcast a download intent for the passed in ean.
     *
     * @param context A valid context.
     * @param ean Unique identifier of the item to pull data for.
     * @param url Download url for specified ean.
     * @param extrasInfo A string representing "extra" information.
     * @param delivery_id Next version for this ean.
     * @param licence_file An opaque licence object needed by some
     * apps such as ePub.
     * @param download_just_obs_file
     * @param product_type The product type returned by sync for this item.
     * @param contentType contentType The content type returned by the sync.
     * @param csRcvrClassName The class name to send the intent to for download.
     * @param csRcvrPkgName
     * @param install_on_screen_off
     */
    public abstract void sendDownloadIntent(Context context,
                                            String ean,
                                            String url,
                                            String extrasInfo,
                                            long delivery_id,
                                            ByteString licence_file,
                                            boolean download_just_obs_file,
                                            int product_type,
                                            String contentType,
                                            String csRcvrClassName,
                                            String csRcvrPkgName,
                                            boolean install_on_screen_off);

    /**
     * Called from the final sendDownloadIntent whenever a request is rejected before the download
     * intent is built, so listeners hear about the failure.
     */
    public abstract void sendDownloadRequestFailedIntent(Context context,
            String ean);

    /**
     * Broadcast a download intent for the passed in ean.  If the ean
     * has no url is cannot be downloaded.
     *
     * The download url is built from the "BASE_URL" and "EPUB" entries;
     * any other entry is passed on as extras info.
     *
     * @param context A valid context.
     * @param ean Unique identifier of the item to pull data for.
     * @param urlArray The download url entries.
     * @param delivery_id Next version for this ean.
     * @param licence_file An opaque licence object needed by some
     * apps such as ePub.
     * @param download_just_obs_file
     * @param product_type The product type returned by sync for this item.
     * @param contentType contentType The content type returned by the sync.
     * @param csRcvrPkgName
     * @param csRcvrClassName The class name to send the intent to for download.
     * @param install_on_screen_off
     */
    public final void sendDownloadIntent(Context context,
                                            String ean,
            List<GpbCommons.DownloadURLV1> urlArray,
                                            long delivery_id,
                                            ByteString licence_file,
                                            boolean download_just_obs_file,
                                            int product_type,
                                            String contentType,
                                            String csRcvrPkgName,
                                            String csRcvrClassName,
                                            boolean install_on_screen_off){

        // A delivery id of zero or less is treated as invalid. The failure intent is sent and
        // nothing is downloaded.
        if (delivery_id <= 0) {
            Log.e(CloudServiceHandler.TAG, "sendDownloadIntent: deliveryId is invalid." +
                    " WILL NOT TRIGGER DOWNLOAD: for ean = " + ean +
                    " deliveryId = " + delivery_id + " productType = " + product_type);
            sendDownloadRequestFailedIntent(context, ean);
            return;
        }


        // Empty strings act as "not yet seen" markers for the loop below.
        String repositoryPath = "";
        String repositoryFileName = "";
        String extrasInfo = "";

        // Only the first BASE_URL and the first EPUB entry are used. A repeated entry, like any
        // other key, falls into the else branch and overwrites extrasInfo, so only the last such
        // entry is kept. For example, BASE_URL "a", EPUB "b", X "c", X "d" gives the url "ab" and
        // the extras "d".
        for(GpbCommons.DownloadURLV1 url:urlArray){
            if(repositoryPath.length() == 0 && url.getKey().equals("BASE_URL")){
                repositoryPath = url.getUrl();
            }
            else if(repositoryFileName.length() == 0 && url.getKey().equals("EPUB")){
                repositoryFileName = url.getUrl();
            }
            else{
                extrasInfo = url.getUrl();
            }
        }

        // With no BASE_URL or EPUB entry, the missing part is empty, so the url can be just the
        // file name, just the base, or empty.
        String url =  repositoryPath + repositoryFileName;

        // Joined urls shorter than 5 characters, including an empty url from an empty urlArray,
        // are rejected the same way as a bad delivery id.
        if (url.length() < 5) {
            Log.e(CloudServiceHandler.TAG, "sendDownloadIntent: download URL is invalid." +
                    " WILL NOT TRIGGER DOWNLOAD for ean = " + ean +
                    " url = " + url);
            sendDownloadRequestFailedIntent(context, ean);
            return;
        }

        // Parameter order differs between the two overloads: this one takes package then class,
        // the abstract one takes class then package. The swap here lines them up.
        sendDownloadIntent(context,ean,url,extrasInfo,delivery_id,licence_file,download_just_obs_file,
                product_type,contentType,csRcvrClassName, csRcvrPkgName,install_on_screen_off);
    }


    /**
     * Get the local read positionLuid associated with the passed in ean.
     *
     * @param context A valid context.
     * @param ean The unique identifier of the item to get the read
     * position luid for.
     *
     * @return The read position luid for the specified item if found,
     * {@code null} otherwise.
     */
    public abstract String getReadPositionLuid(Context context,
            String ean);



    /**
     * Get the local read position row associated with the given ean value.
     *
     * @param context A valid context.
     * @param ean The unique identifier of the item to get the read position for.
     *
     * @return The read position for the specified item if found, {@code null} otherwise.
     */
    public abstract Cursor getReadPositionRow(Context context,
                                                String ean);

    /**
     * Get the local read position associated with the given ean value.
     *
     * @param context A valid context.
     * @param ean The unique identifier of the item to get the read position for.
     *
     * @return The read position for the specified item if found, {@code null} otherwise.
     */
    public abstract String getReadPositionValue(Context context,
                                                String ean);

    /**
     * Record the ebook content UUID for an ean.
     *
     * @param context A valid context.
     * @param ean The unique identifier of the item to record the ebook content UUID for.
     * @param uuid The UUID of the ebook downloaded.
     */
    public abstract void updateEbookKey(Context context,
            String ean,
            String uuid);


    /**
     * Initiate cleanup code after a download completed successfully.
     *
     * @param context A valid context.
     * @param ean The unique identifier of the item downloaded.
     * @param personal_doc_val
     * @param uuid The uuid of the installed ebook
     */
    public abstract void onDownloadComplete(Context context,
                                            String ean,
                                            String personal_doc_val,
                                            String uuid);

    /**
     * For devices that need to cycle the sync bring up to shake out
     * wifi beyond the defaults.
     *
     * @return {@code true} if the wifi needs to be cycled down
     * then up again BEFORE the last sync retry.
     */
    public boolean cycleWifiBeforeLastAutoSyncRetry() {
        // By default the wifi is never cycled. Devices that need it override this method.
        return false;
    }
    
    /**
     * Populates the passed in content values with data for the
     * "extras_info" column.
     * 
     * @param productInfoV2
     *        The {@link com.bn.gpb.productinfo.v2.ProductInfo.LibraryProductV2} from 'localProductInfo'
     * @param localContentValues
     *        The contenvalues list to populate to modify
     * 
     */
    public abstract void getExtrasInfoValues(
            com.bn.gpb.productinfo.v2.ProductInfo.LibraryProductV2 productInfoV2, ContentValues localContentValues);
    
    /**
     * Cause the deleted product to be removed from our content provider.
     * First the locker status is updated to deleted.
     * Next the product row is deleted.
     * Then a sync is issued to complete the delete process.
     * 
     * @param context A valid context.
     * @param ean The id for the product to delete.
     */
    public void doDeleteProduct(final Context context, final String ean) {
        // The uri and selection are final so the background thread can use them.
        final Uri uri = MediaStore$Docs.Products.INTERNAL_CONTENT_URI_CLIENT;
        final String where = "ean = ?";
        final String whereArgs[] = {ean};
        
        // The provider calls run on a background thread, so the caller is not blocked. The method
        // returns before the delete is done.
        new Thread("DeleteProductThread") {
            @Override
            public void run() {
                // Update the status just incase our sync fails, so it doesn't show up again in the library.
                ContentValues values = new ContentValues();
                // The status is marked deleted before the row is removed. If the delete or the
                // later sync fails, the item still stays out of the library.
                values.put("locker_status", SyncGPB.DisplaytStatus.DELETED.toString());
                context.getContentResolver().update(uri, values, where, whereArgs);
        
                int count = context.getContentResolver().delete(uri, where, whereArgs);
                // Files are removed and a sync is sent only if a row was actually deleted. A
                // second delete for the same ean does nothing more.
                if (count > 0) {
                    // Only the ean is known here. Every other argument is null, so implementations
                    // must accept null paths and product type.
                    deleteItemFiles(context, null, ean, null, null, null, null);
					Intent syncIntent = new Intent(CloudIntents.ACTION_BN_DO_SYNC);
					// Only the library-object category is synced, which completes the delete on
					// the server side.
					syncIntent.putExtra(CloudIntents.EXTRA_BN_DO_SYNC_CATEGORY, SyncGPB.SyncCategoryType.LIBRARYOBJECT.getNumber());
					context.sendBroadcast(syncIntent);
                }
            };
        }.start();
    }
    
    /**
     * Plain holder with public mutable fields, filled by the getDownloadValues methods.
     */
    public static class DownloadValues {
        public String ean;
        public int versionCode;
        public int productType;
        public long lockerDeliveryId;
    }

    // Whether installs may run with the screen off.
    public static boolean k_installOnScreenOff = true;
}
