/*
 * Stand-in for the device's cloud sync and download service, which apps reach by broadcasts (the actions
 * and extras of com.bn.nook.cloud.iface.CloudIntents) and which answers by broadcasts. It works on the
 * running CloudStore's locker and the docs provider's products table, one request at a time on its own
 * thread:
 * - init.sync and do.sync (of the library or of everything) send the rows the app changed through the
 *   client URI up to the locker (archive, unarchive, delete), then write the locker into the products
 *   table; sync.event broadcasts (category and status: 2 running, 0 done, 1 failed) come before and after.
 *   A row gets the item's lending state (its LendStatus number) as lending_state, a sample's row isSample
 *   and its full product's EAN as productEAN; an app's row gets the launcher activity (MAIN/LAUNCHER) of
 *   its package as className, null while not installed. When that writes or drops rows, the app's locker cache
 *   service is started by its refresh action (util.LockerEanCache.INTENT_REFRESH_CACHE) for the app's package.
 * - do.download fetches the product's file from its locker URL into the downloads folder of the built-in
 *   storage, sets the row's _data, and broadcasts what the platform's DownloadConsts name: the request,
 *   progress in percent, completion with the file's path and product type, or failure.
 * - do.delete takes the item out of the locker and drops its row and file.
 * - do.check.forupdates writes the locker's app versions and the installed ones (PackageManager) into the
 *   app rows, and answers with ...done (failed when the locker can't be read).
 * DeviceHost registers it for requests().
 */
package com.bn.cloud;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore$Docs;
import android.provider.SyncColumns;

