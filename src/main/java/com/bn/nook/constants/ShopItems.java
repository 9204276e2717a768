/*
 * Holds the column names and content URIs for the shop content provider, with one nested class per
 * table or view. Each public class builds its CONTENT_URI from the PREFIX and PATH_ values it
 * inherits through ShopProviderConstants. Its column names come from protected column interfaces
 * or from its own fields. The three product views, for searches, curated lists and user lists,
 * redeclare _ID, EAN and a parent key as columns of the mappings table, with _ID qualified as
 * "mappings._id".
 */
package com.bn.nook.constants;

import android.net.Uri;
import android.provider.BaseColumns;

public final class ShopItems implements ShopProviderConstants {
    /**
     * Product detail keys; Products implements this alongside ProductColumns, so the keys are
     * reachable as Products.EXTRA_*.
     */
    public static interface Extras extends BaseColumns {
        public static final String EXTRA_FOOTPRINT = "extra_footprint";
        public static final String EXTRA_REQUIRES_CONNECTIVITY = "extra_requires_connectivity";
        public static final String EXTRA_SCREENSHOT_URLS = "extra_screenshot_urls";
        public static final String EXTRA_SUPPORT_EMAIL = "extra_support_email";
        public static final String EXTRA_SUPPORT_PHONE = "extra_support_phone";
        public static final String EXTRA_SUPPORT_URL = "extra_support_url";
        public static final String EXTRA_SUPPORTED_VERSIONS = "extra_supported_versions";
        public static final String EXTRA_VERSION_CODE = "extra_version_code";
        public static final String EXTRA_VERSION_NAME = "extra_version_name";
        public static final String EXTRA_VERSION_DATE = "extra_version_date";
    }
    
    /**
     * The interface is protected and ShopItems is final, so code outside this package reaches
     * these names only through the public classes that implement it.
     */
    protected static interface ProductColumns extends BaseColumns {
        /**
         * EAN names the same "_id" column as BaseColumns._ID, so a product's EAN is its row key.
         */
        public static final String EAN = "_id";
        public static final String ISBN = "isbn";
        public static final String AUTHOR = "author";
        public static final String PUBLISHER = "publisher";
        public static final String SOLDBY = "soldby";
        public static final String TITLE = "title";
        public static final String SERIESTITLE = "seriestitle";
        public static final String DELIVERYFREQUENCY = "deliveryfrequency";
        public static final String DELIVERYFREQUENCYSTRING = "deliveryfrequencystring";
        public static final String CURRENTISSUEDATE = "currentissuedate";
        public static final String SHORTSYNOPSIS = "shortsynopsis";
        public static final String LONG_SYNOPSIS = "long_synopsis";
        public static final String ISCOMINGSOON = "iscoming";
        public static final String ISFREE = "isfree";
        public static final String IMAGE_THUMB_URL = "imgthumburl";
        public static final String IMAGE_COVER_URL = "imgcoverurl";
        public static final String LISTPRICE = "listprice";
        public static final String ONLINEPRICE = "onlineprice";
        public static final String SUBAUTHDISC_TYPE = "subauthdisc_type";
        public static final String SUBAUTHDISC_VALUE = "subauthdisc_value";
        public static final String PUBDATE = "publishdate";
        public static final String FORMATCODE = "formatcode";
        /**
         * Constant names and column strings differ in places, such as RATING_COUNT as "ratings"
         * and ISCOMINGSOON as "iscoming". SQL and ContentValues must use the string, not the
         * constant name.
         */
        public static final String RATING_COUNT = "ratings";
        public static final String AGE_RANGE = "age_range";
        public static final String ISSUEPRICE = "issueprice";
        public static final String ISSUEEAN = "issueean";
        public static final String SAMPLEEAN = "sampleean";
        public static final String PRODUCTTYPE = "producttype";
        public static final String PRODUCTCODE = "productcode";
        public static final String PAGECOUNT = "pagecount";
        public static final String CUSTOMER_REVIEW_COUNT = "customer_reviews";
        public static final String EDITORIAL_REVIEW_COUNT = "editorial_reviews";
        public static final String REFERENCE_COUNT = "reference_count";
        public static final String AVAILABLE = "available";
        public static final String BROWSEABLE_MINUTES = "browseable_minutes";
        public static final String AVGRATING = "avgrating";
        public static final String SALESRANK = "salesrank";
        public static final String ISRECENTRELEASE = "isrecent";
        public static final String ISBROWSABLE = "isbrowsable";
        public static final String ISLENDABLE = "islendable";
        /**
         * "timestamp" is also SearchColumns.LASTACCESSED, so SearchProducts, which implements both
         * interfaces, has two names for one column string.
         */
        public static final String TIME_UPDATED= "timestamp";
        public static final String POTTERMORE_URL = "pottermore_url";
        public static final String SUBSCRIPTION_EAN = "subscription_ean";
        public static final String SUBSCRIPTION_PRICE = "subscription_price";
        public static final String ISCOMPATIBLE = "is_compatible";
        public static final String FILE_SIZE = "file_size";
    }
    
