/*
 * Static helpers that each build an intent from an action string, attach extras such as the
 * product EAN under "product_details_ean", and start the matching activity. The static
 * PlatformIface.GOSSAMER flag picks one of two paths in most share launchers: on Gossamer,
 * FLAG_ACTIVITY_NEW_TASK is added unless the caller runs in the social package (isSocialContext);
 * otherwise the caller's color type goes in as "theme_type". The contact picker and purchase
 * launchers start for result, so the answer reaches the calling Activity's onActivityResult under
 * the request code used. isSocialRestrictedHandled lets callers divert to a restricted-settings
 * screen before launching anything social. No state is kept between calls.
 */
package com.bn.nook.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.bn.nook.core.Constants;
import com.bn.nook.model.ContactData;
import com.bn.nook.platform.PlatformIface;

import java.util.ArrayList;

public abstract class CommonLaunchUtils {

    private final static String TAG = CommonLaunchUtils.class.getSimpleName();

    /**
     * fromOutside must be true when ctx is not an Activity, since Android refuses to start an
     * activity from a non-Activity context without FLAG_ACTIVITY_NEW_TASK.
     */
    public static void launchConnectionActivity(Context ctx, boolean fromOutside) {
        Intent intent = new Intent("com.android.settings.WIFI_DIALOG");
        if (fromOutside == true) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ctx.startActivity(intent);
    }

    public static void launchShopSettingsActivity(Context ctx) {
        Intent intent = new Intent();
        // The intent is implicit, so the system picks the handler; if no installed activity
        // answers the action, startActivity throws ActivityNotFoundException.
        intent.setAction("com.bn.nook.shop.action.show.settings");
        ctx.startActivity(intent);
    }

    // Launches Social activity without a color type or component name
    public static void launchSocial(final Context ctx, String ean) {

        // Passes -1 and null, so on non-Gossamer builds theme_type is -1 and component_name is
        // stored as null.
        launchSocial(ctx, ean, -1, null);
    }

    //colorType is discarded in Gossamer
    public static void launchSocial(final Context ctx, String ean, int colorType, String componentName) {

        // Extras go into a Bundle first and are copied into the intent by putExtras at the end, so
        // theme_type and component_name travel together.
        final Bundle    extra = new Bundle();

        extra.putString("product_details_ean", ean);

        Intent  intent = new Intent();
        intent.setAction("com.encore.intent.action.share.social");

        // Setup rootStack logic just in case there is one instance launched.
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

        // Unlike the share launchers below, this branch adds NEW_TASK even when called from the
        // social package itself.
        if (PlatformIface.GOSSAMER == true) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else {
            // Setup specific color type for new NT
            extra.putInt("theme_type", colorType);
        }
        // Stored on both platforms, null included.
        extra.putString("component_name", componentName);

        intent.putExtras(extra);
        ctx.startActivity(intent);
    }
    
