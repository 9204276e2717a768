package com.bn.nook.db;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.SyncColumns;

public class Recommendations {
  public static final String AUTHORITY = "com.bn.nook.social.share.recommend.provider";
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

  /* special table names */
  public static final String DISTINCT_RECOMMENDATIONS_INFO_TABLE_NAME = "distinct_info";
  public static final Uri DISTINCT_RECOMMENDATIONS_CONTENT_URI = Uri
      .parse("content://" + AUTHORITY + "/" + DISTINCT_RECOMMENDATIONS_INFO_TABLE_NAME);
  /* END special table names */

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
   * These are literal values, unlike the enum-derived codes in LendRequests, so they are
   * compile-time constants and can be used as case labels.
   */
  public static final int RECOMMEND_RECORD_VIEW_STATE_NEW = 1;
  public static final int RECOMMEND_RECORD_VIEW_STATE_VIEWED = 2;
  public static final int RECOMMEND_RECORD_VIEW_STATE_REMOVED = 3;

  // custom operation types
  public static final String RECOMMEND_DB_OPERATION_TYPE = "db_op_type";
  public static final String RECOMMEND_DB_OPERATION_INSERT = "db_op_insert";
  public static final String RECOMMEND_DB_OPERATION_UPDATE = "db_op_update";
  public static final String RECOMMEND_DB_OPERATION_DELETE = "db_op_delete";

  /**
   * Unlike LendRequests, there are no party-type or status columns. Rows carry a record id, an
   * added timestamp, the view state, and product and contact details.
   */
  public static class Columns implements BaseColumns, SyncColumns {
    public static final String RECORD_ID = "record_id";
    public static final String RECORD_ADDED_TIMESTAMP = "record_added_timestamp";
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
    public static final String CONTACT_ACCOUNT_ID = "contact_account_id";
    public static final String CONTACT_FIRST_NAME = "contact_first_name";
    public static final String CONTACT_LAST_NAME = "contact_last_name";
    public static final String CONTACT_EMAIL = "contact_email";
    public static final String CONTACT_PICTURE = "contact_picture";
    public static final String CONTACT_MESSAGE = "contact_message";
  }
}
