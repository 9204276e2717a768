package com.bn.nook.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.widget.AbsListView;

import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.drawable.ThumbDrawable;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads cover thumbs off the UI thread and keeps the sized bitmaps of the most recent ones. Each
 * request gets a ThumbDrawable of its own on the UI thread, so views never share one drawable.
 */
public final class ThumbCache {
    /**
     * Also the name of every loader thread.
     */
    private static final String TAG = ThumbCache.class.getSimpleName();
    private static final boolean LOCAL_DEBUG = false;

    private static final int MAX_CACHED_THUMBS = 64;
    private static final int LOADER_THREADS = 2;

    private static ThumbCache sInstance;

    /** The kind of cursor behind a list whose scrolling is watched. */
    public enum CursorType {
        LOCKER
    }

    /**
     * Receives a requested thumb on the UI thread, unless cancel was called first.
     */
    public static abstract class ThumbRequestCallback {
        /**
         * Volatile because cancel runs on the UI thread while loader threads read the flag.
         */
        private volatile boolean mCancelled;

        public abstract void onThumbReady(ThumbDrawable thumb, String url);

        public void cancel() {
            mCancelled = true;
        }
    }

    private final Context mContext;
    /** Sized bitmaps keyed by url, size and image type; guarded by itself. */
    private final LruCache<String, Bitmap> mBitmaps = new LruCache<String, Bitmap>(MAX_CACHED_THUMBS);
    /**
     * Daemon threads, so queued loads never keep the process from exiting.
     */
    private final ExecutorService mLoader = Executors.newFixedThreadPool(LOADER_THREADS, new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, TAG);
            t.setDaemon(true);
            return t;
        }
    });
    /** While a watched list flings, loading waits, so only the rows it stops on are loaded. */
    private boolean mPaused;

    private ThumbCache(Context context) {
        // The application context, so the singleton holds no activity.
        mContext = context.getApplicationContext();
    }

    /**
     * Only the first caller's context is used; later contexts are ignored.
     */
    public static synchronized ThumbCache getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ThumbCache(context);
        }
        return sInstance;
    }

    /**
     * Sets a scroll listener on the list that holds loading back during a fling and hands every
     * scroll event on to the given listener.
     */
    public void attachCachingListenersTo(AbsListView list, final CursorType cursorType,
            final AbsListView.OnScrollListener listener) {
        list.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (LOCAL_DEBUG) Log.d(TAG, cursorType + " list scroll state " + scrollState);
                // Only a fling pauses; idle or touch scrolling resumes and wakes the waiting
                // loaders.
                setPaused(scrollState == SCROLL_STATE_FLING);
                // The listener must not be null, or the first scroll event throws.
                listener.onScrollStateChanged(view, scrollState);
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
                listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
        });
    }

    /**
     * Calls back with the thumb of the cover at url (a local file path or a URL), sized to fit
     * width by height. A cached thumb is given at once when asked on the UI thread; otherwise the
     * cover is loaded off the UI thread. A missing or unloadable cover gives the generic thumb.
     */
    public void requestThumb(final String url, final int width, final int height,
            final BadgeInfo.ImageType imageType, final ThumbRequestCallback callback) {
        // Null or empty url: the generic thumb, with no load and nothing queued.
        if (TextUtils.isEmpty(url)) {
            deliver(callback, getGenericThumb(width, height, imageType), url);
            return;
        }
        // The same cover at two sizes is two entries, e.g. "100x150 <type> /covers/a.jpg" and
        // "50x75 <type> /covers/a.jpg".
        final String key = key(url, width, height, imageType);
        Bitmap cached = getCached(key);
        if (cached != null) {
            // Off the UI thread, deliver posts this instead of calling back on the caller's
            // thread.
            deliver(callback, ThumbDrawable.createUnaltered(mContext, cached, width, height, imageType), url);
            return;
        }
        mLoader.execute(new Runnable() {
            @Override
            public void run() {
                // Cancel is checked after the wait, so requests for rows flung past are dropped
                // without loading.
                waitWhilePaused();
                // a view that moved on to another cover needs no load
                if (callback.mCancelled) return;
                // Two requests for one key may both load; the later put wins.
                Bitmap bitmap = loadBitmap(url);
                ThumbDrawable thumb = null;
                if (bitmap != null) {
                    thumb = ThumbDrawable.createResized(mContext, bitmap, width, height, imageType);
                    synchronized (mBitmaps) {
                        // The thumb's bitmap is cached, not the decoded one, so a hit skips
                        // resizing.
                        mBitmaps.put(key, thumb.getBitmap());
                    }
                }
                // A null thumb is replaced by the generic one, built on the UI thread.
                deliver(callback, thumb, url, width, height, imageType);
            }
        });
    }

    /**
     * @return a generic thumb for the image type, sized to fit width by height; never null
     */
    public ThumbDrawable getGenericThumb(int width, int height, BadgeInfo.ImageType imageType) {
        // Generic thumbs share the cache, with the text "null" in place of the url.
        String key = key(null, width, height, imageType);
        Bitmap cached = getCached(key);
        if (cached != null) {
            return ThumbDrawable.createUnalteredGeneric(mContext, cached, width, height, imageType);
        }
        ThumbDrawable thumb = ThumbDrawable.createResizedGeneric(mContext, width, height, imageType);
        synchronized (mBitmaps) {
            mBitmaps.put(key, thumb.getBitmap());
        }
        return thumb;
    }

    private Bitmap getCached(String key) {
        synchronized (mBitmaps) {
            return mBitmaps.get(key);
        }
    }

    private static String key(String url, int width, int height, BadgeInfo.ImageType imageType) {
        return width + "x" + height + " " + imageType + " " + url;
    }

    private synchronized void setPaused(boolean paused) {
        mPaused = paused;
        // Only resuming wakes the waiters; pausing again needs no signal.
        if (!paused) notifyAll();
    }

    private synchronized void waitWhilePaused() {
        // A loop, since the wait may end spuriously or the list may fling again before this thread
        // runs.
        while (mPaused) {
            try {
                wait();
            } catch (InterruptedException e) {
                // An interrupt ends the wait, and the load goes ahead even while paused.
                return;
            }
        }
    }

    private static Bitmap loadBitmap(String url) {
        InputStream in = null;
        try {
            in = url.startsWith("/") ? new FileInputStream(url) : new URL(url).openStream();
            // Undecodable data also gives null, and so the generic thumb.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w(TAG, "cannot load thumb " + url + ": " + e);
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /** Posts a loaded thumb, or the generic one when it is null, to the UI thread. */
    private void deliver(final ThumbRequestCallback callback, final ThumbDrawable thumb, final String url,
            final int width, final int height, final BadgeInfo.ImageType imageType) {
        // Always posted, since this is called from loader threads.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                deliver(callback, thumb != null ? thumb : getGenericThumb(width, height, imageType), url);
            }
        });
    }

    private void deliver(final ThumbRequestCallback callback, final ThumbDrawable thumb, final String url) {
        // Lets either deliver be called from any thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    deliver(callback, thumb, url);
                }
            });
        } else if (!callback.mCancelled) {
            callback.onThumbReady(thumb, url);
        }
    }
}