    /**
     * Recommendation, lending and quote sharing all use the same "share" action and differ only by
     * share_mode and their extras.
     */
    public static void launchRecommendationActivity(final Context ctx, String ean, int colorType, String componentName) {

        Intent  intent = new Intent();

        final Bundle    extra = new Bundle();
        extra.putInt("share_mode", Constants.SHARE_MODE_RECOMMEND);
        extra.putString("product_details_ean", ean);
        extra.putString("component_name", componentName);
        extra.putBoolean("bn_social_activity", true);

        intent.setAction("com.encore.intent.action.share");

        // setFlags replaces all flags, so it has to run before addFlags; swapping the order would
        // drop NEW_TASK.
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

        if (PlatformIface.GOSSAMER == true) {
            // A new task is needed unless launched from within Social
            if (!isSocialContext(ctx)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        else {
            // Setup specific color type for new NT
            intent.putExtra("theme_type", colorType);
        }
        intent.putExtras(extra);
        ctx.startActivity(intent);
    }

    public static void launchLendingActivity(final Context ctx, String ean, int colorType, String componentName) {

        Intent  intent = new Intent();

        final Bundle    extra = new Bundle();
        // SHARE_MODE_LEND tells the shared handler to lend rather than recommend.
        extra.putInt("share_mode", Constants.SHARE_MODE_LEND);
        extra.putString("product_details_ean", ean);
        extra.putString("component_name", componentName);
        extra.putBoolean("bn_social_activity", true);

        intent.setAction("com.encore.intent.action.share");

        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

        if (PlatformIface.GOSSAMER == true) {
            // A new task is needed unless launched from within Social
            if (!isSocialContext(ctx)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        else {
            // Setup specific color type for new NT
            intent.putExtra("theme_type", colorType);
        }
        intent.putExtras(extra);
        ctx.startActivity(intent);
    }

    public static void launchShareQuoteActivity(final Context ctx, String ean, String quoteStr, int colorType) {

        final Bundle    extra = new Bundle();

        // SHARE_MODE_QUOTE selects quote sharing; the quote text itself rides under
        // product_details_desc.
        extra.putInt( "share_mode", Constants.SHARE_MODE_QUOTE );
        extra.putString("product_details_ean", ean);
        extra.putString("product_details_desc", quoteStr);
        extra.putBoolean("bn_social_activity", true);

        // Setup Intent for the domain...
        Intent  intent = new Intent();
        intent.setAction("com.encore.intent.action.share");

        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

        if (PlatformIface.GOSSAMER == true) {
            // A new task is needed unless launched from within Social
            if (!isSocialContext(ctx)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        else {
            // Setup specific color type for new NT
            intent.putExtra("theme_type", colorType);
        }
        intent.putExtras(extra);
        ctx.startActivity(intent);
    }

    /**
     * Launch contact picker (Address Book) Activity for result
     */
    public static void launchContactPickerActivityForResult(Activity ctx, boolean multiChoice, 
            ArrayList<ContactData> contactList ) 
    {
        Intent     intent = new Intent();
        intent.setAction("com.encore.intent.action.contact.pick");

        // Both contact screens always get GREY here, whatever theme the caller uses.
        if (!PlatformIface.GOSSAMER) {
            // Setup specific color type for new NT
            intent.putExtra( "theme_type", ColorType.GREY );
        }

        intent.putExtra( "is_choice_mode_multiple", multiChoice );
        // An ArrayList resolves to the Serializable overload of putExtra, so the list is
        // serialized into the intent.
        intent.putExtra( "contact_infos", contactList );
        // The chosen contacts come back to ctx.onActivityResult under REQUEST_CODE_PICK_CONTACT.
        ctx.startActivityForResult( intent, Constants.REQUEST_CODE_PICK_CONTACT );
    }

    public static void launchContactInformationActivity(final Context ctx, final ContactData contactData) {
                final Intent intent = new Intent();
                intent.setAction("com.encore.intent.action.contact.view");

                if (!PlatformIface.GOSSAMER) {
                    // Setup specific color type for new NT
                    intent.putExtra( "theme_type", ColorType.GREY );
                }

                intent.putExtra( "contact_infos", contactData);
                // save_option is always true from this launcher.
                intent.putExtra( "save_option", true );

                 ctx.startActivity(intent);
    }

    /*
     * Launch purchase Activity
     */
    public static void launchPurchaseActivityForResult( Activity ctx, String ean ) {

        Intent    intent = new Intent();
        intent.setAction("com.encore.intent.action.purchase");
        intent.putExtra("product_details_ean", ean);
        // The result arrives in onActivityResult with request code REQUEST_CODE_PURCHASE.
        ctx.startActivityForResult( intent, Constants.REQUEST_CODE_PURCHASE );
    }

    // Starts for result when given an Activity, otherwise as a plain activity start
    public static void launchPurchaseActivity(Context context, String ean) {

        Intent    intent = new Intent();
        intent.setAction("com.encore.intent.action.purchase");
        intent.putExtra("product_details_ean", ean);

        // Only an Activity can receive a result; other contexts get a plain start with no result
        // and no NEW_TASK flag added.
        if(context instanceof Activity) {
            Activity a = (Activity) context;
            a.startActivityForResult( intent, 7562 );
        }
        else {
            context.startActivity(intent);
        }
    }

    public static void launchLikeActivity(final Context ctx, String ean, boolean isUnlike, int colorType, String componentName) {

        final Bundle    extra = new Bundle();
        extra.putString( "product_details_ean", ean );
        extra.putString( "component_name", componentName);
        
        Intent  intent = new Intent();
        intent.setAction("com.encore.intent.action.share.like");
        // Setup rootStack logic just in case there is one instance launched.
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

        // Here theme_type goes into the bundle rather than straight onto the intent; either way it
        // ends up in the same extras.
        if (!PlatformIface.GOSSAMER) {
            // Setup specific color type for new NT
            extra.putInt("theme_type", colorType);
        }

        // is_unlike true asks the like screen to remove a like instead of adding one.
        extra.putBoolean("is_unlike", isUnlike);
        intent.putExtras(extra);
        ctx.startActivity(intent);
    }

    public static void launchRateActivity(final Context ctx, String ean, int colorType, String componentName) {

        final Bundle    extra = new Bundle();
        extra.putString("product_details_ean", ean);
        extra.putString("component_name", componentName);

        Intent  intent = new Intent();
        intent.setAction("com.encore.intent.action.share.rate");

        // Unlike rate-and-review, this launcher sets no CLEAR_TOP and no NEW_TASK on either
        // platform.
        if (!PlatformIface.GOSSAMER) {
            // Setup specific color type for new NT
            intent.putExtra("theme_type", colorType);
        }
        intent.putExtras(extra);
        // The usage record joins component and EAN with a semicolon, e.g. component "Library" and
        // ean "123" give "Library;123"; a null component gives "null;123". It is logged before the
        // activity starts.
        Usage.log(ctx, Usage.Social__rate_picked, componentName + ";" + ean);
        ctx.startActivity(intent);
    }

    public static void launchRateAndReviewActivity(final Context ctx, String ean, int colorType, String componentName) {

        final Bundle    extra = new Bundle();
        extra.putString("product_details_ean", ean);
        extra.putString("component_name", componentName);

        Intent  intent = new Intent();
        intent.setAction("com.encore.intent.action.share.review");
        // Setup rootStack logic just in case there is one instance launched.
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

        if (PlatformIface.GOSSAMER == true) {
            if (!isSocialContext(ctx)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        else {
            // Setup specific color type for new NT
            intent.putExtra("theme_type", colorType);
        }
        intent.putExtras(extra);
        // Same "component;ean" format as launchRateActivity, under the rate-and-review event.
        Usage.log(ctx, Usage.Social__rate_review_picked, componentName + ";" + ean);
        ctx.startActivity(intent);
    }

    public static void launchShareReadingStatusActivity(Context context, String ean, int minPagesRead, int minPercentComplete) {

        final Bundle    extra = new Bundle();
        extra.putString("product_details_ean", ean);
        // The page and percent thresholds are passed through unchanged; no theme_type is set on
        // any platform.
        extra.putInt("read_share_status_page", minPagesRead);
        extra.putInt("read_share_status_progress", minPercentComplete);

        Intent  intent = new Intent();
        intent.setAction("com.encore.intent.action.share.reading.status");
        // Setup rootStack logic just in case there is one instance launched.
        intent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

        if (PlatformIface.GOSSAMER == true) {
            if (!isSocialContext(context)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }
        intent.putExtras(extra);
        context.startActivity(intent);
    }
    
    public static void launchRecommendReceiverActivity(Context context, String ean) {
        Intent  intent = new Intent();
        intent.setAction("com.encore.intent.action.recommend.receiver");
        // No platform branch: neither theme_type nor NEW_TASK is ever added here.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("product_details_ean", ean);

        context.startActivity(intent);
    }

    //colorType is discarded in Gossamer
    public static void launchLendMeReceiverActivity(Context context, String ean, int colorType) {

        // Building the intent in createLendMeReceiverIntent lets other callers obtain it without
        // starting it.
        Intent  intent = createLendMeReceiverIntent(context, ean, colorType);
        context.startActivity(intent);
    }

    public static Intent createLendMeReceiverIntent(Context context, String ean, int colorType) {

        Intent  intent = new Intent();
        intent.setAction("com.encore.intent.action.lend.receiver");
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("product_details_ean", ean);

        // Same Gossamer rule as the share launchers for the theme, but no NEW_TASK is added on
        // Gossamer.
        if (PlatformIface.GOSSAMER == false) {
            // Setup specific color type for new NT
            intent.putExtra("theme_type", colorType);
        }

        return intent;
    }

    /*
     * Launches Lend me purchase Activity
     */
    public static void launchLendMePurchaseActivity(final Context ctx, String ean, int colorType) {

        // Delegates fully, so a lend-me purchase opens the same lend receiver screen.
        launchLendMeReceiverActivity(ctx, ean, colorType);
    }

    /*
     * Determine if given context is part of Social domain
     * or if it part of application, like Shelf
     */
    private static boolean isSocialContext( final Context ctx ) {
        // Exact package-name match only; any other package, including one sharing a prefix, counts
        // as outside Social.
        return "com.bn.nook.social".equals( ctx.getPackageName() );

    }

    public static boolean isSocialRestricted(Context context) {
        PlatformIface spf = PlatformIface.getImpl();

        // Either condition alone is enough to treat social features as restricted.
        return (spf.isDemoMode(context) || spf.isSocialRestricted(context));
    }

    public static boolean isSocialRestrictedHandled(Context context, int colorType) {

        // Returns true once it has shown the restricted screen, so the caller should not go on
        // with its social launch; false means the caller proceeds normally.
        if (isSocialRestricted(context)) {
            Intent i = new Intent("com.encore.intent.action.settings.social_restricted");
            // REORDER_TO_FRONT brings an existing instance forward; theme_type is set here on
            // every platform, unlike the other launchers.
            i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("theme_type", colorType);
            context.startActivity(i);
            return true;
        }
        return false;
    }
}
