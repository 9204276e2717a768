/*
 * Sets up process-wide library objects when the application starts. onCreate stores a
 * DefaultLibraryPreferences and a LibraryDao in static fields, sends a sync broadcast, and
 * registers the application as product image downloader. The static getters return null until
 * onCreate has run.
 */
package com.bn.nook.library;

import android.content.Intent;

import com.bn.nook.app.EncoreUIApplication;
import com.bn.nook.library.model.LibraryDao;
import com.bn.nook.util.LockerEanCache;

public class LibraryApplication extends EncoreUIApplication {

   private static final String TAG = "LibraryApplication";
   private static LibraryDao dao;
   private static LibraryPreferences preferences;
   private static boolean showedTipBubble;


   public LibraryApplication() {}

   public static LibraryDao getDao() {
      return dao;
   }

   public static LibraryPreferences getPreferences() {
      return preferences;
   }

   public void onCreate() {
      super.onCreate();
      DefaultLibraryPreferences libraryPreferences = new DefaultLibraryPreferences(this.getContext());
      preferences = libraryPreferences;
      LibraryDao libraryDao = new LibraryDao();
      dao = libraryDao;

      try {
         // Any exception from the broadcast is swallowed so startup continues.
         sendBroadcast(new Intent("com.bn.nook.intent.action.init.sync"));
      } catch (Exception e) {
      }
      LockerEanCache.initialize(this);

      this.setProductViewImageDownloader(this);
   }

   public void onTerminate() {
      super.onTerminate();
   }
}