    public static final class Products implements ProductColumns, Extras {
        public static final Uri CONTENT_URI = Uri.parse(PREFIX + PATH_PRODUCTS);
        // _ID is shared between the mapping and products tables, so the
        // column is qualified with the table name to keep it unambiguous
        public static final String UNAMBIGUOUS_ID = TABLE_PRODUCTS + "._id";
    }
    
    public static final class Links implements LinkColumns {
        public static final Uri CONTENT_URI = Uri.parse(PREFIX + PATH_LINKS);
        /**
         * The product is computed in int arithmetic: 1000*60*60*24*7 = 604,800,000 ms, under the
         * int limit of 2,147,483,647. It is widened to long only after that, so one more factor of
         * 4 or more would overflow first.
         */
        public static final long DEFAULT_SHELF_LIFE = 1000 * 60 * 60 * 24 * 7; // 1 week (ms*s*m*d)
        /**
         * Link kind codes 0, 1 and 2.
         */
        public static final int TYPE_GENERAL = 0;
        public static final int TYPE_PROMO = 1;
        public static final int TYPE_MERCH = 2;
    }
    
    protected static interface LinkColumns extends BaseColumns {
        public static final String URL = "url";
        public static final String TYPE = "type";
        public static final String IN_STORE = "in_store";
    }
    
    protected static interface SearchColumns extends BaseColumns {
        public static final String HASH_ID = "hash_id";
        public static final String KEYWORD = "keyword";
        public static final String QUERY_TYPE = "query_type";
        public static final String SORT_TYPE = "sort_type";
        public static final String EXPIRATION_DATE = "expiration_date";
        public static final String RESULT_COUNT = "result_count";
        public static final String SAVE_QUERY = "save_query";
        public static final String LASTACCESSED = "timestamp";
        public static final String AUTO_SEARCH = "auto_search";
    }
    
    public static final class Searches implements SearchColumns {
        public static final Uri CONTENT_URI = Uri.parse(PREFIX + PATH_SEARCHES);
        
        /**
         * Same 604,800,000 ms value as Links.DEFAULT_SHELF_LIFE, computed the same way in int
         * arithmetic.
         */
        public static final long DEFAULT_SHELF_LIFE = 1000 * 60 * 60 * 24 * 7; // 1 week (ms*s*m*d)
        // Unambiguous version of Searches._ID
        public static final String UNAMBIGUOUS_ID = TABLE_SEARCHES + "._id";
    }
    
    /**
     * Fields declared here hide the inherited ones of the same name and point them at mappings
     * columns: _ID is "mappings._id", EAN is "child_id" and HASH_ID is "parent_id". Other product
     * and search columns keep their inherited strings.
     */
    public static class SearchProducts implements ProductColumns, SearchColumns {
        public static final Uri CONTENT_URI = Uri.parse(PREFIX + PATH_SEARCH_RESULTS);
        
        public static final String _ID = "mappings._id";

        public static final String EAN = "child_id";
        public static final String HASH_ID = "parent_id";
        /**
         * This HIDDEN, the HIDDEN in CuratedListProducts and the SYNC_STATE in UserListProducts
         * all name the same "extra" column as Mappings.EXTRA.
         */
        public static final String HIDDEN = "extra";
        /**
         * "mapping_only" is not among the column names declared in Mappings.
         */
        public static final String INSERT_MAPPING_ONLY = "mapping_only";
    }
    
    public static class CuratedLists implements BaseColumns {
        
        public static final Uri CONTENT_URI = Uri.parse(PREFIX + PATH_CURATED_LISTS);
        
        /**
         * The qualified form is "curated_lists._id", while LIST_ID is the bare "_id", so a list's
         * id is its row key.
         */
        public static final String UNAMBIGUOUS_ID = TABLE_CURATED_LISTS + "._id";
        
        public static final String LIST_ID = "_id";
        public static final String NAME = "name";
        public static final String DESCRIPTION = "description";
        public static final String IMAGE_URL = "image_url";
        public static final String DEPARTMENT = "department";
        public static final String POSITION = "position";
        public static final String DISPLAY_TYPE = "display_type";
        public static final String RESULT_COUNT = "result_count";
        public static final String DO_NOT_DELETE = "do_not_delete";
        public static final String ROOT_ID = "root_id";
        public static final String EXPIRATION_DATE = "expiration_date";
    }
    
