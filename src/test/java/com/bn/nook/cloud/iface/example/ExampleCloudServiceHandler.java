/*
 * Answers the sync service's calls for an app whose only synced data is its bookmarks. It supplies
 * the single bookmarks adapter and turns download requests and failures into broadcasts named by
 * the platform's DownloadConsts. It deletes an item's files on request. Every question about local
 * product data gets the default or empty answer.
 */
package com.bn.nook.cloud.iface.example;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;

import com.bn.gpb.productinfo.ProductInfo;
import com.bn.gpb.productinfo.v2.ProductInfo.LibraryProductV2;
import com.bn.nook.cloud.iface.CloudServiceHandler;
import com.bn.nook.cloud.iface.SyncAdapter;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.platform.PlatformIface;
import com.google.protobuf.ByteString;

import java.io.File;
import java.util.Collections;
import java.util.List;

/**
 * Example: the cloud service handler of an app whose synced data is its bookmarks. The sync service
 * gets the app's adapters here, and downloads go to the download service by broadcast. The app keeps
 * no product data of its own, so the questions about it get their defaults.
 */
public class ExampleCloudServiceHandler extends CloudServiceHandler {
    /**
     * Taken once when the class loads; its DownloadConsts supply the action and extra names of the
     * broadcasts below.
     */
    private static final PlatformIface spf = PlatformIface.getImpl();

    @Override
    public SyncAdapter[] createAllSyncAdapters(SyncManagerIface syncManager) {
        // The sync manager is passed on to the adapter, which reports to it.
        return new SyncAdapter[] {new BookmarksSyncAdapter(syncManager)};
    }

    @Override
    public void sendDownloadIntent(Context context, String ean, String url, String extrasInfo, long delivery_id,
            ByteString licence_file, boolean download_just_obs_file, int product_type, String contentType,
            String csRcvrClassName, String csRcvrPkgName, boolean install_on_screen_off) {
        // The broadcast carries the EAN, base URL, delivery id and product type.
        Intent intent = new Intent(spf.DownloadConsts.ACTION_DOWNLOAD_REQUEST);
        // Setting the class name makes the intent explicit, so only the named receiver in the
        // named package gets it.
        intent.setClassName(csRcvrPkgName, csRcvrClassName);
        intent.putExtra(spf.DownloadConsts.EXTRA_REQ_EAN, ean);
        intent.putExtra(spf.DownloadConsts.EXTRA_REQ_BASE_URL, url);
        // delivery_id is a long, so it is stored as a long extra and must be read back as one.
        intent.putExtra(spf.DownloadConsts.EXTRA_REQ_ITEM_ID, delivery_id);
        intent.putExtra(spf.DownloadConsts.EXTRA_REQ_PRODUCT_TYPE, product_type);
        context.sendBroadcast(intent);
    }

    @Override
    public void sendDownloadRequestFailedIntent(Context context, String ean) {
        // This broadcast names no receiver and carries only the EAN.
        Intent intent = new Intent(spf.DownloadConsts.ACTION_BROADCAST_FAILED_DOWNLOAD);
        intent.putExtra(spf.DownloadConsts.EXTRA_FAILED_EAN, ean);
        context.sendBroadcast(intent);
    }

    @Override
    public void deleteItemFiles(Context context, ProductInfo.ProductTypeV1 productType, String ean, String file_path,
            String obs_file_path, String thumbNail_file_path, String contentType) {
        // Null paths are skipped because new File(null) throws. The result of delete is ignored,
        // so an already missing file is not an error.
        for (String path : new String[] {file_path, obs_file_path, thumbNail_file_path}) {
            if (path != null) {
                new File(path).delete();
            }
        }
    }

    @Override
    public boolean clearRejectedItem(Context context, String cc_reject_column_value) {
        // Nothing is cleared, so the result is always false.
        return false;
    }

    @Override
    public void displayCloudError(Context context, String ean, int errCode, String alrt_title, String alrt_msg,
            String alrt_button) {
    }

    @Override
    public long getDeliveryIdFromLocalProductData(Context context, String ean, long def_val) {
        // With no product data of its own, the caller's default is returned; the lend id below
        // works the same way.
        return def_val;
    }

    @Override
    public long getLendIdFromLocalProductData(Context context, String ean, long def_val) {
        return def_val;
    }

    @Override
    public DownloadValues getDownloadValuesFromLocalProductData(Context context, String ean,
            boolean include_personal_doc_info) {
        // No local download values exist, so the answer is null; the list form below is empty.
        return null;
    }

    @Override
    public List<DownloadValues> getAllDownloadValuesFromLocalProductData(Context context) {
        return Collections.emptyList();
    }

    @Override
    public void downloadThumbNailImages(Context context) {
    }

    @Override
    public String getReadPositionLuid(Context context, String ean) {
        // No read positions are kept, so the luid, row and value lookups all return null.
        return null;
    }

    @Override
    public Cursor getReadPositionRow(Context context, String ean) {
        return null;
    }

    @Override
    public String getReadPositionValue(Context context, String ean) {
        return null;
    }

    @Override
    public void updateEbookKey(Context context, String ean, String uuid) {
    }

    @Override
    public void onDownloadComplete(Context context, String ean, String personal_doc_val, String uuid) {
    }

    @Override
    public void getExtrasInfoValues(LibraryProductV2 productInfoV2, ContentValues localContentValues) {
    }
}
