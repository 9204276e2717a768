/*
 * Shows a contact's picture in an ImageView, starting with a generic icon and replacing it with an
 * image fetched by URL. setContactInfo passes a non-empty picture URL to setUrl. setUrl first
 * checks a static in-memory cache of decoded bitmaps keyed by the URL's hash. On a miss, a
 * background pool asks the file download service for a file it already has, or starts a download.
 * Download callbacks pass the file path to a separate decode pool, and decodeBitmap posts each
 * result to a Handler, which applies it only if it still matches the current URL. onDraw adds a
 * corner indicator when the contact has more than one email.
 */
package com.bn.nook.widget;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseArray;
import android.widget.ImageView;

import com.bn.nook.app.EncoreUIApplication;
import com.bn.nook.filedownloadservice.AFFileDownloadCallback;
import com.bn.nook.filedownloadservice.FileDownloadService;
import com.bn.nook.model.ContactInfo;
import com.lorvoro.commonui.R;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * An image view which can be used to contain a Contact Picture when available.
 */
public class ContactView extends ImageView {
    private static final String TAG = ContactView.class.getSimpleName();
    private static final boolean DEBUG = false;

    // image cache size
    private static final int PICTURE_CACHE_LIMIT = 50;
    // image width and height
    private static final int CACHE_IMAGE_MAX_WIDTH = 100;
    /**
     * addPictureToCache caches a bitmap only when both sides are strictly below these bounds, so a
     * 100x80 image is not cached but a 99x99 one is.
     */
    private static final int CACHE_IMAGE_MAX_HEIGHT = 100;

    /**
     * Message codes that decodeBitmap posts to mHandler; for each one, arg1 carries the hashCode
     * of the URL the result belongs to.
     */
    protected static final int CMD_SET_IMAGE = 200;
    protected static final int CMD_SET_GENERIC_PICTURE = 201;
    protected static final int CMD_ERROR = 202;

    // indicator drawn when the contact has more than one email
    private static Bitmap sDropDown;

