/*
 * Calls LaunchUtils launchers from a Robolectric activity, then reads back the intents they start,
 * in order, to check each action and its extras. Most cases share one activity and a helper that
 * drains the shadow's record of plain starts. Result-bound launches are read separately, together
 * with their request codes. Other cases cover launches from the application context, and a
 * social-restriction check that starts a settings screen only once a secure setting is stored. The
 * last case covers launchApp, which succeeds only after a launcher activity is registered in the
 * shadow package manager.
 */
package com.bn.nook.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.provider.Settings;

import com.bn.nook.model.ContactData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

/** Each launcher of CommonLaunchUtils and LaunchUtils starts the other app's screen with its intent. */
@RunWith(RobolectricTestRunner.class)
public class LaunchUtilsTest {
    /**
     * Every product launcher below gets this EAN, and the first loop checks it comes back under
     * either of two extra keys.
     */
    private static final String EAN = "9780000003001";
    /**
     * Built through setup(), so it is created, started and resumed; JUnit makes a new test object
     * per method, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The activities started so far, first to last (the shadow hands out the latest first). */
    private List<Intent> started() {
        List<Intent> started = new ArrayList<Intent>();
        // Consumes each recorded intent until the shadow returns null, so a second call sees only
        // launches made since the first.
        for (Intent intent; (intent = shadowOf(activity).getNextStartedActivity()) != null; ) {
            // Inserting at index 0 reverses the drain order, so get(0) is the first launch the
            // test made.
            started.add(0, intent);
        }
        return started;
    }

    @Test
    public void eachLauncherStartsItsScreenForTheProduct() {
        // Sixteen launches in a fixed order; the actions array must list them at matching indexes,
        // so adding a call means adding its action at the same position.
        LaunchUtils.launchShopSettingsActivity(activity);
        LaunchUtils.launchSocial(activity, EAN);
        LaunchUtils.launchRecommendationActivity(activity, EAN, 2, "Library");
        LaunchUtils.launchLendingActivity(activity, EAN, 2, "Library");
        LaunchUtils.launchShareQuoteActivity(activity, EAN, "A quote", 2);
        LaunchUtils.launchLikeActivity(activity, EAN, true, 2, "Library");
        LaunchUtils.launchRateActivity(activity, EAN, 2, "Library");
        LaunchUtils.launchRateAndReviewActivity(activity, EAN, 2, "Library");
        LaunchUtils.launchShareReadingStatusActivity(activity, EAN, 20, 10);
        LaunchUtils.launchRecommendReceiverActivity(activity, EAN);
        LaunchUtils.launchLendMeReceiverActivity(activity, EAN, 2);
        LaunchUtils.launchLendMePurchaseActivity(activity, EAN, 2);
        LaunchUtils.launchReadInStoreTerms(activity, EAN, 60, "An Author", "A Title", 0, null);
        LaunchUtils.launchDetailsActivity(activity, EAN, 1, 2);
        LaunchUtils.launchDetailsActivity(activity, EAN, 1, 2, true);
        LaunchUtils.launchEndOfBookActivity(activity, EAN, null, 1, 2);
        // The recommendation, lending and quote launches share one action and differ only by
        // share_mode; the two lend-me launches also share one action.
        String[] actions = {"com.bn.nook.shop.action.show.settings", "com.encore.intent.action.share.social",
                "com.encore.intent.action.share", "com.encore.intent.action.share", "com.encore.intent.action.share",
                "com.encore.intent.action.share.like", "com.encore.intent.action.share.rate",
                "com.encore.intent.action.share.review", "com.encore.intent.action.share.reading.status",
                "com.encore.intent.action.recommend.receiver", "com.encore.intent.action.lend.receiver",
                "com.encore.intent.action.lend.receiver", "com.bn.nook.shop.action.readinstore.terms",
                "com.bn.nook.shop.action.show.details", "com.bn.nook.shop.action.show.details",
                "com.bn.nook.shop.action.show.end"};
        List<Intent> started = started();
        assertEquals(actions.length, started.size());
        for (int i = 0; i < actions.length; i++) {
            Intent intent = started.get(i);
            assertEquals(actions[i], intent.getAction());
            // Depending on the launcher, the EAN travels under either ean or product_details_ean,
            // so the key is whichever one the intent carries.
            String ean = intent.getStringExtra(intent.hasExtra("ean") ? "ean" : "product_details_ean");
            // Index 0 is the shop settings launch, which takes no EAN, so null is expected there;
            // the action doubles as the failure message.
            assertEquals(actions[i], i == 0 ? null : EAN, ean);
        }

        // share modes: recommend, lend, quote; the theme rides along off the old platform
        for (int mode = 0; mode < 3; mode++) {
            // Indexes 2, 3 and 4 hold the recommendation, lending and quote launches, so mode 0
            // maps to index 2 and mode 2 to index 4; theme_type echoes the 2 passed to each.
            assertEquals(mode, started.get(2 + mode).getIntExtra("share_mode", -1));
            assertEquals(2, started.get(2 + mode).getIntExtra("theme_type", -1));
        }
        assertEquals("A quote", started.get(4).getStringExtra("product_details_desc"));
        assertTrue(started.get(5).getBooleanExtra("is_unlike", false));
        // Index 12 is the read-in-store terms launch, and its 60 arrives as a long extra.
        assertEquals(60L, started.get(12).getLongExtra("browse_minutes", 0));
        // Indexes 13 and 14 are the two details launches, and only the second, given true, must be
        // marked as launched from the shop; each getter's default is the opposite of the expected
        // value, so a missing extra fails.
        assertFalse(started.get(13).getBooleanExtra("product_details_launched_from_home", true));
        assertTrue(started.get(14).getBooleanExtra("product_details_launched_from_shop", false));
    }

