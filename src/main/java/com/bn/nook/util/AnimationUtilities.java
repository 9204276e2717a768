package com.bn.nook.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.bn.nook.app.EncoreUIApplication;
import com.bn.nook.filedownloadservice.AFFileDownloadCallback;
import com.bn.nook.filedownloadservice.FileDownloadService;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;

/**
 * Opens a book by growing its cover from the clicked view toward the centre of the screen in a
 * separate sub-panel window, then launches the reader. At most one animation is tracked per
 * activity, through the tag of the activity content view.
 */
public class AnimationUtilities {

    public static final String TAG = AnimationUtilities.class.getSimpleName();
   
    /**
     * Callbacks for the activity that started the animation. Of these, only enableOriginActivity
     * is called here, when the animation is terminated.
     */
    public interface IUserNotification {
        public void enableOriginActivity();
        public void disableOriginActivity();
        public void playOpenBookSound();
    }


    /** Contains data associated with Open Book animation. When the animation is in progress, this
     *  object will be inserted in a Tag of the origin activity. The { replaceTag() and
     *  restoreTag() } methods provide the protocol for the insertion and retrieve of the object.
     *  
     *  Additionally, this class comes with set of getters for the data it holds*/
    private static class OpenBookTag {
        /**
         * The tag the content view held before the animation. restoreTag puts it back so other
         * users of the tag see it unchanged.
         */
        private Object mOriginalTag;
        private View mViewBeingAnimated;
        private View mAnimationView;

        private OpenBookTag(Object originalTag, View animationView,
                View viewBeingAnimated) {
            mOriginalTag = originalTag;
            mViewBeingAnimated = viewBeingAnimated;
            mAnimationView = animationView;
        }

        /** Replaces activity content tag with OpenBookTag object */
        public static void replaceTag(final View activityContent,
                final View animationView, final View viewBeingAnimated) {
            // Any tag already there is wrapped, not lost. If an OpenBookTag is already present it
            // gets wrapped too, so callers terminate the old animation first.
            Object originalTag = activityContent.getTag();
            OpenBookTag newTag = new OpenBookTag(originalTag, animationView,
                    viewBeingAnimated);

            activityContent.setTag(newTag);
        }

        /** Retrieves tag from the activity content, if it contains {@link OpenBookTag} object.
         *  @return null if the activity doesn't contain tag object, or tag with data. The original
         *  tag object is placed back into the activity content */
        public static OpenBookTag restoreTag(View activityContent) {
            OpenBookTag   result = null;
            
            Object        tag = activityContent.getTag();

            // A tag of any other type means no animation is running, and it is left untouched.
            if (tag instanceof OpenBookTag) {
                result = (OpenBookTag)tag;
                activityContent.setTag(result.mOriginalTag);
            }
            
            return result;
        }
        
        public View getViewBeingAnimated() {
            return mViewBeingAnimated;
        }

        public View getAnimationView() {
            return mAnimationView;
        }
    }

    /**
     * Class responsible for listening animation even and after the animation is finished causing
     * launching of book reader and then resetting all necessary states to previous
     */
    private static class OpenBookAnimationListener implements Animation.AnimationListener {

        private Activity mActivity;
        private Product mProduct;
        private View mViewBeingAnimated;
        private boolean mIsPurchasable;
        private boolean mIsFromHome;
        private long mTerminationDelay;
        private IUserNotification mUserNotification;

        /**
         * Created during class loading, so it binds to the looper of whichever thread first loads
         * this class. The deferred termination then runs on that thread.
         */
        private static final Handler sDefferedHandler = new Handler();

        /**
         * Runs after the reader has been launched. It removes the animation window and re-enables
         * the origin activity.
         */
        final Runnable mRestoreWindows = new Runnable() {
            @Override
            public void run() {
                AnimationUtilities.terminateOpeningBookAnimation(mActivity,
                        mUserNotification);
            }
        };

