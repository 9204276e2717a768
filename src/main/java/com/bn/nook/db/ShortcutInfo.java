/*
 * Describes the shortcut-info table: its MIME types, default sort column, column names and URIs.
 * Content URIs are built per storage volume name, and the two fixed URIs use the "internal" and
 * "external" volumes.
 */
package com.bn.nook.db;

import android.content.ContentUris;
import android.net.Uri;
import android.provider.BaseColumns;

public final class ShortcutInfo {
   public final static String DB_NAME = "shortcut_infos";

   /**
    * These are the MIME types for a single row and for a set of rows, following the
    * vnd.android.cursor.item and vnd.android.cursor.dir convention.
    */
   public final static String ENTRY_CONTENT_TYPE = "vnd.android.cursor.item/ShortcutInfo";

   public final static String DEFAULT_SORT_ORDER = "last_access_time";

   public final static String CONTENT_TYPE = "vnd.android.cursor.dir/ShortcutInfos";

   /**
    * Concatenates without checks, so "internal" gives <authority>/internal/data/shortcut_infos. A
    * null volume becomes the text "null", and a name containing "/" adds extra path segments.
    */
   public static Uri getContentUri(String volumeName) {
      return Uri.parse("content://com.bn.nook.home.providers/" + volumeName + "/" + "data" + "/" + DB_NAME);
   }

   /**
    * Appends the id as a path segment. For example, id 5 gives .../shortcut_infos/5.
    */
   public static Uri getContentUri(String volumeName, long id) {
      return ContentUris.withAppendedId(getContentUri(volumeName), id);
   }

   /**
    * Built during static initialisation.
    */
   public final static Uri INTERNAL_CONTENT_URI = getContentUri("internal");

   public final static Uri EXTERNAL_CONTENT_URI = getContentUri("external");

   public final static class Columns implements BaseColumns {
      public static final String STATUS = "status";
      public static final String ITEM_TYPE = "item_type";

      public static final String PRODUCT_ID = "product_id";

      public static final String FILE_PATH = "file_path";

      public static final String INTENT = "intent";

      public static final String LAST_UPDATE_TIME = "last_update_time";

      public static final String THUMB_IMAGE = "thumb_image";

      public static final String IS_DOCKED = "is_docked";

      public static final String SCREEN = "screen";
      public static final String MAXX = "maxX";
      public static final String MAXY = "maxY";
      public static final String MINX = "minX";
      public static final String MINY = "minY";
      public static final String ROTATE_DEGREE = "rotate_degree";
      public static final String SCALE = "scale";
   }
}
