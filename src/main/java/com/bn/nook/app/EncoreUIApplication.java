package com.bn.nook.app;

import android.content.Context;
import android.util.Log;

import com.bn.nook.filedownloadservice.FileDownloadService;

/**
 * Application base that provides access to a shared {@link FileDownloadService}
 * for cover downloading.
 */
public abstract class EncoreUIApplication extends EncoreApplication implements EncoreConstants {

    /**
     * Published only by the init thread once the service reports ready. It stays null until then,
     * or for good if init fails.
     */
    private static FileDownloadService sFileDownloadService;
    /**
     * Set before the thread starts and cleared in its finally block, so getFileDownloadService
     * does not start a second init while one is running.
     */
    private static boolean sIsFDSInitRunning;

    /**
     * set the product view image fetcher with a context object.
     * Typically called from the application's <code>onCreate</code>.
     *
     * Example:
     * <pre>
     * public class MyApp extends EncoreUIApplication {
     *      public void onCreate(){
     *          super.onCreate();
     *          setProductViewImageDownloader(this);
     *      }
     * }
     * </pre>
     *
     * @param context
     */
    protected static void setProductViewImageDownloader(Context context) {
        initFDS(context);
    }

    private static void initFDS(final Context context) {
        sIsFDSInitRunning = true;

        // Polling runs off the caller's thread. Creating and waiting on the service would
        // otherwise block it for up to 100 x 100 ms = 10 s.
        new Thread("ProductViewImageDownlaodSetter") {
            @Override
            public void run() {
                try {

                    final FileDownloadService fileDownloadSvc = new FileDownloadService(context);

                    boolean retV = false;
                    // poll until the fds is ready
                    // if not ready after 10 seconds, failed to init
                    int retryCnt = 100;
                    while (retryCnt > 0) {
                        // The service is published only after it reports ready, so callers never
                        // get one that is not yet usable.
                        if (fileDownloadSvc.isServiceReady()) {
                            sFileDownloadService = fileDownloadSvc;
                            retV = true;
                            break;
                        } else {
                            try {
                                // If the sleep is interrupted, the error is logged and the retry
                                // is still counted. The loop keeps going rather than stopping
                                // early.
                                Thread.sleep(100);
                            } catch (InterruptedException ie) {
                                Log.e("EncoreUIApplication", ie.toString());
                            }
                            retryCnt--;
                        }

                    }

                    if (retV == false) {
                        Log.e("EncoreUIApplication", "Failed to init Image Downloader !!!!!!!!!!!!!!!!!");
                    }


                } catch (Throwable t) {
                    // initialization failures are ignored
                } finally {
                    // This flag must clear on every path, including failure, so that a later
                    // getFileDownloadService call can try init again.
                    sIsFDSInitRunning = false;
                }

            }
        }.start();
    }

    /**
     * Gets the <u>Singleton</u> instance of the
     * file download service for the context it was constructed with.
     *
     * @return A {@link FileDownloadService}, or null if it is not ready yet.
     */
    public static FileDownloadService getFileDownloadService() {
        // The lazy re-init uses the application context. The call returns at once, so the first
        // caller still gets null while init runs.
        if ((sFileDownloadService == null) && (!sIsFDSInitRunning)) {
            initFDS(getContext());
        }

        return sFileDownloadService;
    }
}