        /**
         * Constructor
         * 
         * @param activity
         *            - current activity
         * @param userNotification
         *            - notified when the animation is terminated; may be null
         * @param product
         *            - product for which the book animation will be performed; can be ONLY
         *            ParcelableProduct
         * @param isPurchasable
         *            - flag indicating if the product is purchasable -> used in deciding which of
         *            PDP/Reader will be launched
         * @param viewBeingAnimated
         *            - View that was the target of the click when the book opening was initiated
         * @param isFromHome
         *            - indicates if it was initiated from the Home screen
         * @param terminationDelay
         *            - time in milliseconds of the delay between animation end and start of
         *            termination process; -1 skips the termination
         */
        public OpenBookAnimationListener(Activity activity, IUserNotification userNotification,
                Product product, boolean isPurchasable, View viewBeingAnimated, boolean isFromHome,
                long terminationDelay) {
            mActivity = activity;
            mProduct = product;
            mUserNotification = userNotification;
            mViewBeingAnimated = viewBeingAnimated;
            mIsFromHome = isFromHome;
            mIsPurchasable = isPurchasable;
            mTerminationDelay = terminationDelay;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // The reader is launched first. The animation window stays up, with fill-after holding
            // the final frame, until the delayed termination.
            ReaderUtils.launchReader(mActivity, mProduct, mIsPurchasable, mIsFromHome);
            // -1 leaves the animation window in place. Some caller must then call
            // terminateOpeningBookAnimation itself, or the window and the hidden source view stay
            // as they are.
            if (mTerminationDelay != -1) {
                sDefferedHandler.postDelayed(mRestoreWindows, mTerminationDelay);
            }
            // Detaching the listener makes sure a later end callback on the same animation cannot
            // launch the reader a second time.
            animation.setAnimationListener(null);
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }

        @Override
        public void onAnimationStart(Animation animation) {
            // The source view is hidden so that only the animated copy of the cover shows. It is
            // made visible again only when the window is removed successfully during termination.
            mViewBeingAnimated.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Default wait, in milliseconds, between the animation ending and its window being removed.
     */
    private static final long TERMINATE_ANIMATION_EFFECTS_DELAY = 1000;

    /**
     * Duration of the whole animation set, in milliseconds.
     */
    public static final int BOOK_OPENING_ANIMATION_DURATION = 500;

    /**
     * Builds a minimal product from raw fields. Author, title and date are left empty because only
     * the launch fields and the cover are used here.
     */
    public static void openBookWithAnimation(Activity activity,
            IUserNotification userNotification, View viewBeingAnimated, String ean,
            String pathToFile, String launcherType, int productType, String coverImageUrl,
            boolean isPurchasable, boolean isSideloaded, boolean isFromHome,
            long terminationDelay) {
        Product product = new ParcelableProduct.ManualBuilder()
                .setEan(ean)
                .setLocalFilePathRaw(pathToFile)
                .setLauncherType(launcherType)
                .setCoverImageUri(coverImageUrl)
                .setProductType(productType)
                .setAuthor(null)
                .setTitle(null)
                .setPublicationDate(0L)
                .isSideloaded(isSideloaded)
                .create();
        openBookWithAnimation(activity, userNotification, viewBeingAnimated, product, isPurchasable,
                isFromHome, terminationDelay);
    }
    
    public static void openBookWithAnimation(Activity activity,
            IUserNotification userNotification, View viewBeingAnimated, Product product,
            boolean isPurchasable, boolean isFromHome) {
        openBookWithAnimation(activity, userNotification, viewBeingAnimated, product, isPurchasable,
                isFromHome, TERMINATE_ANIMATION_EFFECTS_DELAY);
    }

    public static void openBookWithAnimation(Activity activity,
            IUserNotification  userNotification, View viewBeingAnimated,
            Product product, boolean isPurchasable, boolean isFromHome,
            long terminationDelay) {

        ///--- The reader launch needs a parcelable product
        if (!(product instanceof ParcelableProduct)) {
            // Non-parcelable products are converted here, so the listener and the direct launch
            // always receive a ParcelableProduct.
            product = ParcelableProduct.createFromProduct(product);
        }
        
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "$$$$$ Animate opening of a book...");
        }
        
        // Terminate any old instances
        terminateOpeningBookAnimation(activity, userNotification);

        ///--- Create animation view
        FrameLayout      decorView =
            (FrameLayout)activity.getWindow().getDecorView();
        View animationView = createAnimationView(product.getCoverImageUri(), decorView);
    	
