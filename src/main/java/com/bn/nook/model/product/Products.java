package com.bn.nook.model.product;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore$Docs;
import android.text.TextUtils;
import android.util.Log;
import android.view.WindowManager;

import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.nook.util.CommonLaunchUtils;

/**
 * Util functions related to Product subtypes.
 */
public class Products {
   private Products() {
   }

   private static final String TAG = Products.class.getSimpleName();

   // posts the password warning dialog on the main thread
   private static final Handler sUiHandler = new Handler(Looper.getMainLooper());

   /**
    * Creates a LockerProduct from a Cursor
    *
    * @param cursor cursor pointing to a row in the product db with information as expected by LockerProduct
    * @return a LockerProduct for the row at the current cursor position
    * @see LockerProduct#LockerProduct(android.database.Cursor)
    */
   public static Product newLockerProductFromCursor(Cursor cursor) {
      return new LockerProduct(cursor);
   }

   /**
    * Creates a LockerProduct from a row in the cursor
    *
    * @param cursor   cursor over the product db
    * @param position the row to read
    * @return a LockerProduct for the row at the given position
    */
   @SuppressWarnings("unused")
   public static Product newLockerProductFromCursorAtPosition(Cursor cursor, int position) {
      return new LockerProduct(cursor, position);
   }

   /**
    * Creates a LockerProduct from the product db by ean (a blocking db read)
    *
    * @param context the App Context or Service Context
    * @param ean    the ean of the product to lookup in the db
    * @return a LockerProduct for the given EAN, null if context is null or ean is empty
    */
   public static Product newLockerProductFromEanBlocking(Context context, String ean) {
      return newLockerProductFromEanBlocking(context, ean, null);
   }

   /**
    * Creates a LockerProduct from the product db by ean; Registers observer to a given ContentObserver.
    *
    * @param context         the App Context or Service Context
    * @param ean             the ean of the product to lookup in the db
    * @param contentObserver to register the Product for changes in db
    * @return a LockerProduct for the given EAN, null if context is null or ean is empty
    */
   public static Product newLockerProductFromEanBlocking(Context context, String ean, ContentObserver contentObserver) {
      // Null is returned before touching the database, so callers must handle a null Product for
      // an empty ean.
      if (context == null || TextUtils.isEmpty(ean)) {
         return null;
      } else {
         return new LockerProduct(context, ean, contentObserver);
      }
   }

   /**
    * Creates a PurchasableProduct from a Cursor
    *
    * @param cursor cursor pointing to a row in the product db with information as expected by PurchasableProduct
    * @return a PurchasableProduct for the row at the current cursor position
    * @see PurchasableProduct#PurchasableProduct(android.database.Cursor)
    */
   @SuppressWarnings("unused")
   public static Product newPurchasableProductFromCursor(Cursor cursor) {
      return new PurchasableProduct(cursor);
   }

   /**
    * Creates a PurchasableProduct from a row in the cursor
    *
    * @param cursor   cursor over the product db
    * @param position the row to read
    * @return a PurchasableProduct for the row at the given position
    */
   @SuppressWarnings("unused")
   public static Product newPurchasableProductFromCursorAtPosition(Cursor cursor, int position) {
      return new PurchasableProduct(cursor, position);
   }

   /**
    * Creates a PurchasableProduct from the product db by ean (a blocking db read)
    *
    * @param context        the App Context or Service Context
    * @param ean            the ean of the product to lookup in the db
    * @return a PurchasableProduct for the given EAN, null if context is null or ean is empty
    */
   @SuppressWarnings("unused")
   public static Product newPurchasableProductFromEanBlocking(Context context, String ean) {
      return newPurchasableProductFromEanBlocking(context, ean, null, null);
   }

   /**
    * Creates a PurchasableProduct from the product db by ean (a blocking db read); Registers observer to a given ContentObserver.
    *
    * @param context         the App Context or Service Context
    * @param ean             the ean of the product to lookup in the db
    * @param requestHandler  cloud request handler passed to the product
    * @param contentObserver to register the Product for changes in db
    * @return a PurchasableProduct for the given EAN, null if context is null or ean is empty
    */
   @SuppressWarnings("unused")
   public static Product newPurchasableProductFromEanBlocking(Context context, String ean,
      IBnCloudRequestHandler requestHandler, ContentObserver contentObserver) {
      if (context == null || TextUtils.isEmpty(ean)) {
         return null;
      } else {
         return new PurchasableProduct(context, ean, requestHandler, contentObserver);
      }
   }

   /**
    * Turns a product into a parcelable product
    *
    * @param product the product to wrap
    * @return the parcelable product, or null if product is null
    */
   public static Parcelable getParcelableProduct(Product product) {
      // Null in gives null out rather than an empty parcelable.
      return product != null ? ParcelableProduct.createFromProduct(product) : null;
   }

