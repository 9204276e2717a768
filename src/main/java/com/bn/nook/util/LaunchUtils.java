package com.bn.nook.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.bn.nook.model.product.Products;

import java.util.List;

/**
 * Static-only helpers for starting activities and sending broadcasts tied to app and product
 * launches.
 */
public final class LaunchUtils extends CommonLaunchUtils
{
    private static final String TAG = LaunchUtils.class.getSimpleName();

    /**
     * One background looper shared by every launch, so date updates run one at a time and off the
     * caller's thread.
     */
    private static Handler bgHandler;

    static
    {
        // The thread is started once when the class loads and is never quit, so it lives as long
        // as the process.
        final HandlerThread bgHandlerThread = new HandlerThread(TAG + " - BG");
        bgHandlerThread.start();
        bgHandler = new Handler(bgHandlerThread.getLooper());
    }

    // ********************************************************************************

    private LaunchUtils()
    {
        // This is a pure-static class, do not instantiate
    }

    // ********************************************************************************

    public static boolean launchApp(Context ctx, String appPackageName)
    {
        return launchApp(ctx, appPackageName, false);
    }

    /**
     * Returns false only when the package has no launch intent. The last-accessed update is queued
     * before that check, so it still runs for a package that cannot be launched.
     */
    public static boolean launchApp(final Context ctx, final String appPackageName,
            boolean accessFromHome)
    {
        // Update last accessed date on a background thread
        bgHandler.post(new Runnable()
        {
            // Any exception is caught and logged here, because an escaping exception would end the
            // shared background looper thread.
            @Override
            public void run()
            {
                try
                {
                    Products.updateLastAccessedDate(ctx, appPackageName);
                }
                catch (Exception e)
                {
                    Log.e(TAG, "Failed to update last accessed date for " + appPackageName, e);
                }
            }
        });

        // Launch the app itself
        Intent intent = ctx.getPackageManager().getLaunchIntentForPackage(appPackageName);
        // A null intent means the package is not installed or has no launcher activity.
        if (intent == null)
        {
            Log.e(TAG, "Failed to obtain launch intent for package " + appPackageName);
            return false;
        }

        // FLAG_ACTIVITY_NEW_TASK is needed because ctx may not be an Activity.
        // RESET_TASK_IF_NEEDED brings an existing task of the app to the front in a clean state.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        ctx.startActivity(intent);

        // Broadcast an intent to indicate the app was launched
        final Intent anAppLaunched = new Intent("com.bn.nook.launch.APP");
        // Receivers read the package name and the from-home flag through these extra keys, so the
        // names must stay in step with them.
        anAppLaunched.putExtra("com.bn.nook.launch.APP.packageName", appPackageName);
        anAppLaunched.putExtra("com.bn.nook.launch.APP.fromHome", accessFromHome);
        ctx.sendBroadcast(anAppLaunched);

        return true;
    }

    /**
     * Starts the activity by implicit action. startActivity throws ActivityNotFoundException if
     * nothing handles the action.
     */
    public static void launchReadInStoreTerms(Context context, String ean, long browseMinutes,
            String author, String title, long datePublished, String coverImageUri)
    {
        // Show Read In Store Terms with product info
        Intent intent = new Intent();
        intent.setAction("com.bn.nook.shop.action.readinstore.terms");

        intent.putExtra("ean", ean);
        intent.putExtra("browse_minutes", browseMinutes);
        intent.putExtra("author", author);
        intent.putExtra("title", title);
        intent.putExtra("date_published", datePublished);
        intent.putExtra("cover_uri", coverImageUri);

        context.startActivity(intent);
    }

    /**
     * The details screen reads these extra keys. Callers that have no content URI pass null
     * through the shorter overload.
     */
    public static void launchDetailsActivity(Context ctx, String ean, Uri contentUri, int type,
            int colorType, boolean accessedFromHome)
    {
        Intent i = new Intent();
        i.setAction("com.bn.nook.shop.action.show.details");
        i.putExtra("product_details_ean", ean);
        i.putExtra("product_details_extra_contenturi", contentUri);
        i.putExtra("product_details_type", type);
        i.putExtra("theme_type", colorType);
        i.putExtra("product_details_launched_from_home", accessedFromHome);
        
        // Clear any activities on top of an existing details activity
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        ctx.startActivity(i);
    }
    
    /**
     * Always reports the launch as not coming from home.
     */
    public static void launchDetailsActivity(Context ctx, String ean, int type, int colorType)
    {
        // Passing null for the content uri
        launchDetailsActivity(ctx, ean, null, type, colorType, false);
    }

