/*
 * Stand-in for the device's file download service (package and bind action
 * "com.bn.nook.affiledownloadservice"), which apps bind to through the AIDL interface
 * com.bn.nook.filedownloadservice.IAFFileDownloadService. It downloads a URL (file: or http: on this
 * machine), one at a time on its own thread, into its cache folder or its permanent one (the service's
 * files folder), under the name the cloud sync gives cover files: the URL's hash in hex plus ".cache".
 * Before a download starts it asks the callback whether it was cancelled; then it calls
 * fileDownloadComplete(url, path) or fileDownloadFailed(url, reason). getCachedPath finds a URL's file in
 * either folder. DeviceHost hands the app's bind to it.
 */
package com.bn.nook.affiledownloadservice;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import com.bn.nook.filedownloadservice.IAFFileDownloadService;
import com.bn.nook.filedownloadservice.IAFFileDownloadServiceCallback;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AFFileDownloadService extends Service {
    /** The service's package, which is also the action it is bound by. */
    public static final String PACKAGE = "com.bn.nook.affiledownloadservice";

    private final ExecutorService mWorker = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "AFFileDownloadService");
        thread.setDaemon(true);
        return thread;
    });

    private final IAFFileDownloadService.Stub mBinder = new IAFFileDownloadService.Stub() {
        @Override
        public void downloadFile(String fileURL, IAFFileDownloadServiceCallback cb) {
            download(fileURL, cb, getCacheDir());
        }

        @Override
        public void downloadFilePerm(String fileURL, IAFFileDownloadServiceCallback cb) {
            download(fileURL, cb, getFilesDir());
        }

        @Override
        public void remove(String fileURL) {
            fileOf(getCacheDir(), fileURL).delete();
        }

        @Override
        public String getCachedPath(String fileURL) {
            for (File folder : new File[] {getFilesDir(), getCacheDir()}) {
                File file = fileOf(folder, fileURL);
                if (file.isFile()) {
                    return file.getPath();
                }
            }
            return null;
        }

        @Override
        public void removeFiles(String[] fileURLs) {
            for (String url : fileURLs) {
                remove(url);
            }
        }

        @Override
        public void removePerm(String fileURL) {
            fileOf(getFilesDir(), fileURL).delete();
        }

        @Override
        public void removePermFiles(String[] fileURLs) {
            for (String url : fileURLs) {
                removePerm(url);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    private static File fileOf(File folder, String url) {
        return new File(folder, Integer.toHexString(url.hashCode()) + ".cache");
    }

    private void download(final String url, final IAFFileDownloadServiceCallback cb, final File folder) {
        mWorker.execute(() -> {
            try {
                if (cb.isCancelled(url)) {
                    return;
                }
                File file = fileOf(folder, url);
                try {
                    folder.mkdirs();
                    // fetched beside it first, so that no reader finds half a file under the URL's name
                    File part = File.createTempFile("download", ".part", folder);
                    try (InputStream in = new URL(url).openStream()) {
                        Files.copy(in, part.toPath(), StandardCopyOption.REPLACE_EXISTING);
                        Files.move(part.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        part.delete();
                    }
                } catch (IOException e) {
                    cb.fileDownloadFailed(url, e.toString());
                    return;
                }
                cb.fileDownloadComplete(url, file.getPath());
            } catch (RemoteException e) {
                // the client is gone
            }
        });
    }
}