    /**
     * Uses the same mapping layout as SearchProducts, with the list id held in "parent_id" in
     * place of a search hash.
     */
    public static class CuratedListProducts implements ProductColumns {
        public static final Uri CONTENT_URI = Uri.parse(PREFIX + PATH_CURATED_LIST_PRODUCTS);
        
        public static final String _ID = "mappings._id";

        public static final String EAN = "child_id";
        public static final String LIST_ID = "parent_id";
        public static final String HIDDEN = "extra";
    }
    
    public static class UserLists implements BaseColumns {
        
        public static final Uri CONTENT_URI = Uri.parse(PREFIX + PATH_USER_LISTS);
        
        public static final String UNAMBIGUOUS_ID = TABLE_USER_LISTS + "._id";
        
        /**
         * Int state codes 0 to 3.
         */
        public static final int STATE_SYNCED = 0;
        public static final int STATE_ADDED = 1;
        public static final int STATE_UPDATED = 2;
        public static final int STATE_DELETED = 3;
        
        public static final String NAME = "name";
        public static final String CATEGORY = "category";
        public static final String SYNC_WITH_CLOUD = "sync_with_cloud";
    }
    
    /**
     * Uses the same mapping layout again; here "parent_id" is exposed as LIST_NAME and "extra" as
     * SYNC_STATE.
     */
    public static class UserListProducts implements ProductColumns {
        public static final Uri CONTENT_URI = Uri.parse(PREFIX + PATH_USER_LIST_PRODUCTS);
        
        public static final String _ID = "mappings._id";
        
        public static final String EAN = "child_id";
        public static final String LIST_NAME = "parent_id";
        public static final String SYNC_STATE = "extra";
    }
    
    /**
     * PARENT_ID, CHILD_ID and EXTRA are the columns that the three product views above rename for
     * their own use.
     */
    public static final class Mappings implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse(PREFIX + PATH_MAPPINGS);

        public static final String UNAMBIGUOUS_ID = TABLE_MAPPINGS + "._id";
        
        /**
         * Relation codes 0, 1 and 2, one per product view above; they must stay distinct to tell
         * those rows apart.
         */
        public static final int RELATION_CURATED_LIST_TO_PRODUCT = 0;
        public static final int RELATION_SEARCH_TO_PRODUCT = 1;
        public static final int RELATION_USER_LIST_TO_PRODUCT = 2;
        
        public static final String PARENT_ID = "parent_id";
        public static final String CHILD_ID = "child_id";
        public static final String EXTRA = "extra";
        public static final String RELATION = "relation";
        public static final String TIME_UPDATED = "time_updated";
    }
    
    public static final class Categories implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse(PREFIX + PATH_CATEGORIES);
        
        /**
         * Root category id is 0.
         */
        public static final int ID_ROOT = 0;
        
        public static final String NAME = "name";
        public static final String PARENT_CATEGORY_ID = "parent_category_id";
        public static final String CHILD_COUNT = "child_count";
        public static final String RANK = "rank";
        public static final String CATEGORY_TYPE = "category_type";
        public static final String IMAGE_URL = "image_url";
        /**
         * The constant name differs from its column string, which is "type".
         */
        public static final String PRODUCT_TYPE = "type";
        public static final String EXPIRATION_DATE = "expiration_date";
    }
    
    public static final class ProductReviews implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse(PREFIX + PATH_PRODUCT_REVIEWS);
        
        /**
         * Review kind codes 1 and 2; no code here is 0.
         */
        public static final int TYPE_EDITORIAL = 1;
        public static final int TYPE_CUSTOMER = 2;
        
        public static final String EAN = "ean";
        public static final String HEADER = "header";
        public static final String REVIEW = "review";
        /**
         * SOURCE maps to the "author" column string.
         */
        public static final String SOURCE = "author";
        public static final String DATE = "date";
        public static final String RATING = "rating";
        public static final String TYPE = "type";
        public static final String REVIEW_ID = "review_id";
        public static final String ACCOUNT_ID = "account_id";
        public static final String IS_NOOK_FRIEND = "is_nook_friend";
        public static final String IMAGE_URL = "image_url";
    }
    
    /**
     * Holds only a content URI built from PATH_RESETDB, with no column names beyond BaseColumns.
     */
    public static final class ResetDB implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse(PREFIX + PATH_RESETDB);
    }
}