import com.bn.gpb.productinfo.v2.ProductInfo.LibraryProductV2;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.gpb.sync.SyncGPB.DisplaytStatus;
import com.bn.gpb.sync.SyncGPB.SyncCategoryType;
import com.bn.nook.cloud.iface.CloudIntents;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.core.Constants;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.LockerEanCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SyncDownloadService extends BroadcastReceiver {
    private static final Uri PRODUCTS = MediaStore$Docs.Products.INTERNAL_CONTENT_URI;

    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "SyncDownloadService");
        thread.setDaemon(true);
        return thread;
    });

    /** The requests the service takes. */
    public static IntentFilter requests() {
        IntentFilter filter = new IntentFilter(CloudIntents.ACTION_BN_INIT_SYNC);
        filter.addAction(CloudIntents.ACTION_BN_DO_SYNC);
        filter.addAction(CloudIntents.ACTION_BN_DO_DOWNLOAD);
        filter.addAction(CloudIntents.ACTION_BN_DO_DELETE);
        filter.addAction(CloudIntents.ACTION_BN_DO_CHECK_FOR_UPDATES);
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        final Context app = context.getApplicationContext();
        final Intent request = new Intent(intent);
        final PendingResult pending = goAsync();
        mWorker.execute(() -> {
            try {
                serve(app, request);
            } finally {
                pending.finish();
            }
        });
    }

    private void serve(Context context, Intent request) {
        CloudStore store = CloudStore.running();
        switch (request.getAction()) {
        case CloudIntents.ACTION_BN_INIT_SYNC:
        case CloudIntents.ACTION_BN_DO_SYNC: {
            int category = request.getIntExtra(CloudIntents.EXTRA_BN_DO_SYNC_CATEGORY, SyncManagerIface.SYNC_ALL_CATEGORIES);
            syncEvent(context, category, SyncManagerIface.SYNC_STATUS_RUNNING);
            boolean synced = true;
            if (category == SyncManagerIface.SYNC_ALL_CATEGORIES || category == SyncCategoryType.LIBRARYOBJECT.getNumber()) {
                synced = store != null && syncLocker(context, store);
            }
            syncEvent(context, category, synced ? SyncManagerIface.SYNC_STATUS_SUCCEEDED : SyncManagerIface.SYNC_STATUS_FAILED);
            break;
        }
        case CloudIntents.ACTION_BN_DO_DOWNLOAD:
            download(context, store, request.getStringExtra(CloudIntents.EXTRA_BN_DO_DOWNLOAD_EAN),
                    request.getIntExtra(CloudIntents.EXTRA_BN_DO_DOWNLOAD_PRODUCT_TYPE, 1),
                    request.getBooleanExtra(CloudIntents.EXTRA_BN_DO_DOWNLOAD_APP_UPDATE, false));
            break;
        case CloudIntents.ACTION_BN_DO_DELETE: {
            String ean = request.getStringExtra(CloudIntents.EXTRA_BN_DELETE_OP_EAN);
            if (store != null && store.removeLockerItem(ean)) {
                dropRow(context.getContentResolver(), ean);
            }
            break;
        }
        case CloudIntents.ACTION_BN_DO_CHECK_FOR_UPDATES: {
            Intent done = new Intent(CloudIntents.ACTION_BN_DO_CHECK_FOR_UPDATES_DONE);
            done.putExtra(CloudIntents.EXTRA_BN_DO_CHECK_FOR_UPDATES_FAILED, store == null || !syncLocker(context, store));
            context.sendBroadcast(done);
            break;
        }
        default:
            break;
        }
    }

    private static void syncEvent(Context context, int category, int status) {
        Intent event = new Intent(CloudIntents.ACTION_BN_SYNC_EVENT);
        event.putExtra(CloudIntents.EXTRA_BN_SYNC_EVENT_CATEGORY, category);
        event.putExtra(CloudIntents.EXTRA_BN_SYNC_EVENT_STATUS, status);
        context.sendBroadcast(event);
    }

    /** Sends the app's locker changes up, then writes the locker into the products table; false when refused. */
    private static boolean syncLocker(Context context, CloudStore store) {
        ContentResolver resolver = context.getContentResolver();
        if (store.locker() == null) {
            return false;
        }
        try (Cursor changed = resolver.query(PRODUCTS, new String[] {"ean", "locker_status"},
                SyncColumns.SYNC_STATE + " != 0 AND locker_status IS NOT NULL", null, null)) {
            while (changed.moveToNext()) {
                DisplaytStatus status = DisplaytStatus.valueOf(changed.getString(1));
                if (status == DisplaytStatus.DELETED) {
                    store.removeLockerItem(changed.getString(0));
                } else {
                    store.setLockerStatus(changed.getString(0), status);
                }
            }
        }
        ContentValues sent = new ContentValues();
        sent.put(SyncColumns.SYNC_STATE, 0);
        resolver.update(PRODUCTS, sent, SyncColumns.SYNC_STATE + " != 0", null);

        List<CloudStore.LockerItem> locker = store.locker();
        if (locker == null) {
            return false;
        }
        Set<String> eans = new HashSet<>();
        boolean changed = false;
        for (CloudStore.LockerItem item : locker) {
            eans.add(item.ean);
            ContentValues row = rowOf(context.getPackageManager(), item, store.product(item.ean));
            if (resolver.update(PRODUCTS, row, "ean = ?", new String[] {item.ean}) == 0) {
                resolver.insert(PRODUCTS, row);
            }
            changed = true;
        }
        try (Cursor rows = resolver.query(PRODUCTS, new String[] {"ean"}, "locker_status IS NOT NULL", null, null)) {
            while (rows.moveToNext()) {
                if (!eans.contains(rows.getString(0))) {
                    dropRow(resolver, rows.getString(0));
                    changed = true;
                }
            }
        }
        if (changed) {
            context.startService(new Intent(LockerEanCache.INTENT_REFRESH_CACHE).setPackage(context.getPackageName()));
        }
        return true;
    }

    /** A locker item's products row: the item, the catalog's details, and for an app the installed version. */
    private static ContentValues rowOf(PackageManager packages, CloudStore.LockerItem item, ProductV2 product) {
        ContentValues row = new ContentValues();
        row.put("ean", item.ean);
        row.put("product_type", item.productType);
        row.put("locker_status", item.status.name());
        row.put("isDownloadable", item.downloadUrl != null ? 1 : 0);
        row.put("lending_state", item.lendStatus != null ? item.lendStatus.getNumber() : null);
        row.put("isSample", item.fullProductEan != null ? 1 : 0);
        row.put("productEAN", item.fullProductEan);
        if (item.packageName != null) {
            row.put("packageName", item.packageName);
            row.put("appVersionCode", item.versionCode);
            int installed = 0;
            try {
                PackageInfo info = packages.getPackageInfo(item.packageName, 0);
                installed = info.versionCode;
                row.put("installedVersionString", info.versionName);
                ResolveInfo launcher = packages.resolveActivity(new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(item.packageName), 0);
                row.put("className", launcher != null ? launcher.activityInfo.name : null);
            } catch (PackageManager.NameNotFoundException notInstalled) {
                row.putNull("installedVersionString");
                row.putNull("className");
            }
            row.put("installedVersionCode", installed);
        }
        if (product != null) {
            row.put("title", product.getTitlesCount() > 0 ? product.getTitles(0) : null);
            CloudUtils.getAuthorValues(LibraryProductV2.newBuilder()
                    .addAllContributors(product.getContributorsList()).build(), row);
            row.put("publisher", product.getPublisher());
            row.put("date_published", product.getPublishedDate() / 1000);
            row.put("short_synopsis", product.getShortSynopsis());
            row.put("format_code", product.getFormatCode());
            row.put("lendable", product.getIsLendable() ? 1 : 0);
            CloudUtils.getImageURLs(product.hasImages() ? product.getImages() : null, row);
            if (product.getExtrasInfo().hasVersionName()) {
                row.put("version", product.getExtrasInfo().getVersionName());
            }
        }
        return row;
    }

    /** Drops the row of the EAN and its downloaded file. */
    private static void dropRow(ContentResolver resolver, String ean) {
        try (Cursor row = resolver.query(PRODUCTS, new String[] {"_data"}, "ean = ?", new String[] {ean}, null)) {
            while (row.moveToNext()) {
                if (row.getString(0) != null) {
                    new File(row.getString(0)).delete();
                }
            }
        }
        resolver.delete(PRODUCTS, "ean = ?", new String[] {ean});
    }

    private static void download(Context context, CloudStore store, String ean, int productType, boolean appUpdate) {
        PlatformIface.DownloadConsts dl = PlatformIface.getImpl().DownloadConsts;
        Intent requested = new Intent(dl.ACTION_DOWNLOAD_REQUEST);
        requested.putExtra(dl.EXTRA_REQ_EAN, ean);
        requested.putExtra(dl.EXTRA_REQ_PRODUCT_TYPE, productType);
        requested.putExtra(dl.EXTRA_APP_UPDATE_SCREEN_OFF, appUpdate);
        context.sendBroadcast(requested);

        CloudStore.LockerItem item = store == null ? null : store.lockerItem(ean);
        int status = dl.ERROR_RESOURCE_NOT_FOUND;
        if (item != null && item.downloadUrl != null) {
            String name = item.downloadUrl.substring(item.downloadUrl.lastIndexOf('/') + 1);
            File folder = new File(com.bn.os.Environment.getInternalStorageDirectory(), Constants.BN_DOWNLOADS_FOLDER_NAME);
            File file = new File(folder, ean + name.substring(Math.max(0, name.lastIndexOf('.'))));
            try {
                folder.mkdirs();
                fetch(context, dl, ean, appUpdate, item.downloadUrl, file);
                ContentValues row = new ContentValues();
                row.put("_data", file.getPath());
                row.put("_size", file.length());
                context.getContentResolver().update(PRODUCTS, row, "ean = ?", new String[] {ean});
                Intent done = new Intent(dl.ACTION_POST_DOWNLOAD_BROADCAST);
                done.putExtra(dl.EXTRA_DOWNLOADED_EAN, ean);
                done.putExtra(dl.EXTRA_DOWNLOADED_PATH, file.getPath());
                done.putExtra(dl.EXTRA_REQ_PRODUCT_TYPE, productType);
                context.sendBroadcast(done);
                return;
            } catch (FileNotFoundException e) {
                file.delete();
            } catch (IOException e) {
                file.delete();
                status = dl.ERROR_FILE_SYSTEM_ERROR;
            }
        }
        Intent failed = new Intent(dl.ACTION_BROADCAST_FAILED_DOWNLOAD);
        failed.putExtra(dl.EXTRA_FAILED_EAN, ean);
        failed.putExtra(dl.EXTRA_FAILED_STATUS, status);
        context.sendBroadcast(failed);
    }

    /** Copies the URL's content to the file, broadcasting each new whole percent. */
    private static void fetch(Context context, PlatformIface.DownloadConsts dl, String ean, boolean appUpdate,
            String url, File file) throws IOException {
        URLConnection connection = new URL(url).openConnection();
        long length = connection.getContentLengthLong();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            long done = 0;
            int percent = -1;
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
                done += n;
                int now = length > 0 ? (int) (done * 100 / length) : 0;
                if (now != percent) {
                    percent = now;
                    Intent progress = new Intent(dl.ACTION_BROADCAST_PROGRESS_FOR_EAN);
                    progress.putExtra(dl.EXTRA_DOWNLOADING_EAN, ean);
                    progress.putExtra(dl.EXTRA_DOWNLOADING_PERCENT, percent);
                    progress.putExtra(dl.EXTRA_DOWNLOADING_STATUS, dl.STATUS_DOWNLOADING);
                    progress.putExtra(dl.EXTRA_APP_UPDATE_SCREEN_OFF, appUpdate);
                    context.sendBroadcast(progress);
                }
            }
        }
    }
}
