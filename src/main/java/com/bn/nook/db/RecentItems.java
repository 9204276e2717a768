/*
 * Names the content provider for recently used books, periodicals and apps. It defines one URI per
 * category and a set of column names.
 */
package com.bn.nook.db;

import android.net.Uri;

public final class RecentItems {
   /**
    * Holds the scheme plus the authority, so each URI below is built by appending "/" and a
    * category, giving ".../books" and so on. AUTHORITY is the same text without the scheme.
    */
   private static final String CONTENT_AUTHORITY = "content://com.bn.nook.home.providers.recent";
   public static final String AUTHORITY = "com.bn.nook.home.providers.recent";

   public static final String BOOKS = "books";
   public static final String PERIODICALS = "periodicals";
   public static final String APPS = "apps";

   public static final Uri CONTENT_URI_BOOKS = Uri.parse(CONTENT_AUTHORITY + "/" + BOOKS);
   public static final Uri CONTENT_URI_PERIODICALS = Uri.parse(CONTENT_AUTHORITY + "/" + PERIODICALS);
   public static final Uri CONTENT_URI_APPS = Uri.parse(CONTENT_AUTHORITY + "/" + APPS);

   /**
    * Does not implement BaseColumns, so the "_id" row id is spelled out here as ID.
    */
   public static final class Columns {
      public static final String ID = "_id";
      public static final String EAN = "ean";
      public static final String TITLE = "title";
      public static final String AUTHOR = "author";
      public static final String CATEGORY = "category";
      public static final String PATH_TO_FILE = "path_to_file";
      public static final String PRODUCT_TYPE = "product_type";
      public static final String THUMB_IMAGE = "thumb_image";
      public static final String READ_IN_STORE = "read_in_store";
      public static final String READ_IN_STORE_MINUTES = "read_in_store_minutes"; // read time in store
      public static final String LAST_READING_DATE = "last_reading_date";	//Last reading time
      public static final String PUBLISH_DATE = "publish_date";

      public static final String LAUNCHER_TYPE = "launcher_type";
      public static final String IS_HIDDEN = "is_hidden";
   }
}
