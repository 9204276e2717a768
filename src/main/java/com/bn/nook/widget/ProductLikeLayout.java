/*
 * Shows a product's like count and a like/unlike button, plus up to three contact photos of people
 * who liked it. Callers set the cloud handler and product through the chained setters, then call
 * retrieveLikeInfo. Its fetch executor fills the counts and photos and calls setWidgetState. A
 * button click runs a second executor that toggles the like and calls setWidgetState with the new
 * state. The counts and mUnlike are shared by both paths, and a broadcast receiver held while
 * attached to a window reruns the fetch when the like changes elsewhere.
 */
package com.bn.nook.widget;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.community.CommunityRecommend;
import com.bn.nook.model.ContactInfo;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.ColorType;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.Oauth;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.util.Usage;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.social.FacebookLikeExecutor;
import com.lorvoro.cloudcall.social.GetFacebookLikeCountsExecutor;
import com.lorvoro.commonui.R;

import java.util.List;

public class ProductLikeLayout extends RelativeLayout implements View.OnClickListener {

    /**
     * Number of photo slots. It must equal the length of CONTACT_PHOTOS, since setContactPhotos
     * indexes that array from 0 up to this value minus one.
     */
    private static final int MAX_CONTACT_PHOTOS = 3;
    /**
     * Used whenever the subject is plural or begins with You, as in "You and 1 friend like this".
     */
    private static final String SUFFIX = "like this";
    private static final String SUFFIX_SINGULAR = "likes this";
    private static final int[] CONTACT_PHOTOS = new int[] {
            R.id.contact1,
            R.id.contact2,
            R.id.contact3
    };

    private static final String TAG = ProductLikeLayout.class.getSimpleName();

    private IBnCloudRequestHandler mCloudRequestHandler;
    private LikeReceiver mLikeReceiver;

    private String mPurchasableEan;
    private String mComponent;
    private int mNumFriendsLiked;
    /**
     * Holds the server's public count, minus one when the user's own like is included in it.
     */
    private long mNumOthersLiked;
    private boolean mUnlike = false; // if true, we want to unlike the product. If false, we want to like it.

    private TextView mText;
    private Button mButton;
    /**
     * Built once in init and used only for the account link check in onClick.
     */
    private Context mSocialContext;

    public ProductLikeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * The setters return this so they can be chained before retrieveLikeInfo is called.
     */
    public ProductLikeLayout setCloudRequestHandler(IBnCloudRequestHandler cloudRequestHandler) {
        mCloudRequestHandler = cloudRequestHandler;
        return this;
    }

    public ProductLikeLayout setProductInfo(Product product) {
        // Null is rejected at once, but only the EAN is kept; whether it is valid is checked
        // later, in retrieveLikeInfo.
        if(product == null) throw new IllegalArgumentException("product is null.");
        mPurchasableEan = product.getPurchaseableEan();
        return this;
    }

    public ProductLikeLayout setComponent(String component) {
        mComponent = component;
        return this;
    }

    private void init(Context context) {

        mSocialContext = Oauth.createSocialContext(getContext());

        // Inflates with attachToRoot true, so the like_desc, like_button and contact ids are found
        // directly on this view.
        LayoutInflater.from(context).inflate(R.layout.product_like_layout, this, true);

        mText = (TextView) findViewById(R.id.like_desc);

        mButton = (Button) findViewById(R.id.like_button);
        mButton.setOnClickListener(this);
    }

    /**
     * Checks the handler first, then the EAN, and throws if either is missing; this also applies
     * when LikeReceiver calls it. With no connection it returns quietly and leaves the current
     * state on screen.
     */
    public void retrieveLikeInfo() {

        if(mCloudRequestHandler == null)
            throw new IllegalArgumentException("cloud request handler null - make sure to setCloudRequestHandler()");
        if(!Products.isValidEan(mPurchasableEan))
            throw new IllegalArgumentException("ean is null - make sure to set setProductInfo()");
        if(!SystemUtils.isConnectedNoThrowable(getContext())) return;

        new FetchLikeCountsExecutor(mCloudRequestHandler, mPurchasableEan).execute();
    }

