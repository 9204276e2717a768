/*
 * Looks up a single product by EAN, either in the device's media library provider or in the shop
 * provider, and fetches product details from the cloud, storing them in the shop provider. Each of
 * the two provider lookups picks a column projection according to PlatformIface.GOSSAMER. Each
 * returns a cursor already moved to its first row, or null, so callers never receive an empty
 * cursor. fetchDetailsFromCloud blocks its caller on a one-count latch that
 * ProductDetailCallbackHandler releases once it has parsed and stored the response, or until the
 * timeout runs out. The four projection arrays are built once in the static initializer, and the
 * same instances are handed to every caller.
 */
package com.bn.nook.model;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore$Docs;
import android.text.TextUtils;

import com.bn.cloud.BnCloudRequest;
import com.bn.cloud.BnCloudRequestStatus;
import com.bn.cloud.IBnCloudCallbackHandler;
import com.bn.cloud.IBnCloudRequestHandler;
import com.bn.cloud.ServiceUnavailableException;
import com.bn.gpb.productinfo.v2.ProductInfo;
import com.bn.nook.constants.ShopItems;
import com.bn.nook.platform.PlatformIface;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class QueryHelper {

    /**
     * Used twice in fetchDetailsFromCloud: as the timeout argument of the BnCloudRequest and as
     * the upper bound, in seconds, of the latch wait. A change here moves both together.
     */
    public static final long LATCH_TIMEOUT_IN_SECONDS = 20;

    private static final String TAG = QueryHelper.class.getSimpleName();

    /**
     * These four arrays are assigned only in the static initializer below. The index comments
     * there give each column's position within its array.
     */
    private static final String[] MEDIA_PROVIDER_PROJECTION_DEFAULT;
    private static final String[] MEDIA_PROVIDER_PROJECTION_DEFAULT_WITH_APPS;
    private static final String[] SHOP_PROVIDER_PROJECTION_DEFAULT;
    private static final String[] SHOP_PROVIDER_PROJECTION_DEFAULT_WITH_APPS;
    
    private QueryHelper() {
        // just prevent instantiation of this class
    }


        /**
         * Returns the projection used to query the media provider for NOOK e-books,
         * subscriptions, and issues. App specific columns are included unless running on Gossamer.
         *
         * @return the media provider projection.
         */
        public static String[] getDefaultMediaProviderProjection() {
                // When GOSSAMER is set, the 41-column array (indices 0 to 40) is returned.
                // Otherwise the 50-column array is returned, which repeats those columns in the
                // same order and appends the app fields at 41 to 49. An index below 41 therefore
                // names the same column in either case. The shared array instance is returned, not
                // a copy.
                if (PlatformIface.GOSSAMER) {
                    return MEDIA_PROVIDER_PROJECTION_DEFAULT;
                } else {
                    return MEDIA_PROVIDER_PROJECTION_DEFAULT_WITH_APPS;
                }
        }

        /**
         * A helper function for fetching product details for NOOK e-books, subscriptions,
         * and issues from the media provider via ean.
         *
         * @param context The context.
         * @param ean The ean to query.
         * @return an open cursor positioned at the first result of the media provider query,
         * or null if the ean is empty or nothing was found.
         * It is the caller's responsibility to close the cursor after use.
         */
        public static Cursor queryMediaProviderForEan(Context context, String ean) {
                Cursor cursor = null;
                // TextUtils.isEmpty is true for both null and "", so either kind of EAN skips the
                // query and the method returns null without touching the resolver.
                if (!TextUtils.isEmpty(ean)) {
                        // The selection is "ean=?" and the EAN travels as a bound selection
                        // argument, so its value is never spliced into the SQL text.
                        StringBuilder selection = new StringBuilder();
                        selection.append("ean").append("=?");

                        // Queries LibraryItems.INTERNAL_CONTENT_URI with the platform-dependent
                        // projection and a null sort order. If several rows match, the cursor
                        // holds all of them and is positioned on whichever the provider returns
                        // first.
                        cursor = context.getContentResolver().query(MediaStore$Docs.LibraryItems.INTERNAL_CONTENT_URI,
                                                                        getDefaultMediaProviderProjection(),
                                                                        selection.toString(),
                                                                        new String[] {ean},
                                                                        null);
                        // A content resolver query can return null, for example when no provider
                        // answers the URI, so the cursor is checked before it is used.
                        if (cursor != null) {
                                // moveToFirst returns false only when the cursor has no rows. The
                                // empty cursor is closed here, so the caller gets null instead and
                                // has nothing to close; a non-null result is already on row 0 and
                                // can be read without moving.
                                if (!cursor.moveToFirst()) {
                                        cursor.close();
                                        cursor = null;
                                }
                        }
                }
                return cursor;
        }
        
        

        /**
         * Returns the projection used to query the shop provider for NOOK e-books,
         * subscriptions, and issues. App specific columns are included unless running on Gossamer.
         *
         * @return the shop provider projection.
         */
        public static String[] getDefaultShopProviderProjection() {
                // When GOSSAMER is set, the 31-column shop array (0 to 30) is returned. Otherwise
                // the 44-column array is returned, whose first 31 entries are identical. The
                // shared array instance is returned, not a copy.
                if (PlatformIface.GOSSAMER) {
                    return SHOP_PROVIDER_PROJECTION_DEFAULT;
                } else {
                    return SHOP_PROVIDER_PROJECTION_DEFAULT_WITH_APPS;
                }
        }

        /**
         * A helper function for fetching product details for NOOK e-books, subscriptions,
         * and issues from the shop provider via ean
         *
         * @param context The context.
         * @param ean The ean to query.
         * @return an open cursor positioned at the first result of the shop provider query,
         * or null if the ean is empty or nothing was found.
         * It is the caller's responsibility to close the cursor after use.
         */
        public static Cursor queryShopProviderForEan(Context context, String ean) {
                Cursor cursor = null;
                // A null or empty EAN returns null at once, as in queryMediaProviderForEan.
                if (!TextUtils.isEmpty(ean)) {
                        StringBuilder selection = new StringBuilder();
                        // The shop table is matched on "_id" rather than an ean column, because
                        // ShopProviderHelper stores each product with _id set to its EAN.
                        selection.append("_id").append("=?");

                        // The EAN is bound as a selection argument against
                        // ShopItems.Products.CONTENT_URI, and the projection follows the same
                        // GOSSAMER rule as the media query.
                        cursor = context.getContentResolver().query(ShopItems.Products.CONTENT_URI,
                                                                        getDefaultShopProviderProjection(),
                                                                        selection.toString(),
                                                                        new String[] {ean},
                                                                        null);
                        // An empty result is closed and replaced by null, so a non-null return
                        // always has a current row.
                        if (cursor != null) {
                                if (!cursor.moveToFirst()) {
                                        cursor.close();
                                        cursor = null;
                                }
                        }
                }
                return cursor;
}

        /**
         * Synchronously asks the cloud for one product's details. The outcome is never returned:
         * on success the product row is written to the shop provider by the callback, so callers
         * read it afterwards through queryShopProviderForEan. A null handler makes the method
         * return at once without sending anything. Otherwise the calling thread blocks for up to
         * LATCH_TIMEOUT_IN_SECONDS (20) seconds, or until the callback runs, whichever comes
         * first.
         */
        public static void fetchDetailsFromCloud(final Context context,
                                                         final String eanToQuery,
                                                         final IBnCloudRequestHandler cloudRequestHandler) {

                if (null != cloudRequestHandler) {
                        // The count of one means a single countDown in the callback's finally
                        // block is enough to release the await below.
                        final CountDownLatch countDownLatch = new CountDownLatch(1);
                        // The request message carries only the EAN and is serialized to bytes for
                        // the GPB transport.
                        ProductInfo.ProductDetailsRequestV2 productDetailsRequestV2 = ProductInfo.ProductDetailsRequestV2
                                        .newBuilder()
                                        .setEan(eanToQuery)
                                        .build();
                        try {
                                // Sends "ProductDetails" version "2" at HIGH priority. The latch
                                // timeout constant is also passed as the request's own timeout
                                // argument.
                                BnCloudRequest request = new BnCloudRequest(BnCloudRequest.Protocol.GPB, "ProductDetails", "2",
                                                productDetailsRequestV2.toByteArray(), LATCH_TIMEOUT_IN_SECONDS, BnCloudRequest.Priority.HIGH);
                                // The handler receives the same latch that this thread waits on,
                                // and the context it needs to reach the content resolver when
                                // storing the product.
                                cloudRequestHandler.execute(request, new ProductDetailCallbackHandler(context, countDownLatch));
                                // wait until either the callback handler counts down the latch, or
                                // we timeout.
                                countDownLatch.await(LATCH_TIMEOUT_IN_SECONDS, TimeUnit.SECONDS);
                        } catch (ServiceUnavailableException e) {
                                // A ServiceUnavailableException, from building or executing the
                                // request, is printed and the method returns without waiting. An
                                // interrupt during the wait also ends the method quietly. In both
                                // cases nothing is stored by this call.
                                e.printStackTrace();
                        } catch (InterruptedException e) {
                        }
                }
        }
        
        static {
                // The two media arrays share columns 0 to 40 name for name and in the same order.
                // This is what lets code that reads by index work against whichever array
                // getDefaultMediaProviderProjection returned.
                MEDIA_PROVIDER_PROJECTION_DEFAULT = new String[] {
                                "_id",                          // 0
                                "_data",                        // 1
                                "category",                     // 2
                                "_size",                        // 3
                                "product_type",                 // 4
                                "title",                        // 5
                                "authors",                      // 6
                                "publisher",                    // 7
                                "date_published",               // 8
                                "date_modified",                // 9
                                "date_last_accessed",           // 10
                                "cover_image",                  // 11
                                "thumb_image",                  // 12
                                "short_synopsis",               // 13
                                "ean",                          // 14
                                "lendable",                     // 15
                                "lending_state",                // 16
                                "lend_ends",                    // 17
                                "lend_offer_expires",           // 18
                                "isNew",                        // 19
                                "isSample",                     // 20
                                "isSubscription",               // 21
                                "format_code",                  // 22
                                "locker_status",                // 23
                                "productEAN",                   // 24
                                "launcher_type",                // 25
                                "lend_starts",                  // 26
                                "purchase_status",              // 27
                                "isDownloadable",               // 28
                                "rating",                       // 29
                                "rating_count",                 // 30
                                "user_rating",                  // 31
                                "isComingSoon",                 // 32
                                "subscription_ean",             // 33
                                "subscriptionTitle",            // 34
                                "downloadRestrictionCause",     // 35
                                "date_current_issue",           // 36
                                "DeliveryFrequency",            // 37
                                "lendee",                       // 38
                                "lenderPartyType",              // 39
                                "locker_delivery_id"            // 40
                };

                // The app variant adds the fields at 41 to 49. It is chosen whenever
                // PlatformIface.GOSSAMER is false.
                MEDIA_PROVIDER_PROJECTION_DEFAULT_WITH_APPS = new String[] {
                                "_id", // 0
                                "_data", // 1
                                "category", // 2
                                "_size", // 3
                                "product_type", // 4
                                "title", // 5
                                "authors", // 6
                                "publisher", // 7
                                "date_published", // 8
                                "date_modified", // 9
                                "date_last_accessed", // 10
                                "cover_image", // 11
                                "thumb_image", // 12
                                "short_synopsis", // 13
                                "ean", // 14
                                "lendable", // 15
                                "lending_state", // 16
                                "lend_ends", // 17
                                "lend_offer_expires", // 18
                                "isNew", // 19
                                "isSample", // 20
                                "isSubscription", // 21
                                "format_code", // 22
                                "locker_status", // 23
                                "productEAN", // 24
                                "launcher_type", // 25
                                "lend_starts", // 26
                                "purchase_status", // 27
                                "isDownloadable", // 28
                                "rating", // 29
                                "rating_count", // 30
                                "user_rating", // 31
                                "isComingSoon", // 32
                                "subscription_ean", // 33
                                "subscriptionTitle", // 34
                                "downloadRestrictionCause", // 35
                                "date_current_issue", // 36
                                "DeliveryFrequency", // 37
                                "lendee", // 38
                                "lenderPartyType", // 39
                                "locker_delivery_id", // 40

                                // app specific fields
                                "ages", // 41
                                "version", // 42
                                "requiresConnectivity", // 43
                                "supportedDeviceVersion", // 44
                                "supportEmail", // 45
                                "supportPhone", // 46
                                "supportUrl", // 47

                                "packageName", // 48

                                "productSubTypeCode" // 49
                };

                // Column names here are not unique: "publishdate" is listed at both 4 and 19.
                // Reading by index sees it twice, while a name-to-index map filled in array order,
                // as SmartCursor builds, ends up holding 19 for that name.
                SHOP_PROVIDER_PROJECTION_DEFAULT = new String[] {
                                "_id",                          // 0
                                "producttype",                  // 1
                                "title",                        // 2
                                "author",                       // 3
                                "publishdate",                  // 4
                                "avgrating",                    // 5
                                "ratings",                      // 6
                                "imgthumburl",                  // 7
                                "imgcoverurl",                  // 8
                                "shortsynopsis",                // 9
                                "formatcode",                   // 10
                                "subscription_ean",             // 11
                                "onlineprice",                  // 12
                                "iscoming",                     // 13
                                "sampleean",                    // 14
                                "browseable_minutes",           // 15
                                "file_size",                    // 16
                                "long_synopsis",                // 17
                                "soldby",                       // 18
                                "publishdate",                  // 19
                                "publisher",                    // 20
                                "deliveryfrequency",            // 21
                                "deliveryfrequencystring",      // 22
                                "issueean",                     // 23
                                "issueprice",                   // 24
                                "available",                    // 25
                                "subscription_price",           // 26
                                "currentissuedate",             // 27
                                "islendable",                   // 28
                                "is_compatible",                // 29
                                "pottermore_url"                // 30
                };

                // Superset of SHOP_PROVIDER_PROJECTION_DEFAULT: indices 0 to 30 are identical, and
                // 31 to 43 add the discount, extras and salesrank columns; bundleProductData writes
                // all but age_range.
                SHOP_PROVIDER_PROJECTION_DEFAULT_WITH_APPS = new String[] {
                                "_id",                            // 0
                                "producttype",                    // 1
                                "title",                          // 2
                                "author",                         // 3
                                "publishdate",                    // 4
                                "avgrating",                      // 5
                                "ratings",                        // 6
                                "imgthumburl",                    // 7
                                "imgcoverurl",                    // 8
                                "shortsynopsis",                  // 9
                                "formatcode",                     // 10
                                "subscription_ean",               // 11
                                "onlineprice",                    // 12
                                "iscoming",                       // 13
                                "sampleean",                      // 14
                                "browseable_minutes",             // 15
                                "file_size",                      // 16
                                "long_synopsis",                  // 17
                                "soldby",                         // 18
                                "publishdate",                    // 19
                                "publisher",                      // 20
                                "deliveryfrequency",              // 21
                                "deliveryfrequencystring",        // 22
                                "issueean",                       // 23
                                "issueprice",                     // 24
                                "available",                      // 25
                                "subscription_price",             // 26
                                "currentissuedate",               // 27
                                "islendable",                     // 28
                                "is_compatible",                  // 29
                                "pottermore_url",                 // 30
                                "subauthdisc_value",              // 31
                                "subauthdisc_type",               // 32
                                "extra_screenshot_urls",          // 33
                                "age_range",                      // 34
                                "extra_version_name",             // 35
                                "extra_version_date",             // 36
                                "extra_requires_connectivity",    // 37
                                "extra_supported_versions",       // 38
                                "extra_support_email",            // 39
                                "extra_support_url",              // 40
                                "extra_support_phone",            // 41
                                "salesrank",                      // 42
                                "extra_version_code"              // 43
                };
        }
        
        /**
         * Receives the cloud's reply for fetchDetailsFromCloud. It shares the latch with the
         * thread blocked there and uses the stored context only to obtain a ContentResolver.
         */
        private static class ProductDetailCallbackHandler implements IBnCloudCallbackHandler {

                /**
                 * Both fields are set once in the constructor and read only in handle.
                 */
                Context mContext;
                CountDownLatch mCountDownLatch;

                private ProductDetailCallbackHandler(Context context, CountDownLatch countDownLatch) {
                        this.mContext = context;
                        this.mCountDownLatch = countDownLatch;
                }

                @Override
                public void handle(BnCloudRequestStatus status, byte[] response, byte[] errorResponse) {
                        try {
                                if (status.isOk() && null == errorResponse) {
                                        // parseFrom throws an IOException subclass when the bytes
                                        // are not a valid ProductDetailsResponseV2. That exception
                                        // lands in the catch below.
                                        ProductInfo.ProductDetailsResponseV2 productDetailsResponseV2 = ProductInfo.ProductDetailsResponseV2.parseFrom(response);
                                        ContentResolver contentResolver = mContext.getContentResolver();
                                        // Writes through ShopProviderHelper.storeProduct, which
                                        // keys the row on the product's EAN parsed as a long. A
                                        // non-numeric EAN there raises NumberFormatException,
                                        // which is not caught here but still passes through the
                                        // finally block.
                                        ShopProviderHelper.storeProduct(contentResolver, productDetailsResponseV2.getProduct());
                                }
                        } catch (IOException e) {
                                // A parse failure stores nothing. The return does not skip the
                                // finally block, so the latch is still counted down.
                                return;
                        } finally {
                                // Counting down in finally releases the waiting thread on every
                                // path, whether the call succeeded, the status failed, the bytes
                                // could not be parsed, or an unchecked exception was thrown while
                                // storing. Without it the caller would always wait the full
                                // timeout on failure.
                                mCountDownLatch.countDown();
                        }
                }
        }
}
