/*
 * Supplies the authority, content URIs and column names for the bookmarks content provider. It
 * follows the same layout as the annotation contract: a base URI, seven sync-related URIs each
 * formed by appending one path segment, and a Columns class.
 */
package com.bn.nook.db;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.SyncColumns;

public final class Bookmarks {

   public static final String AUTHORITY = "com.bn.nook.reader.common.providers.bookmarksprovider";
   public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);

  // sync related content providers
  /* content provider URIs */
  public static final Uri CONTENT_URI_CLIENT = Uri.parse("content://" + AUTHORITY + "/client");
  public static final Uri CONTENT_URI_SYNC_IN = Uri.parse("content://" + AUTHORITY + "/syncin");
  public static final Uri CONTENT_URI_SYNC_ACK = Uri.parse("content://" + AUTHORITY + "/syncack");
  public static final Uri CONTENT_URI_SYNC_OUT_ADDS = Uri.parse("content://" + AUTHORITY + "/syncoutadds");
  public static final Uri CONTENT_URI_SYNC_OUT_UPDATES = Uri.parse("content://" + AUTHORITY + "/syncoutupdates");
  public static final Uri CONTENT_URI_SYNC_OUT_DELETES = Uri.parse("content://"  + AUTHORITY + "/syncoutdeletes");

  // Support sync related content provider apis
  public static final Uri CONTENT_URI_DUPLICATE_ROWS_WITH_SAME_LUID = 
    Uri.parse("content://"  + AUTHORITY + "/duplicaterowswithsameid");

  /**
   * Inherits _ID and the sync column names from its two interfaces, then adds bookmark fields.
   */
  public static class Columns implements BaseColumns, SyncColumns {
    public static final String EAN = "ean";
    public static final String PAGENUMBER = "pagenumber";
    public static final String BOOKDNA = "bookdna";
    public static final String OFFSETRMSDK = "offsetrmsdk";
    public static final String SNIPPET = "snippet";
    public static final String LASTUPDATED = "lastupdated";
  }
}