    // decode images off the UI thread
    private static ExecutorService sThreadPoolDecode = Executors.newFixedThreadPool(3, new ThreadFactory() {
        // Only used to give each thread the pool creates a distinct name suffix: DECODE-CV0,
        // DECODE-CV1, and so on.
        int counter = 0;

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "DECODE-CV" + counter++);
            t.setPriority(Thread.MIN_PRIORITY); // low priority so main UI not interrupted
            return t;
        }
    });
    /**
     * Decoded once when the class loads, from the application context, and shared by every
     * ContactView as the placeholder; the private loadContactPhoto also returns it as its
     * fallback.
     */
    public static final Bitmap GENERIC_CONTACT_BITMAP;

    static {
        GENERIC_CONTACT_BITMAP = BitmapFactory.decodeResource(EncoreUIApplication.getContext().getResources(),
                R.drawable.contact_generic_icon);
    }

    // small thread pool for looking up and downloading contact images
    private static ExecutorService sThreadPool = Executors.newFixedThreadPool(2, new ThreadFactory() {
        // Only used for the thread name suffix: CV-0, CV-1, and so on.
        int counter = 0;

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "CV-" + counter++);
            t.setPriority(Thread.MIN_PRIORITY); // low priority so main UI not interrupted
            return t;
        }
    });
    /**
     * Keys are String.hashCode() of the picture URL. PICTURE_CACHE_LIMIT only sets the starting
     * capacity; addPictureToCache is what keeps the size down.
     */
    private static SparseArray<Bitmap> sImageCache = new SparseArray<Bitmap>(PICTURE_CACHE_LIMIT);

    /**
     * Contact last given to setContactInfo; onDraw reads it for the indicator, and the handler
     * reads it to check that a decoded image still matches the contact's picture URL.
     */
    private ContactInfo mContactInfo;

    /**
     * URL whose image this view is waiting for or showing; null when the contact has no picture.
     * Handler messages and download callbacks for any other URL are dropped.
     */
    private String mCurrentUri = null;
    /**
     * One callback per view, reused for every download; its isCancelled starts returning true as
     * soon as mCurrentUri moves to another URL.
     */
    private final PVFileDownloadCallback mCurrentCallback = new PVFileDownloadCallback();

    /**
     * Set when loading the image failed, so the same url may be loaded again.
     */
    private boolean mImageError;

    /**
     * Loads the shared indicator bitmap on first use, then shows the generic icon until
     * setContactInfo supplies a picture URL.
     */
    public ContactView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initResources(context);
        setScaleType(ScaleType.CENTER_CROP);
        setImageBitmap(GENERIC_CONTACT_BITMAP);
    }

    /**
     * The null check on the static field means only the first view decodes the indicator. Throwing
     * on a failed decode guarantees drawDropDown never draws a null bitmap.
     */
    private static void initResources(Context context) {
        if (sDropDown == null) {
            sDropDown = BitmapFactory.decodeResource(context.getResources(), R.drawable.multiple_contacts_indicator_gray);
            if (sDropDown == null) {
                throw new RuntimeException("sDropDown is null!");
            }
        }
    }

    /**
     * contactInfo must not be null. With an empty URL, mCurrentUri is reset to null, so any result
     * that later arrives for the previous URL fails the handler's check and is dropped.
     */
    public void setContactInfo(ContactInfo contactInfo) {
        Log.i(TAG, "setContactInfo");
        mContactInfo = contactInfo;
        String pictureUrl = contactInfo.getPictureUrl();

        if (!TextUtils.isEmpty(pictureUrl)) {
            setUrl(pictureUrl);
        } else {
            mCurrentUri = null;
            mImageError = false;
            setImageBitmap(GENERIC_CONTACT_BITMAP);
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (mContactInfo != null && mContactInfo.hasMultipleEmail()) {
            drawDropDown(canvas);
        }
    }

    /**
     * Draws the indicator at its natural size, pinned to the bottom-right corner: for a 60x60 view
     * and a 16x16 bitmap, the destination is (44,44)-(60,60).
     */
    private void drawDropDown(Canvas canvas) {
        int w = sDropDown.getWidth();
        int h = sDropDown.getHeight();

        Rect dlSrcButton = new Rect(0, 0, w, h);

        Rect dlDestButton = new Rect(getWidth() - w, getHeight() - h,
                getWidth(), getHeight());

        canvas.drawBitmap(sDropDown, dlSrcButton, dlDestButton, null);
    }

    protected void setUrl(final String imageUrl) {
        // Without the download service nothing starts and mCurrentUri is left unchanged, so a
        // later call with the same URL tries again.
        if (EncoreUIApplication.getFileDownloadService() == null) {
            return;
        }

        // don't try again if imageUrl is already set, unless the previous attempt failed
        if ((!imageUrl.equals(mCurrentUri) || mImageError)) {
            if ((mCurrentUri == null) || (!mCurrentUri.equals(imageUrl)) || (mCurrentUri.equals(imageUrl) && mImageError)) {
                // The URL is recorded before any asynchronous work, so results still in flight for
                // an earlier URL are rejected by the handler and the download callback.
                mCurrentUri = imageUrl;
                mImageError = false;

                // A hit in the in-memory cache is shown at once and skips the download service and
                // both thread pools.
                Bitmap b = sImageCache.get(imageUrl.hashCode());
                if (b != null) {
                    Log.d(TAG, "Get image from cache!");
                    setImageBitmap(b);
                    return; //early return
                }

                // The placeholder is shown during the lookup so that, when the view is reused, the
                // previous contact's image does not stay visible.
                setImageBitmap(GENERIC_CONTACT_BITMAP);

                sThreadPool.submit(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the CV- pool. When the service already holds a file, it is
                        // decoded on this same thread rather than on the decode pool.
                        String filePath = EncoreUIApplication.getFileDownloadService().isInCache(imageUrl);
                        if (!TextUtils.isEmpty(filePath)) {
                            // if there is a cached copy of file already, just go
                            // directly to decode, no need to check service ready or
                            // download again!
                            Log.d(TAG, "Image already exists! filePath=" + filePath + " imageUrl=" + imageUrl);

                            decodeBitmap(filePath, imageUrl);
                        } else {
                            // wait for a bit until the download service is ready
                            for (int retries = 0; retries < 100; retries++) {
                                // Polls up to 100 times, 100 ms apart, so this worker waits at
                                // most about 10 seconds for the service.
                                if (EncoreUIApplication.getFileDownloadService().isServiceReady()) {
                                    break;
                                }
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    // An interrupt is only logged, and the polling loop carries
                                    // on.
                                    Log.e(TAG, e.toString());
                                }
                            }

                            // If the service never became ready, the error flag lets the next
                            // setUrl with the same URL retry; meanwhile the placeholder stays.
                            if (EncoreUIApplication.getFileDownloadService().isServiceReady()) {
                                Log.i(TAG, "Kick off download for file=" + (mContactInfo != null ? mContactInfo.getPictureUrl() : "contact info null"));
                                // Completion or failure comes back through mCurrentCallback, whose
                                // methods hand off to the decode pool.
                                EncoreUIApplication.getFileDownloadService().downloadPermFile(imageUrl, mCurrentCallback);
                            } else {
                                mImageError = true;
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Created while the view is being constructed, so this Handler is bound to that thread's
     * Looper and its messages run there; that is what lets decode workers change the shown image.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case CMD_SET_IMAGE: {
                    Bitmap bmp = (Bitmap) msg.obj;
                    // A result is accepted only if it is for the URL requested last and the
                    // contact still has a picture URL; it is cached even when that URL differs,
                    // but shown only when they match.
                    if (mCurrentUri != null && msg.arg1 == mCurrentUri.hashCode() && mContactInfo != null
                            && !TextUtils.isEmpty(mContactInfo.getPictureUrl())) {
                        if (msg.arg1 == mContactInfo.getPictureUrl().hashCode()) {
                            Log.d(TAG, "bmp width=" + bmp.getWidth() + " height=" + bmp.getHeight());
                            setImageBitmap(bmp);
                        }
                        // Only images under 100x100 are kept, so larger ones are decoded again
                        // each time setUrl runs for them.
                        addPictureToCache(msg.arg1, bmp);
                        mImageError = false;
                    }
                    break;
                }

                // Reached when the file was empty of image data or a path was missing; the error
                // flag is cleared, so setUrl with the same URL will not retry.
                case CMD_SET_GENERIC_PICTURE:
                    if (mCurrentUri != null && msg.arg1 == mCurrentUri.hashCode() && mContactInfo != null
                            && !TextUtils.isEmpty(mContactInfo.getPictureUrl())) {
                        if (msg.arg1 == mContactInfo.getPictureUrl().hashCode()) {
                            setImageBitmap(GENERIC_CONTACT_BITMAP);
                        }
                        mImageError = false;
                    }
                    break;

                // Decoding threw. Unlike the other cases the contact is not checked, and setting
                // mImageError lets setUrl retry the same URL.
                case CMD_ERROR:
                    if (mCurrentUri != null && msg.arg1 == mCurrentUri.hashCode()) {
                        setImageBitmap(GENERIC_CONTACT_BITMAP);
                        mImageError = true;
                    }
                    break;

                default:
                    break;
            }
        }
    };

    /**
     * Runs on the handler's thread. Once there are more than 100 entries, it deletes size/4 of
     * them picked by index (25 for 101 entries); SparseArray orders entries by key, so the choice
     * follows hash order, not age.
     */
    private static void addPictureToCache(int imageUrlHash, Bitmap bitmap) {
        int size = sImageCache.size();
        if (size > 100) {
            // remove the first quarter entries to maintain size usage
            for (int i = 0; i < (size / 4); i++) {
                int key = sImageCache.keyAt(i);
                sImageCache.delete(key);
            }
        }

        if (bitmap.getWidth() < CACHE_IMAGE_MAX_WIDTH && bitmap.getHeight() < CACHE_IMAGE_MAX_HEIGHT) {
            // only bother caching small images
            sImageCache.put(imageUrlHash, bitmap);
        }
    }

    /**
     * A null contact is ignored; otherwise this behaves like clearCache(String) with the contact's
     * picture URL.
     */
    public static void clearCache(ContactInfo contactInfo) {
        if (contactInfo != null) {
            String url = contactInfo.getPictureUrl();
            clearCache(url);
        }
    }

    /**
     * Removes both the service's stored file and the in-memory bitmap for the URL, so the next
     * setUrl for it downloads again; views already showing the image keep it.
     */
    public static void clearCache(String url) {
        if (!TextUtils.isEmpty(url)) {
            FileDownloadService fds = EncoreUIApplication.getFileDownloadService();
            if (fds != null) {
                fds.removePerm(url);
            }
            sImageCache.remove(url.hashCode());
        }
    }

    /**
     * Download callbacks only start work on the decode pool; the resulting image still reaches the
     * view through mHandler.
     */
    private class PVFileDownloadCallback extends AFFileDownloadCallback {
        @Override
        public void fileDownloadComplete(final String url, final String absolutePath) throws RemoteException {
            if (mCurrentUri != null && mCurrentUri.equals(url)) {
                // double check to ensure callback is for current url we are interested in
                sThreadPoolDecode.submit(new Runnable() {
                    @Override
                    public void run() {
                        decodeBitmap(absolutePath, url);
                    }
                });
            }
        }

        @Override
        public void fileDownloadFailed(final String url, final String errorText) throws RemoteException {
            if (mCurrentUri != null && mCurrentUri.equals(url)) {
                // double check to ensure callback is for current url we are interested in
                // failed - still decode and take appropriate actions
                sThreadPoolDecode.submit(new Runnable() {
                    @Override
                    public void run() {
                        // A null path makes decodeBitmap post CMD_SET_GENERIC_PICTURE, so the
                        // placeholder stays and mImageError stays false.
                        decodeBitmap(null, url);
                    }
                });
            }
        }

        @Override
        public boolean isCancelled(String url) throws RemoteException {
            // can safely consider download cancelled if url completed is no longer of interest to us!
            return (mCurrentUri == null || !mCurrentUri.equals(url));
        }
    }

    /**
     * Runs on a worker thread and never touches the view directly. An existing file yields
     * CMD_SET_IMAGE, or CMD_SET_GENERIC_PICTURE if it does not decode; a throw yields CMD_ERROR;
     * an empty or null path yields CMD_SET_GENERIC_PICTURE. A path that does not exist, or is a
     * directory, posts nothing.
     */
    protected void decodeBitmap(String filePath, String url) {
        if (filePath != null && filePath.length() > 0) {
            // decode the downloaded or cached file
            try {
                File f = new File(filePath);
                if (f.exists() && !f.isDirectory()) {
                    Bitmap bitmap = BitmapFactory.decodeFile(filePath);
                    if (bitmap != null) {
                        Message msg = mHandler.obtainMessage(CMD_SET_IMAGE, bitmap);
                        msg.arg1 = url.hashCode();
                        msg.sendToTarget();
                    } else {
                        Message msg = mHandler.obtainMessage(CMD_SET_GENERIC_PICTURE);
                        msg.arg1 = url.hashCode();
                        msg.sendToTarget();
                    }
                }
            } catch (OutOfMemoryError ex) {
                Log.w(TAG, "OutOfMemoryError while creating bitmap", ex);
                // free the cached bitmaps to recover memory
                sImageCache.clear();
                // Runs after the cache has been emptied, so the dropped bitmaps can be reclaimed
                // before the placeholder is set.
                System.gc();

                Message msg = mHandler.obtainMessage(CMD_ERROR);
                msg.arg1 = url.hashCode();
                msg.sendToTarget();
            } catch (Throwable e) {
                // catch all
                Log.w(TAG, "Throwable caught", e);

                Message msg = mHandler.obtainMessage(CMD_ERROR);
                msg.arg1 = url.hashCode();
                msg.sendToTarget();
            }
        }
        // set default picture if there is no file
        else {
            Message msg = mHandler.obtainMessage(CMD_SET_GENERIC_PICTURE);
            msg.arg1 = url.hashCode();
            msg.sendToTarget();
        }
    }

    /**
     * An item of the contact type is resolved with lookupContact; any other URI is queried for
     * CONTACT_ID and turned into a Contacts URI. The first row of that contact's photo directory
     * is then decoded with the given options, with the generic bitmap as the fallback.
     */
    private Bitmap loadContactPhoto(Context ctx, Uri selectedUri, BitmapFactory.Options options) {
        // Setup the Uri that we wanted to query into a contact Uri or photo Uri
        Uri contactUri = null;
        Cursor cursor;

        if (ContactsContract.Contacts.CONTENT_ITEM_TYPE.equals(ctx.getContentResolver().getType(selectedUri))) {
            contactUri = ContactsContract.Contacts.lookupContact(ctx.getContentResolver(), selectedUri);
        } else {
            cursor = ctx.getContentResolver().query(selectedUri,
                    new String[] { ContactsContract.CommonDataKinds.Email.CONTACT_ID }, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    long contactId = cursor.getLong(0);
                    contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }

        cursor = null;
        Bitmap bm = null;

        try {
            Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
            cursor = ctx.getContentResolver().query(photoUri,
                    new String[] { ContactsContract.CommonDataKinds.Photo.PHOTO },
                    null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                bm = loadContactPhoto(cursor, 0, options);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        if (bm == null) {
            bm = GENERIC_CONTACT_BITMAP;
        }

        return bm;
    }

    /**
     * The cursor must already be on a row. Returns null for a null cursor or a null blob;
     * BitmapFactory also returns null for bytes it cannot decode.
     */
    public static Bitmap loadContactPhoto(Cursor cursor, int bitmapColumnIndex, BitmapFactory.Options options) {
        if (cursor == null) {
            return null;
        }
        byte[] data = cursor.getBlob(bitmapColumnIndex);
        if (data == null) {
            return null;
        } else {
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // With the URL cleared, isCancelled reports true for any download still linked to this
        // view's callback.
        mCurrentUri = null;
        super.finalize();
    }
}
