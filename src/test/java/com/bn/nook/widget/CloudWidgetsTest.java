/*
 * Drives the widgets that read and write the cloud (a rating bar and a like layout) against an
 * in-process CloudStore seeded per test. Each test gets a request handler from handler(), builds a
 * widget on it, acts, and then pumps the main looper with await() until the widget's answer has
 * landed. Counts are read back with counts(), which forces a fresh fetch each time. The like tests
 * also install the social package and set its link preference, because liking depends on a linked
 * network.
 */
package com.bn.nook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bn.cloud.BnCloudRequestManager;
import com.bn.cloud.CloudStore;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.community.CommunityRecommend.CommunityContactV1;
import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.Oauth;
import com.lorvoro.commonui.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class CloudWidgetsTest {
    private static final String EAN = "9780000000086";
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final CloudStore mCloud = CloudStore.running();

    /**
     * Seeds the cloud with one titled product and signed-in user 11, then asks for a handler. It
     * returns null if the failure callback runs instead of the ready one.
     */
    private IBnCloudRequestHandler handler() throws Exception {
        mCloud.putProduct(ProductV2.newBuilder().setEan(EAN).addTitles("Salt Roads").build());
        mCloud.setUser(11);
        // A one-slot array, because the anonymous callback can only write to an effectively final
        // local.
        final IBnCloudRequestHandler[] handler = new IBnCloudRequestHandler[1];
        BnCloudRequestManager.getRequestHandler(mContext, new IBnCloudRequestHandler.IUser() {
            @Override
            public void bnCloudRequestHandlerReady(IBnCloudRequestHandler h) {
                handler[0] = h;
            }

            @Override
            public void bnCloudRequestHandlerFailure() {
            }
        });
        // The ready callback is posted to the main looper, so it has not run until the looper is
        // idled.
        shadowOf(Looper.getMainLooper()).idle();
        return handler[0];
    }

    /** Runs the main looper until the answer's main-thread steps have run. */
    private static void await(BooleanSupplier done) {
        // The loop keeps idling the looper and yielding, so that background cloud threads can post
        // their results. It stops when the condition holds or the deadline passes, and the final
        // assert fails the test if the deadline won.
        long end = SystemClock.uptimeMillis() + 5000;
        while (!done.getAsBoolean() && SystemClock.uptimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.yield();
        }
        assertTrue(done.getAsBoolean());
    }

    /** The like text as the cloud's counts give it now. */
    private static String counts(ProductLikeLayout layout, final TextView text) {
        // Clearing first lets the wait tell the new fetch's text from the text already shown.
        text.setText("");
        layout.retrieveLikeInfo();
        await(() -> text.length() > 0);
        return text.getText().toString();
    }

    @Test
    public void aRatingIsKeptByTheCloudOrRefused() throws Exception {
        final List<String> events = new ArrayList<>();
        ProductRatingBar bar = new ProductRatingBar(mContext, handler());
        bar.setProductRatingBarChangeListener(new ProductRatingBar.OnProductRatingBarChangeListener() {
            public void onPreCloudFetch() { events.add("pre"); }
            public void onSubmitSuccess() { events.add("success"); }
            public void onSubmitFail() { events.add("fail"); }
            public void onRatingChanged(RatingBar r, float rating, boolean fromUser) { }
        });
        // With submit-on-change set, the setRating below starts the cloud submission itself.
        bar.setEan(EAN).setSubmitRatingOnChange(true);
        bar.setRating(4);
        // The bar stays disabled while its request is in flight and comes back enabled after the
        // answer.
        assertFalse(bar.isEnabled());
        await(() -> events.size() == 2);
        assertEquals("[pre, success]", events.toString());
        assertEquals(Integer.valueOf(4), mCloud.rating(EAN));
        assertTrue(bar.isEnabled());

        // This EAN was never put into the cloud, so the submission fails and nothing is stored for
        // it.
        bar.setEan("9780000000093").submitRating();
        await(() -> events.size() == 4);
        assertEquals("[pre, success, pre, fail]", events.toString());
        assertNull(mCloud.rating("9780000000093"));
    }

    @Test
    public void likesShowFriendsAndTheUsersOwnLikeComesAndGoes() throws Exception {
        IBnCloudRequestHandler handler = handler();
        mCloud.addFriend(CommunityContactV1.newBuilder().setAccountId(21).setFirstName("Ann").setPictureUrl("file:/a.png").build());
        mCloud.addFriend(CommunityContactV1.newBuilder().setAccountId(22).setFirstName("Bo").build());
        // Account 40 is not a friend, so only Ann's like counts toward "1 friend".
        mCloud.like(21, EAN);
        mCloud.like(40, EAN);
        PackageInfo social = new PackageInfo();
        social.packageName = Oauth.PACKAGE_SOCIAL;
        social.applicationInfo = new ApplicationInfo();
        social.applicationInfo.packageName = Oauth.PACKAGE_SOCIAL;
        // The package needs a data directory so that createSocialContext can open the social app's
        // preferences and read the "facebook" link flag written below.
        social.applicationInfo.dataDir = mContext.getDir("social", 0).getPath();
        shadowOf(mContext.getPackageManager()).installPackage(social);
        Oauth.getPreferences(Oauth.createSocialContext(mContext)).edit().putBoolean("facebook", true).commit();

        Product product = Products.getSocialProduct(mContext, EAN, handler);
        ProductLikeLayout layout = new ProductLikeLayout(mContext, null);
        layout.setCloudRequestHandler(handler).setProductInfo(product);
        final TextView text = layout.findViewById(R.id.like_desc);
        final Button button = layout.findViewById(R.id.like_button);
        assertEquals("1 friend likes this", counts(layout, text));
        assertEquals(View.VISIBLE, layout.findViewById(R.id.contact1).getVisibility());
        // The shown contact carries Ann's account id as a long tag. Bo has not liked the product,
        // so the second slot stays hidden.
        assertEquals(21L, layout.findViewById(R.id.contact1).getTag(R.id.error_dialog_action));
        assertEquals(View.GONE, layout.findViewById(R.id.contact2).getVisibility());

        // Each click toggles the user's own like. The button text changes once the cloud answers,
        // and counts() then refetches, so the user shows up in the text and then drops out again.
        button.performClick();
        await(() -> "Liked".contentEquals(button.getText()));
        assertEquals("You and 1 friend like this", counts(layout, text));
        button.performClick();
        await(() -> "Like".contentEquals(button.getText()));
        assertEquals("1 friend likes this", counts(layout, text));
        product.close();
    }

    @Test
    public void likeWhileNotLinkedStartsTheLinkScreenAndOnceLinkedReachesTheCloud() throws Exception {
        IBnCloudRequestHandler handler = handler();
        // Built on an activity, so the started OAuth intent is recorded on that activity's shadow.
        Activity details = Robolectric.buildActivity(Activity.class).setup().get();
        Product product = Products.getSocialProduct(details, EAN, handler);
        ProductLikeLayout layout = new ProductLikeLayout(details, null);
        layout.setCloudRequestHandler(handler).setProductInfo(product);
        final Button button = layout.findViewById(R.id.like_button);
        // Nothing is linked yet, so the click opens the link screen instead of reaching the cloud.
        button.performClick();
        assertEquals(Oauth.INTENT_LAUNCH_OAUTH, shadowOf(details).getNextStartedActivity().getAction());

        // the user links the network in the social app
        Oauth.getPreferences(Oauth.createSocialContext(details)).edit().putBoolean(Oauth.NETWORK_NAME_FACEBOOK, true).commit();
        button.performClick();
        await(() -> "Liked".contentEquals(button.getText()));
        product.close();
    }
}
