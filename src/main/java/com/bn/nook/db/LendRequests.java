package com.bn.nook.db;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.SyncColumns;

import com.bn.gpb.sync.SyncGPB;

public class LendRequests {
   public static final String AUTHORITY = "com.bn.nook.social.share.lendrequest.provider";
   public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

   /* special table names */
   public static final String DISTINCT_LENDREQUEST_INFO_TABLE_NAME = "distinct_info";
   /* END special table names */

   public static final int LENDER = SyncGPB.LendPartyType.LENDER.getNumber();
   public static final int LENDEE = SyncGPB.LendPartyType.LENDEE.getNumber();

   /**
    * Fully qualified because the imported SyncGPB used for the party type is a different class.
    * These status codes come from the v2 package.
    */
   public static final int REQUESTED = com.bn.gpb.sync.v2.SyncGPB.LendRequestStatusV1.LR_REQUESTED.getNumber();
   public static final int ACCEPTED = com.bn.gpb.sync.v2.SyncGPB.LendRequestStatusV1.LR_ACCEPTED.getNumber();
   public static final int DECLINED = com.bn.gpb.sync.v2.SyncGPB.LendRequestStatusV1.LR_DECLINED.getNumber();

   public static final Uri DISTINCT_LENDREQUESTS_CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + DISTINCT_LENDREQUEST_INFO_TABLE_NAME);

   // sync related content providers
   /* content provider URIs */
   public static final Uri CONTENT_URI_CLIENT = Uri.parse("content://" + AUTHORITY + "/client");
   public static final Uri CONTENT_URI_SYNC_IN = Uri.parse("content://" + AUTHORITY + "/syncin");
   public static final Uri CONTENT_URI_SYNC_ACK = Uri.parse("content://" + AUTHORITY + "/syncack");
   public static final Uri CONTENT_URI_SYNC_OUT_ADDS = Uri.parse("content://" + AUTHORITY + "/syncoutadds");
   public static final Uri CONTENT_URI_SYNC_OUT_UPDATES = Uri.parse("content://" + AUTHORITY + "/syncoutupdates");
   public static final Uri CONTENT_URI_SYNC_OUT_DELETES = Uri.parse("content://"  + AUTHORITY + "/syncoutdeletes");

   /**
    * These are plain literals 1 to 3, the same numbers Recommendations and SocialFeed use for
    * their view states.
    */
   public static final int RECORD_VIEW_STATE_NEW = 1;
   public static final int RECORD_VIEW_STATE_VIEWED = 2;
   public static final int RECORD_VIEW_STATE_REMOVED = 3;

   /**
    * Besides _ID and the sync columns, each row has request fields followed by product and contact
    * columns.
    */
   public static class Columns implements BaseColumns, SyncColumns {
      public static final String LEND_REQUEST_ID = "lend_request_id";
      public static final String LEND_PARTY_TYPE = "lend_party_type";
      public static final String LEND_REQUEST_STATUS = "lend_request_status";
      public static final String RECORD_CREATED_TIMESTAMP = "record_created_timestamp";
      public static final String RECORD_DELIVERY_ID = "record_delivery_id";
      // record state info
      public static final String RECORD_VIEW_STATE = "record_view_state";

      // product columns
      public static final String PRODUCT_EAN = "product_ean";
      public static final String PRODUCT_TITLE = "product_title";
      public static final String PRODUCT_AUTHOR = "product_author";
      public static final String PRODUCT_PRICE = "product_price";
      public static final String PRODUCT_SAMPLE_EAN = "product_sample_ean";
      public static final String PRODUCT_THUMB_IMAGE_URL = "product_thumb_image_url";

      // contact information columns
      public static final String CONTACT_ID = "contact_account_id";
      public static final String CONTACT_FIRST_NAME = "contact_first_name";
      public static final String CONTACT_LAST_NAME = "contact_last_name";
      public static final String CONTACT_EMAIL = "contact_email";
      public static final String CONTACT_PICTURE = "contact_picture";
      public static final String CONTACT_MESSAGE = "contact_message";
   }
}
