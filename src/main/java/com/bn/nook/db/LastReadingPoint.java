/*
 * Names the content provider for last reading positions, along with its content URIs and column
 * names. The URI set matches the bookmark and annotation contracts and differs only in the
 * authority.
 */
package com.bn.nook.db;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.SyncColumns;

public final class LastReadingPoint {
  public static final String AUTHORITY = "com.bn.nook.reader.common.providers.lastreadingpointprovider";
  /**
   * This is the base URI with no path segment; each sync URI below appends exactly one.
   */
  public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

  // sync related content providers
  /* content provider URIs */
  public static final Uri CONTENT_URI_CLIENT = Uri.parse("content://" + AUTHORITY + "/client");
  public static final Uri CONTENT_URI_SYNC_IN = Uri.parse("content://" + AUTHORITY + "/syncin");
  public static final Uri CONTENT_URI_SYNC_ACK = Uri.parse("content://" + AUTHORITY + "/syncack");
  public static final Uri CONTENT_URI_SYNC_OUT_ADDS = Uri
      .parse("content://" + AUTHORITY + "/syncoutadds");
  public static final Uri CONTENT_URI_SYNC_OUT_UPDATES = Uri.parse("content://" + AUTHORITY
      + "/syncoutupdates");
  public static final Uri CONTENT_URI_SYNC_OUT_DELETES = Uri.parse("content://" + AUTHORITY
      + "/syncoutdeletes");

  // Support sync related content provider apis
  public static final Uri CONTENT_URI_DUPLICATE_ROWS_WITH_SAME_LUID = Uri.parse("content://" + AUTHORITY
      + "/duplicaterowswithsameid");

  /**
   * The interfaces are listed in the opposite order to the other contracts. In Java this order
   * does not change which constants are inherited, so Columns._ID resolves the same way.
   */
  public static class Columns implements SyncColumns, BaseColumns {
    public static final String EAN = "ean";
    public static final String BOOKDNA = "bookdna";
    public static final String OFFSETRMSDK = "offsetrmsdk";
    public static final String LASTUPDATED = "lastupdated";
  }
}