        // With no cover bitmap available, the reader is opened at once, without an animation.
        if (animationView == null) {
            ReaderUtils.launchReader(activity, product, isPurchasable, isFromHome);
        }
        else {
            OpenBookAnimationListener animationListener = new OpenBookAnimationListener(activity,
                    userNotification, product, isPurchasable, viewBeingAnimated, isFromHome,
                    terminationDelay);
            
            // The window's content frame is taken as the content area. It sizes the final cover
            // and holds the tag.
            FrameLayout    activityContent = (FrameLayout)decorView.findViewById(android.R.id.content);
            FrameLayout    frame = new FrameLayout( activity );

            AnimationSet animation = setupAnimation(activity, viewBeingAnimated, animationView,
                  activityContent, frame, animationListener);
            
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "$$$$$ Replacing tag with frame: " + frame);
            }
            // The frame added to the window manager is what gets stored, since that is the view
            // that termination removes.
            OpenBookTag.replaceTag(activityContent, frame, viewBeingAnimated);
            animationView.startAnimation(animation);
        }
    }

    private static AnimationSet setupAnimation(Activity activity, View viewBeingAnimated,
            View animationView, FrameLayout activityContent, FrameLayout frame,
            OpenBookAnimationListener animationListener) {

        ///--- Get dimensions of all relevant view
        int        viewWidth = viewBeingAnimated.getWidth();    // Initial view dimensions
        int        viewHeight = viewBeingAnimated.getHeight();
        
        int        screenWidth = activityContent.getWidth(); // Final size of the view
        int        screenHeight = activityContent.getHeight();
        
        ///--- The opened cover fills at most 80% of the content area in each direction
        int maxWidth = (int)(screenWidth * 0.8f);
        int maxHeight = (int)(screenHeight * 0.8f);
        
        float      scaleFactor = Math.min((float)maxWidth / viewWidth,
                                                           (float)maxHeight / viewHeight);
        int        coverImageWidth = (int)(viewWidth * scaleFactor);
        int        coverImageHeight = (int)(viewHeight * scaleFactor);

        ///--- Setup frame layout params for rectangle of the final cover size.
        ///    The position will be mapped from window position of the initial view
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                coverImageWidth, coverImageHeight, Gravity.LEFT | Gravity.TOP);

        // Shared static buffer, so this method assumes calls come from a single thread, normally
        // the UI thread.
        int[]            location = sIntermediateLocation;
        viewBeingAnimated.getLocationInWindow(location);
        
        // The view is laid out at its final size but placed at the source view's corner. The scale
        // animation below shrinks it back down so it starts at the original size.
        params.leftMargin = location[0];
        params.topMargin = location[1];

        animationView.setLayoutParams(params);

        WindowManager.LayoutParams windowParams = new WindowManager.LayoutParams(
        		ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, // we want all screen available
                0, 0,
                WindowManager.LayoutParams.TYPE_APPLICATION_SUB_PANEL, 
                	// Since this is only for animation, it setup this window to be like a sub-panel
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS, // may extend over the whole screen
                PixelFormat.TRANSLUCENT // this is an animation; essentially a bitmap
            );
        // We set the token so our window is associated with the current window.
        windowParams.token = viewBeingAnimated.getWindowToken();
        windowParams.gravity = Gravity.TOP | Gravity.LEFT; // x and y are absolute
        windowParams.setTitle(AnimationUtilities.class.getSimpleName());

        WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        frame.addView( animationView );
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "$$$$$ Adding frame: " + frame);
        }
        // From here on the frame is owned by the window manager. It must be removed through
        // terminateOpeningBookAnimation, or it leaks.
        windowManager.addView(frame, windowParams);

        ///--- Create animation set
        ScaleAnimation      scaleAnimation = new ScaleAnimation(1.0f / scaleFactor, 1.0f,
                                                                                    1.0f / scaleFactor, 1.0f);
        
        // Move the cover from its original position to the center of the content area
        float     toX, toY;
        
        // Centres the cover in the content area, relative to its starting position. In the
        // example, toX is (1000-640)/2 - x = 180 - x.
        toX = (screenWidth - viewWidth * scaleFactor) / 2.0f;
        toX -= location[0];
        
        toY = (screenHeight - viewHeight * scaleFactor) / 2.0f;
        toY -= location[1];
        
        TranslateAnimation      translateAnimation = new TranslateAnimation(0.0f, toX, 0.0f, toY);

        // With false, each child animation keeps its own interpolator. The duration set on the set
        // applies to both children.
        AnimationSet animation = new AnimationSet(false);
        animation.addAnimation(scaleAnimation);
        animation.addAnimation(translateAnimation);
        animation.setDuration(BOOK_OPENING_ANIMATION_DURATION);
        animation.setAnimationListener(animationListener);
        // Keeps the final frame on screen after the end, until the window is removed.
        animation.setFillAfter(true);

        return animation;
    }

    /**
     * Scratch array for getLocationInWindow. It is public and mutable, so it is shared with
     * anything else that uses it.
     */
    public static final int[] sIntermediateLocation = new int[2];

    private static ImageView createAnimationView(String bitmapLocalPath, FrameLayout decorView) {
        ImageView    view = null;
        String       bitmapPath = null;
        // When the download service is unavailable, no cover is loaded and the book opens without
        // an animation.
        FileDownloadService f = EncoreUIApplication.getFileDownloadService();

        if ((f != null) && !TextUtils.isEmpty(bitmapLocalPath)) {

            ///--- Remote cover: use the cached copy, or start downloading it for next time
            if (bitmapLocalPath.startsWith("http")) {
                // An http address is treated as remote. Only the cached copy is used now, and a
                // missing copy is downloaded permanently so the next open can animate.
                bitmapPath = f.isInCache(bitmapLocalPath);

                if (bitmapPath == null) {
                    // The callbacks do nothing. The download only fills the cache, and the current
                    // open continues without an animation.
                    AFFileDownloadCallback    storeCover = new AFFileDownloadCallback() {
                        @Override
                        public boolean isCancelled(String url) throws RemoteException {
                            return false;
                        }
                        
                        @Override
                        public void fileDownloadComplete(String url,
                                                         String fileName)
                            throws RemoteException {
                        }
                        
                        @Override
                        public void fileDownloadFailed(String url,
                                                       String resultText) 
                            throws RemoteException {
                        }
                    };

                    f.downloadPermFile(bitmapLocalPath, storeCover);
                }
            }
            else {
                bitmapPath = bitmapLocalPath;
            }
        }

        if (bitmapPath != null) {

            // Decoding the full file here means a very large cover is loaded into memory at full
            // size.
            Bitmap    b = BitmapFactory.decodeFile(bitmapPath);
        
            if (b != null) {
                view = new ImageView(decorView.getContext());
                view.setImageBitmap(b);
            }
            else {
                
                if (Log.isLoggable( TAG, Log.WARN)) {
                    Log.w(TAG, "Error decoding bitmap: " + bitmapPath + ", deleting image!!!!!");
                }
                
                ///--- Delete the file so it gets re-downloaded
                ///    for next launch.
                f.removePerm(bitmapLocalPath);
            }
        }

        return view;
    }

    public static void terminateOpeningBookAnimation(Activity activity,
            IUserNotification userNotification) {
        if (Log.isLoggable(TAG, Log.INFO)) {
            Log.i(TAG, "$$$$$ Terminating animation...");
        }
        
        WindowManager windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        FrameLayout    decorView = 
            (FrameLayout)activity.getWindow().getDecorView();
        FrameLayout    activityContent = (FrameLayout)decorView.findViewById(android.R.id.content);
        // Restoring the tag first means that even if window removal fails, the tag will not point
        // at a stale frame again.
        OpenBookTag    data = OpenBookTag.restoreTag(activityContent);
        
        ///--- Terminate the animation window (if any...)
        if (data != null) {
            if (Log.isLoggable(TAG, Log.INFO)) {
                Log.i(TAG, "$$$$$ Removing frame: " + data.getAnimationView());
            }
            try {
                // Throws if the frame is no longer attached, for example when it was already
                // removed. In that case the source view is not made visible again.
                windowManager.removeView(data.getAnimationView());
                data.getViewBeingAnimated().setVisibility(View.VISIBLE);
            }
            catch (RuntimeException    ex) {
                if (Log.isLoggable(TAG, Log.ERROR)) {
                    Log.e(TAG, "Failed to remove view...", ex);
                }
            }
        }

        // Called even when no animation was found, so the origin activity is always re-enabled.
        if (userNotification != null) {
            userNotification.enableOriginActivity();
        }
    }

}