    /**
     * Returns without doing anything when there is no connection, so the caller gets no sign that
     * the screen was not shown.
     */
    public static void launchSingleFriendFeedActivity(Context context, long networkFriendId,
                                                      String name, String pictureUri, String componentName) {
        if(!SystemUtils.isConnectedHandleReconnect(context)){
            return;
        }
        String action = "com.encore.intent.action.community.singlefriend";
        Intent i = new Intent(action);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("name", name);
        i.putExtra("id", networkFriendId);
        i.putExtra("picture", pictureUri);
        i.putExtra("component_name", componentName);
        context.startActivity(i);
    }
    /**
     * Launch the Product Details Screen.
     *
     * @param ctx   A valid (non-null) {@link Context}.
     * @param ean   The product's EAN
     * @param type  The product type constant.
     * @param colorType  The color type constant.
     * @param accessedFromShop Value of the launched-from-shop extra added to the intent.
     */
    public static void launchDetailsActivity(Context ctx, String ean, int type, int colorType,
            boolean accessedFromShop)
    {
        // Builds the same intent as the home variant, but it sets the launched-from-shop extra
        // instead of the launched-from-home one.
        Intent i = new Intent();
        i.setAction("com.bn.nook.shop.action.show.details");
        i.putExtra("product_details_ean", ean);
        // The cast to Uri picks the Parcelable putExtra overload, so the key is present with a
        // null value.
        i.putExtra("product_details_extra_contenturi", (Uri) null);
        i.putExtra("product_details_type", type);

        // Add theme type extra
        i.putExtra("theme_type", colorType);

        // Add accessed from shop extra
        i.putExtra("product_details_launched_from_shop", accessedFromShop);

        // Clear any activities on top of an existing details activity
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        ctx.startActivity(i);
    }

    /**
     * Unlike the details launches, no CLEAR_TOP flag is set, so each call stacks a new end-of-book
     * screen.
     */
    public static void launchEndOfBookActivity(Context ctx, String ean, Uri contentUri, int type,
            int colorType)
    {
        Intent i = new Intent();
        i.setAction("com.bn.nook.shop.action.show.end");
        i.putExtra("product_details_ean", ean);
        i.putExtra("product_details_type", type);
        i.putExtra("theme_type", colorType);
        i.putExtra("product_details_extra_contenturi", contentUri);
        ctx.startActivity(i);
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK lets this be called with a non-Activity context.
     */
    public static void launchErrorDialog(Context ctx, String title, String message, int err, String errcode, String error)
    {
        Intent intent = new Intent("com.bn.nook.home.action.ERROR_DIALOG")
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("title", title)
                .putExtra("message", message)
                .putExtra("err", err)
                .putExtra("errcode", errcode)
                .putExtra("error", error);
        ctx.startActivity(intent);
    }

    /**
     * When a file can be read by multiple apps, clear the default launcher so that the user will be
     * prompted on next view intent to choose and app. Also, call ReaderUtils.parseAsUri to make
     * sure we pass the correct host name on to the app via a content uri.
     * 
     * @param filePath
     * @param mimeType
     */
    public static boolean clearDefaultLauncher(Context ctx, String filePath, String mimeType)
    {
        // Returns false, and clears nothing, for a null path or a mime type that cannot be
        // resolved.
        if (null == filePath)
            return false;

        // Discover the effective mime type for the file
        mimeType = ReaderUtils.getEffectiveMimeType(mimeType, filePath);
        if (null == mimeType)
        {
            return false;
        }

        final Uri uri = ReaderUtils.parseAsUri(filePath, mimeType);

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);

        final PackageManager pm = ctx.getPackageManager();
        // Lists every activity that can VIEW this uri and type. Clearing preferences only makes
        // sense when more than one activity can handle it.
        final List<ResolveInfo> appsThatHandleMimeType = pm.queryIntentActivityOptions(null,
                new Intent[]
                    { intent }, intent, 0);

        boolean clearedAtLeastOneApp = false;
        // With zero or one handler there is no choice to offer, so nothing is cleared and the
        // method returns false.
        boolean shouldClearThisApp = (appsThatHandleMimeType.size() > 1);
        for (ResolveInfo app : appsThatHandleMimeType)
        {
            String packageName = app.activityInfo.packageName;
            if (shouldClearThisApp)
            {
                pm.clearPackagePreferredActivities(packageName);
                clearedAtLeastOneApp = true;
            }
        }
        return clearedAtLeastOneApp;
    }

}