   /**
    * Ean validity check.
    *
    * @param ean String to be validated.
    * @return True if string is a valid Ean.
    */
   public static boolean isValidEan(String ean) {
      // Only null is rejected besides non-digit strings; an empty string passes because
      // isDigitsOnly is true for it.
      final boolean valid = ean != null && TextUtils.isDigitsOnly(ean);

      if (!valid) {
         Log.e(TAG, "Invalid Ean =" + ean);
      }

      return valid;
   }

   /**
    * Returns the value of the _id column of the first LibraryItems row with this EAN as a Uri, or
    * null when no row matches or the value is null.
    */
   private static Uri getId(Context context, String EAN) {
      final String[] projection_id = new String[]{"_id"};
      String selection = "ean = ?";
      String[] selectionArgs = new String[]{EAN};

      Cursor cursor = null;
      String id_str = null;
      Uri id = null;
      try {
         cursor = context.getContentResolver().query(
               MediaStore$Docs.LibraryItems.INTERNAL_CONTENT_URI, projection_id, selection, selectionArgs, null);
         // If several rows share the EAN, only the first is used.
         if (cursor.moveToFirst()) {
            id_str = cursor.getString(cursor.getColumnIndex("_id"));
            if (id_str != null) {
               id = Uri.parse(id_str);
            }
         }
      } finally {
         if (cursor != null) {
            cursor.close();
         }
      }
      return id;
   }

   /**
    * Update the Last Accessed date with current date
    *
    * @return the number of rows updated, or -1 if the file path is empty
    */
   public static int updateLastAccessedDate(Context context, String EAN, String filePathConvert) {
      // Checked even when an EAN is given, because the path is needed for the fallback below.
      if (TextUtils.isEmpty(filePathConvert)) {
         return -1;
      }

      Uri uri = null;
      int updated = 0;
      final ContentValues values = new ContentValues();
      String selection = null;
      String ValueName = null;
      String isNewColumn = null;
      String[] selectionArgs = null;

      if (EAN != null) {
         // The _id string read from LibraryItems is parsed and used directly as the update target,
         // so that column is expected to hold a content Uri.
         uri = getId(context, EAN);
         ValueName = "date_last_accessed";
         isNewColumn = "isNew";
      }

      // Falls back to matching the Media table by file path when there is no EAN or no
      // LibraryItems row has that EAN; in that case isNew is not cleared.
      if (EAN == null || uri == null) {
         uri = MediaStore$Docs.Media.INTERNAL_CONTENT_URI;
         selection = "_data = ?";
         selectionArgs = new String[]{filePathConvert};
         ValueName = "date_last_accessed";
         isNewColumn = null;
      }

      // Stored as whole seconds since the epoch, not milliseconds; e.g. 1700000000123 ms becomes
      // 1700000000.
      values.put(ValueName, (System.currentTimeMillis() / (1000)));
      if (isNewColumn != null) {
         values.put(isNewColumn, 0);
      }

      updated = context.getContentResolver().update(uri, values, selection, selectionArgs);

      return updated;

   }

   /**
    * Marks the installed app's product row as accessed now (in seconds) and no longer new; returns
    * -1 for an empty package name, otherwise the number of rows updated.
    */
   public static int updateLastAccessedDate(Context context, String appPackageName) {
      if (TextUtils.isEmpty(appPackageName)) {
         return -1;

      }
      int updated = 0;

      final Uri uri = MediaStore$Docs.Products.INTERNAL_CONTENT_URI;
      final String selection = "packageName = ?";
      final String[] selectionArgs = new String[]{appPackageName};
      final ContentValues values = new ContentValues();
      final String ValueName = "date_last_accessed";
      values.put(ValueName, (System.currentTimeMillis() / (1000)));
      values.put("isNew", 0);

      updated = context.getContentResolver().update(uri, values, selection, selectionArgs);

      return updated;

   }

   /**
    * Updates the locker status of an Locker item to archived or active state.
    * The locker_status column will be populated with corresponding values in {@link Product}.
    * On archive, this method will also null-out the _data field.
    *
    * @param context the App Context or Service Context
    * @param ean     the ean of the locker item
    * @param archive true to archive, false to set the item active
    * @return true if operation succeeded, false otherwise
    */
   public static boolean updateArchived(Context context, String ean, boolean archive) {
      final Uri uri = MediaStore$Docs.Products.INTERNAL_CONTENT_URI_CLIENT;
      final String where = "ean = ?";
      final String[] args = new String[]{ean};
      final ContentValues values = new ContentValues();
      values.put("locker_status",
            archive ? Product.LOCKER_STATUS_ARCHIVED : Product.LOCKER_STATUS_ACTIVE);

      // An archived item keeps its row but loses its file path; setting it active again leaves
      // _data untouched.
      if (archive) // clear _data for archived items
      {
         values.put("_data", (String) null);
      }

      final int update = context.getContentResolver().update(uri, values, where, args);
      // False when no row has this ean, so an unknown ean reads as a failure, not an error.
      return update > 0;
   }

