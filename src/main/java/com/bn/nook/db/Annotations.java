package com.bn.nook.db;

import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.SyncColumns;

public final class Annotations {

  public static final String AUTHORITY = "com.bn.nook.reader.common.providers.annotationsprovider";
  /**
   * This is the bare authority with no path. The sync URIs below each add one segment; for
   * example, the sync-in URI ends in "/syncin".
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

  // Support sync related content provider apis
  public static final Uri CONTENT_URI_DUPLICATE_ROWS_WITH_SAME_LUID = Uri.parse("content://"
      + AUTHORITY + "/duplicaterowswithsameid");

  /**
   * These are the column-name strings for annotation rows. Renaming one changes the name every
   * caller sends, so it must match the provider's table.
   */
  public static class Columns implements BaseColumns, SyncColumns {
    public static final String EAN = "ean";
    public static final String COLOR = "color";
    public static final String STARTLOCATION = "startlocation";
    public static final String ENDLOCATION = "enlocation";
    public static final String PAGENUMBER = "pagenumber";
    public static final String HIGHLIGHTTEXT = "highlighttext";
    public static final String BOOKDNA = "bookdna";
    public static final String ISHIGHLIGHTED = "ishighlighted";
    public static final String HASNOTE = "hasNote";
    public static final String NOTE = "note";
    public static final String LASTUPDATED = "lastupdated";
    public static final String TIMESTAMP = "timestamp";
  }
}
