/*
 * Contract for the social feed content provider: authority, base URI, six sync URIs, view-state
 * codes, feed-type codes and column names. The feed types are copied from the wire numbers of a
 * generated SocialActivity enum when FeedType is first initialised, so they track that enum rather
 * than being fixed here. Unlike the reading contracts, it has no duplicate-rows URI.
 */
package com.bn.nook.db;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.SyncColumns;

import com.bn.gpb.community.SocialActivity;

public class SocialFeed {
    /**
     * Derived from the simple class name, giving "SocialFeed".
     */
    private static final String TAG = SocialFeed.class.getSimpleName();

    public static final String AUTHORITY = "com.bn.nook.community.feed.provider";
    /**
     * This is the base URI with no path. The sync URIs add one segment each, for example
     * "/syncack".
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

    // sync related content providers
    /* content provider URIs */
    public static final Uri CONTENT_URI_CLIENT = Uri.parse("content://" + AUTHORITY + "/client");
    public static final Uri CONTENT_URI_SYNC_IN = Uri.parse("content://" + AUTHORITY + "/syncin");
    public static final Uri CONTENT_URI_SYNC_ACK = Uri.parse("content://" + AUTHORITY + "/syncack");
    public static final Uri CONTENT_URI_SYNC_OUT_ADDS = Uri.parse("content://" + AUTHORITY
            + "/syncoutadds");
    public static final Uri CONTENT_URI_SYNC_OUT_UPDATES = Uri.parse("content://" + AUTHORITY
            + "/syncoutupdates");
    public static final Uri CONTENT_URI_SYNC_OUT_DELETES = Uri.parse("content://" + AUTHORITY
            + "/syncoutdeletes");

    /**
     * These are literals 1 to 3, matching the view-state codes in LendRequests and
     * Recommendations.
     */
    public static final int RECORD_VIEW_STATE_NEW = 1;
    public static final int RECORD_VIEW_STATE_VIEWED = 2;
    public static final int RECORD_VIEW_STATE_REMOVED = 3;

    /**
     * Interface fields are implicitly public static final. Each one calls getNumber() on an enum
     * constant, so the values are set when FeedType is initialised, are not inlined into callers,
     * and cannot be used as switch case labels.
     */
    public interface FeedType {
        public static final int RECOMMEND_PUBLIC = SocialActivity.FeedTypeV1.RECOMMENDPUBLIC.getNumber();
        public static final int SHARE_QUOTE_PUBLIC = SocialActivity.FeedTypeV1.SHAREQUOTEPUBLIC.getNumber();
        public static final int SHARE_READING_STATUS = SocialActivity.FeedTypeV1.SHAREREADINGSTATUS.getNumber();
        public static final int FACEBOOK_LIKE = SocialActivity.FeedTypeV1.FACEBOOKLIKE.getNumber();
        public static final int RATE = SocialActivity.FeedTypeV1.RATE.getNumber();
        public static final int REVIEW = SocialActivity.FeedTypeV1.REVIEW.getNumber();
        public static final int SHARE_QUOTE_TO_YOU = SocialActivity.FeedTypeV1.SHAREQUOTETOYOU.getNumber();
        public static final int RECOMMEND_TO_YOU = SocialActivity.FeedTypeV1.RECOMMENDTOYOU.getNumber();
        public static final int FACEBOOK_LIKE_EXTERNAL = SocialActivity.FeedTypeV1.FACEBOOK_LIKE_EXTERNAL
                .getNumber();
    }

    /**
     * Holds two parallel groups of account id, first name, last name and email, one prefixed FEED_
     * and one RECEIVER_. These are followed by feed content, rating, progress and timestamp
     * columns, then the view state and product columns.
     */
    public static class Columns implements BaseColumns, SyncColumns {
        public static final String FEED_ACCOUNT_ID = "feed_account_id";
        public static final String FEED_FIRST_NAME = "feed_first_name";
        public static final String FEED_LAST_NAME = "feed_last_name";
        public static final String FEED_EMAIL = "feed_email";
        public static final String RECEIVER_ACCOUNT_ID = "receiver_account_id";
        public static final String RECEIVER_FIRST_NAME = "receiver_first_name";
        public static final String RECEIVER_LAST_NAME = "receiver_last_name";
        public static final String RECEIVER_EMAIL = "receiver_email";
        public static final String FEED_FACEBOOK_UID = "feed_facebook_uid";
        public static final String FEED_PICTURE = "feed_picture";
        public static final String FEED_TYPE = "feed_type";
        public static final String FEED_FETCH_TYPE = "feed_fetch_type";
        public static final String FEED_CONTENT = "feed_content";
        public static final String FEED_CONTENT_MORE = "feed_content_more";
        public static final String FEED_POST_TIMESTAMP = "feed_post_timestamp";
        public static final String FEED_RATING = "feed_rating";
        public static final String FEED_PERCENTAGE_COMPLETE = "feed_percentage_complete";

        // record state info
        public static final String RECORD_VIEW_STATE = "record_view_state";

        // product columns
        public static final String PRODUCT_EAN = "product_ean";
        public static final String PRODUCT_TITLE = "product_title";
        public static final String PRODUCT_AUTHOR = "product_author";
        public static final String PRODUCT_PRICE = "product_price";
        public static final String PRODUCT_SAMPLE_EAN = "product_sample_ean";
        public static final String PRODUCT_THUMB_IMAGE_URL = "product_thumb_image_url";
        /**
         * PRODUCT_TYPE appears here but not among the product columns of Recommendations or
         * LendRequests.
         */
        public static final String PRODUCT_TYPE = "product_type";
    }
}