   /**
    * This API will "delete" locker items. Items are not actually deleted but rather the locker status
    * of the locker item will be set to deleted, and a delete broadcast is sent for the ean.
    *
    * @param context the App Context or Service Context
    * @param ean     the ean of the locker item
    * @return true if operation succeeded, false otherwise
    */
   public static boolean deleteLockerItem(Context context, String ean) {
      // The password check runs before any database write, so a protected device never changes
      // locker_status and never sends the delete broadcast.
      if (isShopPasswordProtected(context)) {
         showPasswordProtectionWarning(context);
         return false;
      }

      boolean delete;
      final Uri uri = MediaStore$Docs.Products.INTERNAL_CONTENT_URI_CLIENT;
      final String where = "ean = ?";
      final String[] args = new String[]{ean};
      final ContentValues values = new ContentValues();
      values.put("locker_status", Product.LOCKER_STATUS_DELETED);
      final int update = context.getContentResolver().update(uri, values, where, args);
      delete = update > 0;

      // The broadcast is sent only when at least one row changed, so an unknown ean gives false
      // and no broadcast.
      if (delete) {
         Intent intent = new Intent("com.bn.nook.intent.action.do.delete");
         intent.putExtra("com.bn.intent.extra.delete.ean", ean);
         context.sendBroadcast(intent);
      }
      return delete;
   }

   /**
    * Only the last path segment of productId is used as the _id, so both a bare id and a full
    * content Uri string work; returns true only if a row was removed.
    */
   public static boolean deleteSideloadItem(Context context, String productId) {
      final Uri uri = MediaStore$Docs.Media.INTERNAL_CONTENT_URI;
      final String where = "_id = ?";
      final String[] args = new String[]{Uri.parse(productId).getLastPathSegment()};
      final int delete = context.getContentResolver().delete(uri, where, args);
      return delete > 0;
   }

   private static boolean isShopPasswordProtected(Context context) {
      boolean protect;

      try {
         Context shopContext = context.createPackageContext("com.bn.nook.shop", 0);
         protect = shopContext.getSharedPreferences("ShopPreferences", Context.MODE_PRIVATE)
               .getBoolean("password_protect", false);
      } catch (PackageManager.NameNotFoundException e) {
         Log.w(TAG, e);
         // When the shop package cannot be found, deletion is treated as password protected, so
         // deleteLockerItem refuses rather than deleting without the check.
         protect = true;
      }

      return protect;
   }

   private static final String sDeleteDeniedTitle = "Permission Denied";
   private static final String sDeleteDeniedMsg =
         "Your device currently requires a password to delete content. " +
         "In order to delete, please go to settings and disable password protection. " +
         "You'll need to turn it on again if you'd like to password-protect purchases and deletions.";

   private static void showPasswordProtectionWarning(final Context context) {
      // The dialog is built on the main looper because this method may be called from a worker
      // thread; the caller gets false immediately, before the dialog is shown.
      sUiHandler.post(new Runnable() {
         @Override
         public void run() {
            final AlertDialog d = new AlertDialog.Builder(context)
                  .setTitle(sDeleteDeniedTitle)
                  .setMessage(sDeleteDeniedMsg)
                  .setPositiveButton("Go to Settings", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        CommonLaunchUtils.launchShopSettingsActivity(context);
                     }
                  })
                  .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                     @Override
                     public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                     }
                  })
                  .create();
            try {
               d.show();
            } catch (WindowManager.BadTokenException e) {
               Log.w(TAG, e);
            }
         }
      });
   }

   /**
    * Get the downloadable state of a given item
    *
    * @param lendingState the lending state of an item
    * @param dateLendEnds the lending end date of an item
    * @param downloadable the cloud reported downloadable state of an item
    * @return true if an item is downloadable, false otherwise
    */
   public static boolean isDownloadable(int lendingState, long dateLendEnds, boolean downloadable) {
      if (!downloadable) {
         return false;
      }

      if (lendingState == Product.LENDING_STATE_BORROWED) {
         // A borrowed item stays downloadable until one day (86,400,000 ms) after dateLendEnds;
         // e.g. a loan that ended 23 hours ago still returns true, 25 hours ago returns false.
         long millis = dateLendEnds + 24 * 60 * 60 * 1000 - System.currentTimeMillis();
         return millis > 0;
      } else {
         return true;
      }
   }

   /**
    * Prefers the locker copy; the purchasable product is loaded only when there is no valid locker
    * row for the ean, and it may still be null if context is null or ean is empty.
    */
   public static Product getSocialProduct(Context context, String ean, IBnCloudRequestHandler requestHandler) {
      Product product = Products.newLockerProductFromEanBlocking(context, ean);
      if (product == null || !product.isValid()) {
         product = Products.newPurchasableProductFromEanBlocking(context, ean, requestHandler, null);
      }
      return product;
   }
}
