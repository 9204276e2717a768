/*
 * A rating bar that can send the chosen star count to the cloud as a RateBook request. Its change
 * listener undoes user changes while social use is restricted and turns a user choice of zero into
 * one. Otherwise it records the rating as the last accepted value, submits it if
 * mSubmitRatingOnChange is set, and forwards it to the optional OnProductRatingBarChangeListener.
 * The handler and EAN must be set before any submit, whether through submitRating or the
 * auto-submit path. RateProductExecutor reports the start and outcome of each request back through
 * that listener.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.RatingBar;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.gpb.community.CommunityRateReview;
import com.bn.nook.util.ColorType;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.Usage;
import com.google.protobuf.InvalidProtocolBufferException;
import com.lorvoro.cloudcall.CloudRequestError;
import com.lorvoro.cloudcall.CloudRequestExecutor;

public class ProductRatingBar extends RatingBar {

    private static final String TAG = ProductRatingBar.class.getSimpleName();

    /**
     * The last accepted rating, used to undo a change that the social restriction blocks.
     */
    private float mPreviousRating;
    private String mEan;
    private String mComponent;
    private boolean mSubmitRatingOnChange = false;
    private IBnCloudRequestHandler mCloudRequestHandler;
    private OnProductRatingBarChangeListener mProductRatingBarChangeListener;

    /**
     * onPreCloudFetch fires when a request starts, onSubmitSuccess or onSubmitFail fires with its
     * outcome, and onRatingChanged fires for each accepted change.
     */
    public interface OnProductRatingBarChangeListener {
        public void onPreCloudFetch();

        public void onSubmitSuccess();

        public void onSubmitFail();

        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser);

    }

    public ProductRatingBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ProductRatingBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    public ProductRatingBar(Context context, IBnCloudRequestHandler cloudRequestHandler) {
        super(context);
        mCloudRequestHandler = cloudRequestHandler;
        init();
    }

    public ProductRatingBar setCloudRequestHandler(IBnCloudRequestHandler cloudRequestHandler) {
        mCloudRequestHandler = cloudRequestHandler;
        return this;
    }

    /**
     * Truncates the float rating, so 3.5 stars is sent as 3; any value below 1 becomes 0 and is
     * refused without a request.
     */
    public void submitRating() {
        submitRatingToCloudInner((int) getRating());
    }

    public ProductRatingBar setSubmitRatingOnChange(boolean submitRatingOnChange) {
        mSubmitRatingOnChange = submitRatingOnChange;
        return this;
    }

    public ProductRatingBar setEan(String ean) {
        mEan = ean;
        return this;
    }

    public ProductRatingBar setComponent(String component) {
        mComponent = component;
        return this;
    }

    public void setProductRatingBarChangeListener(
            OnProductRatingBarChangeListener productRatingBarChangeListener) {
        mProductRatingBarChangeListener = productRatingBarChangeListener;
    }

    private RatingBar.OnRatingBarChangeListener mOnRatingBarChangeListener =
        new RatingBar.OnRatingBarChangeListener() {

            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {

                // If social is restricted, this will radically change the flow for the user. Let's handle that first.
                if(fromUser && LaunchUtils.isSocialRestrictedHandled(getContext(), ColorType.GREY)) {
                    // A programmatic setRating reports fromUser as false, so if it re-enters this
                    // listener it falls through to the last branch.
                    setRating(mPreviousRating);
                }
                else if(fromUser && rating == 0) { //Can't rate 0
                    mPreviousRating = 1;
                    setRating(mPreviousRating);
                }
                else {

                    mPreviousRating = rating;

                    // Submits on every change that reaches this branch, including programmatic
                    // ones.
                    if(mSubmitRatingOnChange) {
                        submitRatingToCloudInner((int) rating);
                    }

                    if(mProductRatingBarChangeListener != null) {
                        mProductRatingBarChangeListener.onRatingChanged(ratingBar, rating, fromUser);
                    }
                }
            }
        };

    private void init() {
        setIsIndicator(false);
        // Every constructor calls init, so the listener is always wired, and mPreviousRating
        // starts from the initial rating.
        setOnRatingBarChangeListener(mOnRatingBarChangeListener);
        mPreviousRating = getRating();
    }

    private void submitRatingToCloudInner(int rating) {

        // The restriction and zero checks only log and return, and they run before the checks that
        // throw, so a zero rating on an unconfigured bar does not throw.
        if(LaunchUtils.isSocialRestricted(getContext())) {
            Log.e(TAG, "Cannot submit. Social is restricted!");
            return;
        }

        if(rating == 0) {
            Log.e(TAG, "Cannot submit. Rating: " + rating);
            return;
        }

        if (mCloudRequestHandler == null)
            throw new IllegalArgumentException(
                    "cloud request handler null - make sure to setCloudRequestHandler()");
        if (TextUtils.isEmpty(mEan))
            throw new IllegalArgumentException("ean is null - make sure to setEan()");

        new RateProductExecutor(mCloudRequestHandler, mEan, rating).execute();
    }

    public class RateProductExecutor extends
            CloudRequestExecutor<CommunityRateReview.RateBookResponseV1> {

        /**
         * The executor keeps its own EAN and rating, shadowing the outer mEan, so a later setEan
         * does not change a request already in flight.
         */
        private final String mEan;
        private final int mRating;

        public RateProductExecutor(IBnCloudRequestHandler cloudRequestHandler, String ean,
                int rating) {
            super(cloudRequestHandler);

            mEan = ean;
            mRating = rating;
        }

        @Override
        protected final BnCloudRequest main_createRequest() {
            CommunityRateReview.RateBookRequestV1 rateBookRequest = CommunityRateReview.RateBookRequestV1
                    .newBuilder()
                    .setEan(mEan)
                    .setRating(CommunityRateReview.RatingValueV1.valueOf(mRating))
                    .build();

            return new BnCloudRequest(BnCloudRequest.Protocol.GPB, "RateBook", "1",
                    rateBookRequest.toByteArray(), 60L,
                    BnCloudRequest.Priority.HIGH);
        }

        @Override
        protected final CommunityRateReview.RateBookResponseV1 binder_parseResponse(byte[] response)
                throws InvalidProtocolBufferException {
            return CommunityRateReview.RateBookResponseV1.parseFrom(response);
        }

        @Override
        protected void main_pre() {
            // Disabling the bar stops new ratings until main_post runs.
            setEnabled(false);

            if (mProductRatingBarChangeListener != null) {
                mProductRatingBarChangeListener.onPreCloudFetch();
            }
        }

        @Override
        protected void main_post() {
            setEnabled(true);
        }

        @Override
        protected void main_processError(CloudRequestError cre) {
            if (mProductRatingBarChangeListener != null) {
                mProductRatingBarChangeListener.onSubmitFail();
            }
        }

        @Override
        protected void main_processResponse(
                CommunityRateReview.RateBookResponseV1 rateBookResponseV1) {
            // Logs the bar's current getRating() float, not the integer mRating that was sent.
            Usage.log(getContext(), Usage.Social__rate, mComponent + ";" + mEan + ";" +  getRating());

            if (mProductRatingBarChangeListener != null) {
                mProductRatingBarChangeListener.onSubmitSuccess();
            }
        }
    }
}