    @Test
    public void purchaseAndContactsAnswerTheCallingActivity() {
        // The picker extra is later compared by equality with this same list after it has passed
        // through the intent.
        ArrayList<ContactData> contacts = new ArrayList<ContactData>();
        contacts.add(new ContactData("Ann Reader", "ann@example.com"));
        LaunchUtils.launchContactInformationActivity(activity, contacts.get(0));
        // started() drains everything, so get(0) here is the contact view launch alone.
        Intent info = started().get(0);
        assertEquals("com.encore.intent.action.contact.view", info.getAction());
        assertEquals("ann@example.com", ((ContactData) info.getSerializableExtra("contact_infos")).getEmail());

        LaunchUtils.launchPurchaseActivityForResult(activity, EAN);
        // Result-bound launches are kept apart from plain starts and read here with their request
        // codes: 1 for purchase and 2 for the contact picker.
        ShadowActivity.IntentForResult purchase = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.encore.intent.action.purchase", purchase.intent.getAction());
        assertEquals(EAN, purchase.intent.getStringExtra("product_details_ean"));
        assertEquals(1, purchase.requestCode);
        LaunchUtils.launchContactPickerActivityForResult(activity, true, contacts);
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.encore.intent.action.contact.pick", picker.intent.getAction());
        assertTrue(picker.intent.getBooleanExtra("is_choice_mode_multiple", false));
        assertEquals(contacts, picker.intent.getSerializableExtra("contact_infos"));
        assertEquals(2, picker.requestCode);

    }

    @Test
    public void connectionErrorAndFriendScreensStartFromAnyContext() {
        // Launched from the application context rather than the activity, so the WiFi dialog
        // intent must carry FLAG_ACTIVITY_NEW_TASK, as checked below.
        LaunchUtils.launchConnectionActivity(activity.getApplicationContext(), true);
        LaunchUtils.launchErrorDialog(activity.getApplicationContext(), "Title", "Message", 3, "E3", "error");
        LaunchUtils.launchSingleFriendFeedActivity(activity, 42L, "Ann", "http://pictures/ann.png", "Library");
        List<Intent> started = started();
        Intent wifi = started.get(0);
        assertEquals("com.android.settings.WIFI_DIALOG", wifi.getAction());
        assertTrue((wifi.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        Intent error = started.get(1);
        assertEquals("com.bn.nook.home.action.ERROR_DIALOG", error.getAction());
        assertEquals("E3", error.getStringExtra("errcode"));
        Intent friend = started.get(2);
        assertEquals("com.encore.intent.action.community.singlefriend", friend.getAction());
        assertEquals(42L, friend.getLongExtra("id", 0));
    }

    @Test
    public void socialRestrictionShowsItsScreenInstead() {
        // With the secure setting absent, the check returns false and starts nothing.
        assertFalse(LaunchUtils.isSocialRestrictedHandled(activity, 2));
        assertTrue(started().isEmpty());
        // Storing restricted under social_restriction flips the check to true and makes it start
        // the restricted-settings screen instead.
        Settings.Secure.putString(activity.getContentResolver(), "social_restriction", "restricted");
        assertTrue(LaunchUtils.isSocialRestrictedHandled(activity, 2));
        assertEquals("com.encore.intent.action.settings.social_restricted", started().get(0).getAction());
    }

    @Test
    public void appLaunchStartsTheAppAndTellsOfIt() {
        // A package the package manager does not know yields false and no launch.
        assertFalse(LaunchUtils.launchApp(activity, "com.example.missing"));
        assertTrue(started().isEmpty());

        ComponentName game = new ComponentName("com.example.game", "com.example.game.Main");
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        pm.addActivityIfNotPresent(game);
        // A MAIN action with the LAUNCHER category registers the game as launchable in the shadow
        // package manager.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(game, launcher);

        // The trailing true shows up as the fromHome extra of the broadcast read below.
        assertTrue(LaunchUtils.launchApp(activity, "com.example.game", true));
        Intent started = started().get(0);
        assertEquals(game, started.getComponent());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        // The last broadcast is taken because other broadcasts may have been sent before it.
        Intent launched = sent.get(sent.size() - 1);
        assertEquals("com.bn.nook.launch.APP", launched.getAction());
        assertEquals("com.example.game", launched.getStringExtra("com.bn.nook.launch.APP.packageName"));
        assertTrue(launched.getBooleanExtra("com.bn.nook.launch.APP.fromHome", false));
    }
}