    @Override
    public void onClick(View view) {

        // If social is restricted, this will radically change the flow for the user. Let's handle that first.
        if(LaunchUtils.isSocialRestrictedHandled(getContext(), ColorType.GREY)) return;

        // If the account is linked, the executor is built from the current mUnlike, so a liked
        // state sends an unlike and an unliked state sends a like.
        if(SystemUtils.isConnectedHandleReconnect(getContext())) {
            if(!Oauth.isOauthLinked(mSocialContext, 1)) {
                Oauth.launchOauth(getContext(), 1, null);
            }
            else {
                new ChangeLikeStatusExecutor(mCloudRequestHandler).execute();
            }
        }
    }

    /**
     * Fills photo slot i, which must be below MAX_CONTACT_PHOTOS. Only contacts with a positive
     * account id become clickable.
     */
    private void setContactPhoto(int i, CommunityRecommend.CommunityContactV1 contact) {

        ContactView contactView = (ContactView) findViewById(CONTACT_PHOTOS[i]);

        contactView.setVisibility(View.VISIBLE);

        ContactInfo.Builder contactBuilder = new ContactInfo.Builder()
                .pictureUrl(contact.getPictureUrl());
        contactView.setContactInfo(contactBuilder.create());

        if(contact.getAccountId() > 0) {
            // These three resource ids serve only as tag keys. The click handler reads them back
            // with Long, String and String casts, so each key must keep the same value type.
            contactView.setTag(R.id.error_dialog_action, contact.getAccountId());
            contactView.setTag(R.id.error_dialog_background, contact.getFirstName() + " " + contact.getLastName());
            contactView.setTag(R.id.error_dialog_close, contact.getPictureUrl());
            contactView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    LaunchUtils.launchSingleFriendFeedActivity(
                            ProductLikeLayout.this.getContext(),
                            (Long) view.getTag(R.id.error_dialog_action),
                            (String) view.getTag(R.id.error_dialog_background),
                            (String) view.getTag(R.id.error_dialog_close),
                            ProductLikeLayout.this.getClass().getName());
                }
            });
        }
    }

    /**
     * Fills slots in two passes: first contacts with an account id above zero, then the rest,
     * stopping at three. For example, [A id 0, B id 7, C id 0, D id 9] gives slot 0 B, slot 1 D,
     * slot 2 A. Slots beyond the number of contacts are not touched and keep their previous
     * visibility.
     */
    private void setContactPhotos(List<CommunityRecommend.CommunityContactV1> friendsList) {

        Log.d(TAG, "Friends list size: " + friendsList.size());

        int i = 0;
        for(CommunityRecommend.CommunityContactV1 contact : friendsList) {
            if(i == MAX_CONTACT_PHOTOS) break;

            if(contact.getAccountId() > 0) {
                setContactPhoto(i, contact);
                ++i;
            }
        }
        for(CommunityRecommend.CommunityContactV1 contact : friendsList) {
            if(i == MAX_CONTACT_PHOTOS) break;

            if(contact.getAccountId() <= 0) {
                setContactPhoto(i, contact);
                ++i;
            }
        }
    }

    /**
     * Sets mUnlike so the next click sends the opposite action, updates the button's icon, text
     * and tag, and rebuilds the description from the current counts.
     */
    public void setWidgetState(boolean youLike) {

        if(youLike) {
            mUnlike = true;
            mButton.setCompoundDrawablesWithIntrinsicBounds(
                    null, // left
                    null, // top
                    getContext().getResources().getDrawable(R.drawable.fb_like_close_s1),  // right
                    null);  // bottom
            mButton.setTag(Integer.valueOf(2));
            mButton.setText("Liked");
        }
        else {
            mUnlike = false;
            mButton.setCompoundDrawablesWithIntrinsicBounds(
                    null, // left
                    null, // top
                    getContext().getResources().getDrawable(R.drawable.fb_like_thumb),  // right
                    null);  // bottom
            mButton.setTag(Integer.valueOf(1));
            mButton.setText("Like");
        }

        mButton.setCompoundDrawablePadding(5);

        // Re-enables the button on the fetch path as well, not only after a like change.
        mButton.setEnabled(true);

        mText.setText(createLikeText(youLike));
    }

    /**
     * Shows only one count, and friends take precedence over the public count. For example,
     * youLike with 1 friend gives "You and 1 friend like this". Not liked, 0 friends and 1 other
     * gives "1 person likes this". youLike with no others gives "You like this", and no likes at
     * all gives the no_likes string.
     */
    private String createLikeText(boolean youLike) {

        StringBuffer sbuf = new StringBuffer();

        boolean othersLike = (mNumFriendsLiked > 0 || mNumOthersLiked > 0);
        boolean othersIsSingle = false;

        if(youLike) {
            sbuf.append("You ");
            if(othersLike) sbuf.append("and ");
        }

        if(othersLike) {

            if(mNumFriendsLiked == 1) {
                sbuf.append(mNumFriendsLiked).append(" friend ");
                othersIsSingle = true;
            }
            else if(mNumFriendsLiked > 1) {
                sbuf.append(mNumFriendsLiked).append(" friends ");
            }
            else if(mNumOthersLiked == 1){
                sbuf.append(mNumOthersLiked).append(" person ");
                othersIsSingle = true;
            }
            else if(mNumOthersLiked > 1){
                sbuf.append(mNumOthersLiked).append(" people ");
            }
        }

        if(!TextUtils.isEmpty(sbuf)) {
            // Uses the singular verb only without "You", because "You and 1 friend" takes a plural
            // verb.
            if(othersIsSingle && !youLike) {
                sbuf.append(SUFFIX_SINGULAR);
            }
            else {
                sbuf.append(SUFFIX);
            }
        }
        else {
            sbuf.append(getContext().getString(R.string.no_likes));
        }

        return sbuf.toString();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The null check stops a second registration; detaching clears the field, so the next
        // attach registers again.
        if(mLikeReceiver == null) {
            mLikeReceiver = new LikeReceiver();
            getContext().registerReceiver(mLikeReceiver, new IntentFilter("com.encore.intent.action.share.like_changed_from_menu"));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if(mLikeReceiver != null) {
            getContext().unregisterReceiver(mLikeReceiver);
            mLikeReceiver = null;
        }
    }

    public class FetchLikeCountsExecutor extends GetFacebookLikeCountsExecutor {

        public FetchLikeCountsExecutor(IBnCloudRequestHandler cloudRequestHandler, String ean) {
            super(cloudRequestHandler, ean);
        }

        @Override
        protected void main_processResponse(CommunityRecommend.GetFacebookLikeCountsResponseV1 response) {

            // Checks hasLikedByUser first so an unset field is treated as not liked.
            boolean youLike = response.hasLikedByUser() && response.getLikedByUser();
            mNumFriendsLiked = response.getFriendsCount();
            // The public count includes the user's own like, so one is subtracted when youLike is
            // true. For example, publicCount 5 with youLike gives 4. With no public count, the
            // value is 0.
            mNumOthersLiked = !response.hasPublicCount() ? 0 :
                    response.getPublicCount() - (youLike ? 1 : 0);

            setWidgetState(youLike);
            setContactPhotos(response.getFriendsList());

        }

        @Override
        protected void main_processError(CloudRequestError cre) {
            // NO-OP
        }
    }

    public class ChangeLikeStatusExecutor extends FacebookLikeExecutor {

        public ChangeLikeStatusExecutor(IBnCloudRequestHandler cloudRequestHandler) {
            // Reads mUnlike when the executor is constructed, so the request direction is fixed at
            // click time.
            super(cloudRequestHandler, mPurchasableEan, mUnlike);
        }

        @Override
        protected void main_pre() {
            // Disabling the button blocks a second click while the request is pending; main_post
            // re-enables it.
            mButton.setEnabled(false);
        }

        @Override
        protected void main_post() {
            mButton.setEnabled(true);
        }

        @Override
        protected void main_processResponse(CommunityRecommend.FacebookLikeResponseV1 response) {

            // mUnlike still holds the pre-click direction here, because setWidgetState below is
            // what flips it, so the logged type matches the request that was sent.
            Usage.log(getContext(), mUnlike ? Usage.Social__unlike : Usage.Social__like, mComponent + ";" + mPurchasableEan + ";");

            setWidgetState(!mUnlike);
        }

        @Override
        protected void main_processError(CloudRequestError cre) {
            // On failure, mUnlike and the button are left unchanged, so the next click repeats the
            // same action.
            Toast.makeText(getContext(), "Error changing like status", 3).show();
        }
    }

    private class LikeReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // This action string must match the filter registered in onAttachedToWindow.
            if("com.encore.intent.action.share.like_changed_from_menu".equals(intent.getAction())) {
                retrieveLikeInfo();
            }
        }
    }
}
