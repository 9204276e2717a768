/*
 * Stores library display settings in the private SharedPreferences file "LibraryPreferences".
 * One-time message flags and the shelves-created flag are booleans that default to false. Media,
 * sort and view types are stored as enum ordinals. Sort and view are kept per media type under a
 * prefix plus the media type's log name. The current media type is also cached in memory. Every
 * setter commits synchronously, so a later get on any instance sees the value.
 */
package com.bn.nook.library;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

public class DefaultLibraryPreferences implements LibraryPreferences {
   /**
    * Getters and setters below repeat these key values as string literals, so a renamed key must
    * change in both places.
    */
   private static final String KEY_APPS_IN_LIBRARY_MSG_DISPLAYED = "apps_in_library_msg_displayed";
   private static final String KEY_DEFAULT_SHELVES_CREATED = "default_shelves_created";
   private static final String KEY_FIRST_TIME_USER_MSG_DISPLAYED = "tip_bubble_displayed";
   private static final String KEY_MEDIA_TYPE = "media_type";
   private static final String KEY_PREFIX_SORT_TYPE = "sort_type_";
   private static final String KEY_PREFIX_VIEW_TYPE = "view_type_";
   private static final String KEY_SHELVES_UNDER_MY_STUFF_MSG_DISPLAYED = "shelves_under_my_stuff_msg_displayed";
   /**
    * Null until setMediaType runs; once set it wins over the stored value, including for types
    * that are never persisted.
    */
   private LibraryConstants.MediaType currentMediaType;
   private final SharedPreferences sharedPrefs;


   public DefaultLibraryPreferences(Context context) {
      this.currentMediaType = null;
      // Mode 0 is Context.MODE_PRIVATE.
      SharedPreferences prefs = context.getSharedPreferences("LibraryPreferences", 0);
      this.sharedPrefs = prefs;
   }

   public boolean getAppsInLibraryMessageDisplayed() {
      boolean displayed = this.sharedPrefs.getBoolean("apps_in_library_msg_displayed", false);
      return displayed;
   }

   public LibraryConstants.MediaType getDefaultMediaType() {
      return LibraryConstants.MediaType.BOOKS;
   }

   public boolean getDefaultShelvesCreated() {
      return this.sharedPrefs.getBoolean("default_shelves_created", false);
   }

   public boolean getFirstTimeUserMessageDisplayed() {
      boolean displayed = this.sharedPrefs.getBoolean("tip_bubble_displayed", false);
      return displayed;
   }

   public LibraryConstants.MediaType getMediaType() {
      LibraryConstants.MediaType mediaType;
      if(this.currentMediaType != null) {
         mediaType = this.currentMediaType;
      } else {
         // Falls back to BOOKS (ordinal 0) when nothing is stored; a stored 1 yields MAGAZINES.
         // Reordering MediaType changes what stored numbers mean, and an ordinal past the end
         // throws ArrayIndexOutOfBoundsException.
         int ordinal = this.sharedPrefs.getInt("media_type", this.getDefaultMediaType().ordinal());
         LibraryConstants.MediaType[] mediaTypes = LibraryConstants.MediaType.values();
         mediaType = mediaTypes[ordinal];
      }

      return mediaType;
   }

   public boolean getShelvesUnderMyStuffMessageDisplayed() {
      boolean displayed = this.sharedPrefs.getBoolean("shelves_under_my_stuff_msg_displayed", false);
      return displayed;
   }

   public LibraryConstants.SortType getSortType(LibraryConstants.MediaType mediaType) {
      SharedPreferences prefs = this.sharedPrefs;
      StringBuilder keyBuilder = (new StringBuilder()).append("sort_type_");
      // String.valueOf uses MediaType.toString, which returns the log name, so BOOKS gives the key
      // "sort_type_books". A null mediaType gives "null" here and then fails on the next line.
      String mediaName = String.valueOf(mediaType);
      String key = keyBuilder.append(mediaName).toString();
      // Example: MY_SHELVES with nothing stored returns SHELF_NAME, its declared default (ordinal
      // 2).
      int defaultOrdinal = mediaType.getDefaultSortType().ordinal();
      int ordinal = prefs.getInt(key, defaultOrdinal);
      LibraryConstants.SortType[] sortTypes = LibraryConstants.SortType.values();
      return sortTypes[ordinal];
   }

   public LibraryConstants.ViewType getViewType(LibraryConstants.MediaType mediaType) {
      SharedPreferences prefs = this.sharedPrefs;
      StringBuilder keyBuilder = (new StringBuilder()).append("view_type_");
      String mediaName = String.valueOf(mediaType);
      String key = keyBuilder.append(mediaName).toString();
      // Example: NEWSPAPERS reads "view_type_newspapers" and defaults to DETAILED_LIST (ordinal
      // 1).
      int defaultOrdinal = mediaType.getDefaultViewType().ordinal();
      int ordinal = prefs.getInt(key, defaultOrdinal);
      LibraryConstants.ViewType[] viewTypes = LibraryConstants.ViewType.values();
      return viewTypes[ordinal];
   }

   public void setAppsInLibraryMessageDisplayed(boolean displayed) {
      Editor editor = this.sharedPrefs.edit();
      // commit writes synchronously and returns a success flag, which is ignored here and in the
      // other setters.
      editor.putBoolean("apps_in_library_msg_displayed", displayed).commit();
   }

   public void setDefaultShelvesCreated(boolean created) {
      Editor editor = this.sharedPrefs.edit();
      editor.putBoolean("default_shelves_created", created).commit();
   }

   public void setFirstTimeUserMessageDisplayed(boolean displayed) {
      Editor editor = this.sharedPrefs.edit();
      editor.putBoolean("tip_bubble_displayed", displayed).commit();
   }

   public void setMediaType(LibraryConstants.MediaType mediaType) {
      // The cache is updated first, so getMediaType on this instance returns STACK_ITEM_SET or
      // SHELF_ITEM_SET. The stored value keeps the last persistable type.
      this.currentMediaType = mediaType;
      if(mediaType.isPersistable()) {
         Editor editor = this.sharedPrefs.edit();
         int ordinal = mediaType.ordinal();
         editor.putInt("media_type", ordinal).commit();
      }
   }

   public void setSortType(LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType) {
      Editor editor = this.sharedPrefs.edit();
      StringBuilder keyBuilder = (new StringBuilder()).append("sort_type_");
      String mediaName = String.valueOf(mediaType);
      // Must build the same "sort_type_" + log name key as getSortType, or the saved choice is
      // never read back.
      String key = keyBuilder.append(mediaName).toString();
      int ordinal = sortType.ordinal();
      editor.putInt(key, ordinal).commit();
   }

   public void setShelvesUnderMyStuffMessageDisplayed(boolean displayed) {
      Editor editor = this.sharedPrefs.edit();
      editor.putBoolean("shelves_under_my_stuff_msg_displayed", displayed).commit();
   }

   public void setViewType(LibraryConstants.MediaType mediaType, LibraryConstants.ViewType viewType) {
      Editor editor = this.sharedPrefs.edit();
      StringBuilder keyBuilder = (new StringBuilder()).append("view_type_");
      String mediaName = String.valueOf(mediaType);
      String key = keyBuilder.append(mediaName).toString();
      int ordinal = viewType.ordinal();
      editor.putInt(key, ordinal).commit();
   }
}
