/*
 * Builds SQL selections, sort orders and whole raw SELECT statements over the library and shelf
 * data, runs them through the Android ContentResolver against the docs provider URIs, and wraps
 * each result in a LibraryItemCursor tagged with the projection array it used. A static
 * initializer builds the stacked raw queries once; rawQuery(ctx, mediaType, sortType) appends an
 * ORDER BY and passes the SQL as a path segment of the raw-query URI. query tries that raw path
 * first and, when it yields null, falls back to a plain provider query built from
 * getSelectionAndArgs and getSortOrder. queryGroups and queryShelves issue one query per group or
 * shelf and hand back lists of cursors left open for the caller. Shelf creation, renaming,
 * deletion and membership changes go straight to the resolver's insert, update and delete.
 */
package com.bn.nook.library.model;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore$Docs;
import android.util.Log;
import android.util.Pair;

import com.bn.nook.library.LibraryConstants.LendGroup;
import com.bn.nook.library.LibraryConstants.MediaType;
import com.bn.nook.library.LibraryConstants.SortType;
import com.bn.nook.model.product.Product;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Data access object that encapsulates the logic for retrieving and manipulating library items
 * and library shelves through the docs content provider.
 */
public class LibraryDao {

    private static final String TAG = LibraryDao.class.getSimpleName();
    /**
     * When true, the raw SQL, the query parameters and the result column names are logged; every
     * Log call in this class is gated by this flag.
     */
    private static boolean TRACE = false;
    
    // Names of the tables we are interested in.
    private static final String TABLE_DOCS     = "docs";
    /**
     * The products table is the main table for the magazine, newspaper and subscription raw
     * queries, and the only table hasUnsupportedItems counts.
     */
    private static final String TABLE_PRODUCTS = "products";
    /**
     * Holds the shelf_id to library_item_id links; SELECTION_CRITERIA_SHELVABLE_ITEMS queries it
     * directly in a subquery.
     */
    private static final String TABLE_SHELF_ITEMS = "shelf_item";    
    
    // Names of the views we are interested in.
    private static final String VIEW_DOCS_VIEW       = "docs_view";
    /**
     * library_items is the provider's item view: raw queries for ALL and APPS read from it, and so
     * do the unstacked sideloaded rows that are UNIONed onto product queries.
     */
    private static final String VIEW_LIBRARY_ITEMS   = "library_items";
    /**
     * shelf_stacks is read only by the MY_SHELVES raw query; when buildRawQueryColumns sees this
     * name it takes shelf_name and total_library_items from the view in place of the computed
     * columns.
     */
    private static final String VIEW_SHELF_STACKS = "shelf_stacks";
    
    // Added during raw queries
    private static final String COLUMN_NAME_STACK_TYPE        = "stackType";
    /**
     * Number of rows in a stack. Unstacked rows get the constant 1, so the same column can be read
     * from every row of a UNIONed result.
     */
    private static final String COLUMN_NAME_STACK_ITEM_COUNT  = "stackItemCount";
    /**
     * Thumbnail of the second item in a stack, or NULL when the stack holds one item or the row is
     * not a stack.
     */
    private static final String COLUMN_NAME_STACK_SUBIMAGE_URL = "stackSubImageUrl";
    /**
     * Comma-separated titles of a stack's members; only app-category stacks fill it, and other
     * rows get NULL.
     */
    private static final String COLUMN_NAME_GROUP_TITLE_LIST  = "groupTitleList";
    /**
     * The group value a stack row was built on, such as a subscription_ean or category. Callers
     * pass it back to queryStackItemSet as stackSelector.
     */
    private static final String COLUMN_NAME_STACK_SELECTOR    = "stackSelector";
    /**
     * Aggregate used only in the grouped join subquery. For a category holding apps "Chess" and
     * "Mail" it yields "Chess, Mail".
     */
    private static final String COLUMN_EXPRESSION_GROUP_TITLE_LIST = "group_concat(title, ', ')";
    /**
     * Counted per group in the join subquery; the outer SELECT then reads the result under
     * COLUMN_NAME_STACK_ITEM_COUNT.
     */
    private static final String COLUMN_EXPRESSION_STACK_ITEM_COUNT = "count(_id)";
    private static final String COLUMN_NAME_NO_AUTHOR = "noAuthor"; 
    /**
     * Evaluates to 0 when an author last name is present and to 1 when it is NULL or a single
     * space. Sorting it ASC therefore puts every item with an author ahead of the items without
     * one.
     */
    private static final String COLUMN_EXPRESSION_NO_AUTHOR = "(mainAuthorLastName IS NULL OR mainAuthorLastName=' ')";
    /**
     * Alias of the per-group maximum of the concatenated sort key. The join keeps only the row
     * whose own key equals it.
     */
    private static final String JOIN_STACK_SORT_ALIAS = "jc2";
    /**
     * Alias of the group value in the join subquery, compared against the outer row's stack
     * selector column.
     */
    private static final String JOIN_GROUP_ALIAS      = "jc1";
    private static final String SORT_ASC              = "ASC";
    private static final String SORT_DESC             = "DESC";
    
    // Generic selection criteria that can combined with other criteria.
    private static final String SELECTION_CRITERIA_MEDIA_TYPE = "product_type = ?";
    /**
     * Product codes and subtype codes are inlined as literals, so this clause takes no arguments.
     * That lets it be embedded in raw queries, which carry no selection args.
     */
    private static final String SELECTION_CRITERIA_MAGAZINES = 
            "(product_type=2 OR (product_type=4 AND productSubTypeCode='N3'))";
    /**
     * Same shape as SELECTION_CRITERIA_MAGAZINES, with product_type 3 and subtype N4.
     */
    private static final String SELECTION_CRITERIA_NEWSPAPERS = 
            "(product_type=3 OR (product_type=4 AND productSubTypeCode='N4'))";     
    /**
     * LIKE in SQLite is case-insensitive for ASCII letters, so a category such as "Children's
     * Books" matches as well.
     */
    private static final String SELECTION_CRITERIA_KIDS = 
            "(format_code IN ('K1','K2','K3') OR category LIKE '%children%')";
    /**
     * Its one placeholder is the productSubTypeCode; inside
     * SELECTION_CRITERIA_MEDIA_TYPE_OR_APP_TYPE it takes the third argument.
     */
    private static final String SELECTION_CRITERIA_APP_TYPE = "(product_type=4 AND productSubTypeCode = ?)";
    private static final String SELECTION_CRITERIA_APPS =  "(product_type=4)";    
    /**
     * IS NOT keeps rows where isSubscription is NULL. With != those rows would compare as unknown
     * and drop out.
     */
    private static final String SELECTION_CRITERIA_NOT_SUBSCRIPTION_PARENT = "(isSubscription IS NOT 1)";
    /**
     * Search keeps every item except subscription parent rows; the text match itself comes from
     * the search URI.
     */
    private static final String SELECTION_CRITERIA_SEARCH_RESULTS  = SELECTION_CRITERIA_NOT_SUBSCRIPTION_PARENT;
    /**
     * Subscription issues: product_type 2 or 3. ALL raw queries exclude them and then UNION them
     * back in as subscription stacks.
     */
    private static final String SELECTION_CRITERIA_SUBSCRIPTION_ITEMS =  "(product_type IN (3,2))";
    private static final String SELECTION_CRITERIA_NOT_SUBSCRIPTION_ITEMS =  "(product_type NOT IN (3,2))";
    /**
     * Rows with a NULL locker_status, the ones SELECTION_CRITERIA_SIDELOADED picks, pass this
     * clause together with the active ones.
     */
    private static final String SELECTION_CRITERIA_ACTIVE_OR_SIDELOADED = "(locker_status IS NULL OR locker_status='"+Product.LOCKER_STATUS_ACTIVE+"')";
    private static final String SELECTION_CRITERIA_SIDELOADED = "(locker_status IS NULL)";
    /**
     * Archived rows only; a NULL locker_status never equals a string, so sideloaded items never
     * match.
     */
    private static final String SELECTION_CRITERIA_ARCHIVED =  "(locker_status='"+Product.LOCKER_STATUS_ARCHIVED+"')";
    /**
     * IS NOT 7 also keeps NULL restriction causes. Together with
     * SELECTION_CRITERIA_CONTENT_NOT_SUPPORTED it splits every row into exactly one of the two
     * sets.
     */
    private static final String SELECTION_CRITERIA_CONTENT_SUPPORTED = "(downloadRestrictionCause IS NOT 7)";
    private static final String SELECTION_CRITERIA_CONTENT_NOT_SUPPORTED = "(downloadRestrictionCause=7)";
    /**
     * Already parenthesized per part, so it can be ANDed with further clauses without changing
     * precedence.
     */
    private static final String SELECTION_CRITERIA_SUPPORTED_APPS =  "(product_type=4) AND (downloadRestrictionCause IS NOT 7)";    
    /**
     * One placeholder, bound to the subscription_ean of the stack being opened.
     */
    private static final String SELECTION_CRITERIA_SUBSCRIPTION_ITEM_SET_NOT_SUPPORTED = "((downloadRestrictionCause=7) AND subscription_ean = ?)";
    /**
     * Parsed as (not a subscription parent AND active or sideloaded) OR already on the shelf.
     * Items already on shelf ? are therefore listed whatever their locker status. The single
     * placeholder is the shelf id.
     */
    private static final String SELECTION_CRITERIA_SHELVABLE_ITEMS = "(" + SELECTION_CRITERIA_NOT_SUBSCRIPTION_PARENT + " AND "
            + SELECTION_CRITERIA_ACTIVE_OR_SIDELOADED + ") OR _id IN (SELECT library_item_id FROM " + TABLE_SHELF_ITEMS + " WHERE shelf_id = ?)";
    
    /**
     * Each sort array holds pairs of expression and direction, read two at a time by
     * getSortOrderString, so its length must be even. Titles that compare equal come out newest
     * published first.
     */
    private static final String[] SORT_ORDER_ITEMS_BY_TITLE = {"title COLLATE NOCASE", SORT_ASC, "date_published", SORT_DESC};
    /**
     * isNew DESC puts rows with isNew 1 ahead of 0; within each of those, the most recently opened
     * comes first.
     */
    private static final String[] SORT_ORDER_ITEMS_BY_NEW_LAST_ACCESSED = {"isNew", SORT_DESC, "date_last_accessed", SORT_DESC};
    /**
     * Used for MOST_RECENT on magazines, newspapers and subscriptions, so the latest issue leads.
     */
    private static final String[] SORT_ORDER_ITEMS_BY_PUBLISHED_LAST_ACCESSED = {"date_published", SORT_DESC, "date_last_accessed", SORT_DESC};
    private static final String[] SORT_ORDER_ITEMS_BY_CATEGORY = {"category", SORT_ASC, "title COLLATE NOCASE", SORT_ASC};
    /**
     * Example: a row with no author has noAuthor 1 and sorts after every authored row. Authored
     * rows are ordered by last, then first, then middle name, and finally by title, all
     * case-insensitively.
     */
    private final static String[] SORT_ORDER_ITEMS_BY_AUTHOR = { COLUMN_EXPRESSION_NO_AUTHOR, SORT_ASC, 
        "mainAuthorLastName COLLATE NOCASE", SORT_ASC, 
        "mainAuthorFirstName COLLATE NOCASE", SORT_ASC, 
        "mainAuthorMiddleName COLLATE NOCASE", SORT_ASC,   
        "title COLLATE NOCASE", SORT_ASC};

    /**
     * Most recently changed shelf first; shelves changed at the same moment are ordered by name.
     */
    private static final String[] SORT_ORDER_SHELF_HEADERS_BY_MOST_RECENT = {"shelf_date_modified", SORT_DESC, "shelf_name COLLATE NOCASE", SORT_ASC};
    private static final String[] SORT_ORDER_SHELF_HEADERS_BY_SHELF_NAME = {"shelf_name COLLATE NOCASE", SORT_ASC};
    /**
     * Used for MOST_RECENT and for SHELF_NAME when listing the items on a shelf.
     */
    private static final String[] SORT_ORDER_SHELF_ITEMS_BY_MOST_RECENT = {"shelf_item_date_modified", SORT_DESC, "title COLLATE NOCASE", SORT_ASC}; // Secondary sort is alphabetical
    
    private static final String[] SORT_ORDER_LENDABLE = {"title COLLATE NOCASE", SORT_ASC};
    /**
     * Loans ending soonest come first; LENT and BORROWED share this order.
     */
    private static final String[] SORT_ORDER_LENT = {"lend_ends", SORT_ASC, "title COLLATE NOCASE", SORT_ASC};
    /**
     * Borrow offers that expire soonest come first.
     */
    private static final String[] SORT_ORDER_BORROWABLE = {"lend_offer_expires", SORT_ASC, "title COLLATE NOCASE", SORT_ASC};
    private static final String[] SORT_ORDER_BORROWED = {"lend_ends", SORT_ASC, "title COLLATE NOCASE", SORT_ASC};
    
    /**
     * Used by every non-raw item query. queryContent also attaches it to cursors from raw queries,
     * whose actual columns come from buildRawQueryColumns.
     */
    private static final String[] PROJECTION_DEFAULT = {
        "_id",
        "_data",
        "category",
        "product_type",
        "title",
        "authors",
        "publisher",
        "date_published",
        "date_last_accessed",
        "cover_image",
        "thumb_image",
        "short_synopsis",
        "ean",
        "lendable",
        "lending_state",
        "lend_ends",
        "lend_offer_expires",
        "isNew",
        "isSample",
        "isSubscription",
        "format_code",
        "locker_status",
        "productEAN",
        "launcher_type",
        "lend_starts",    
        "purchase_status",
        "isDownloadable",
        "rating",             
        "rating_count",           
        "user_rating",  
        "isComingSoon",           
        "productSubTypeCode",
        "packageName",
        "className",
        "appVersionCode",
        "version",
        "installedVersionCode",
        "installedVersionString",
        "date_current_issue",
        "subscriptionTitle",
        "downloadRestrictionCause",
        "lenderPartyType",
        "analytics"
    };

    /**
     * Columns of the shelf display URI. library_item_id leads in place of _id, and new columns
     * must go before shelf_id, or getShelfId's position arithmetic reads the wrong column.
     */
    private static final String[] PROJECTION_SHELVES = {
        "library_item_id",
        "_data",
        "category",
        "product_type",
        "title",
        "authors",
        "publisher",
        "date_published",
        "date_last_accessed",
        "cover_image",
        "thumb_image",
        "short_synopsis",
        "ean",
        "lendable",
        "lending_state",
        "lend_ends",
        "lend_offer_expires",
        "isNew",
        "isSample",
        "isSubscription",        
        "format_code",
        "locker_status",
        "productEAN",
        "launcher_type",
        "lend_starts",         
        "purchase_status",       
        "isDownloadable",               
        "rating",             
        "rating_count",           
        "user_rating",  
        "isComingSoon",           
        "productSubTypeCode",
        "packageName",
        "className",
        "appVersionCode",
        "version",
        "installedVersionCode",
        "installedVersionString",
        "date_current_issue",      
        "downloadRestrictionCause",
        "lenderPartyType",
        "shelf_id",
        "shelf_name",
        "_id"
    };
    
    /**
     * getShelfName, getShelfItemCount and queryShelves read these by position: id at 0, name at 1,
     * item count at 2.
     */
    private static final String[] PROJECTION_SHELF_HEADERS = {
        "_id",
        "shelf_name",
        "total_library_items",
    };

    /**
     * DISTINCT is placed on the first column so the generated SELECT list begins with it. The
     * shelf display rows, one per shelf and item pair, then collapse to one row per shelf.
     */
    private static final String[] PROJECTION_DISTINCT_SHELF_HEADERS = {
        "DISTINCT shelf_id",
        "shelf_name",
        "total_library_items",
    };
    
    /**
     * Only the link column; queryShelfItemIds returns these ids in ascending order.
     */
    private static final String[] PROJECTION_SHELF_ITEM_IDS = {
        "library_item_id"
    };
    
    /**
     * Reduced column set for grouped lists. It leaves out cover_image, short_synopsis and the
     * rating and app package columns that PROJECTION_DEFAULT carries.
     */
    private static final String[] PROJECTION_GROUPS = {
        "_id",
        "_data",
        "category",
        "product_type",
        "title",
        "authors",
        "publisher",
        "date_published",
        "date_last_accessed",
        "thumb_image",        
        "ean",
        "lendable",
        "lending_state",
        "lend_ends",
        "lend_offer_expires",
        "isNew",
        "isSample",        
        "isSubscription",
        "format_code",
        "locker_status",
        "productEAN",
        "lend_starts",         
        "purchase_status",
        "isDownloadable",
        "isComingSoon",           
        "productSubTypeCode",
        "appVersionCode",
        "installedVersionCode",
        "date_current_issue",
        "subscriptionTitle",
        "downloadRestrictionCause",
        "lenderPartyType",
    };
    
    /**
     * One value for each placeholder of SELECTION_CRITERIA_MEDIA_TYPE_OR_APP_TYPE, in order: the
     * product_type IN (?, 4), the product_type = ?, and the productSubTypeCode = ?. Books match
     * TYPE_EBOOK, or TYPE_APP entries with subtype N2.
     */
    private static final String[] SELECTION_ARGS_BOOKS = {
        String.valueOf(Product.TYPE_EBOOK),
        String.valueOf(Product.TYPE_EBOOK),
        "N2",
    };
    
    /**
     * Same three placeholders as SELECTION_ARGS_BOOKS, with the magazine type and subtype N3.
     */
    private static final String[] SELECTION_ARGS_MAGAZINES = {
        String.valueOf(Product.TYPE_EMAGAZINE),
        String.valueOf(Product.TYPE_EMAGAZINE),
        "N3",
    };
    
    /**
     * Example with the book args: product_type IN (TYPE_EBOOK, 4) AND (product_type = TYPE_EBOOK
     * OR (product_type=4 AND productSubTypeCode = 'N2')) AND active-or-sideloaded AND supported.
     * Each media type needs exactly three args, in that order.
     */
    private static final String SELECTION_CRITERIA_MEDIA_TYPE_OR_APP_TYPE 
        = "product_type IN (?, 4)"    
          + " AND (" + SELECTION_CRITERIA_MEDIA_TYPE + " OR " + SELECTION_CRITERIA_APP_TYPE + ")"
          + " AND "  + SELECTION_CRITERIA_ACTIVE_OR_SIDELOADED + " AND " + SELECTION_CRITERIA_CONTENT_SUPPORTED;
    
    /**
     * These Pairs and their arrays are shared static instances handed out by getSelectionAndArgs.
     * Callers that add args copy them first, as queryGroups does.
     */
    private static Pair<String, String[]> SELECTION_AND_ARGS_BOOKS
        = new Pair<String, String[]>(
                SELECTION_CRITERIA_MEDIA_TYPE_OR_APP_TYPE,
                SELECTION_ARGS_BOOKS);
    
    /**
     * Magazines and newspapers also drop subscription parent rows; books do not add that clause.
     */
    private static Pair<String, String[]> SELECTION_AND_ARGS_MAGAZINES
        = new Pair<String, String[]>(
                SELECTION_CRITERIA_MEDIA_TYPE_OR_APP_TYPE+" AND "+SELECTION_CRITERIA_NOT_SUBSCRIPTION_PARENT,
                SELECTION_ARGS_MAGAZINES);    
    
    private static final String[] SELECTION_ARGS_NEWSPAPERS = {
        String.valueOf(Product.TYPE_ENEWSPAPER),
        String.valueOf(Product.TYPE_ENEWSPAPER),
        "N4",
    };    
    private static Pair<String, String[]> SELECTION_AND_ARGS_NEWSPAPERS
        = new Pair<String, String[]>(
                SELECTION_CRITERIA_MEDIA_TYPE_OR_APP_TYPE+" AND "+SELECTION_CRITERIA_NOT_SUBSCRIPTION_PARENT,
                SELECTION_ARGS_NEWSPAPERS);        
    
    /**
     * Apps selections use literals only, so the args are null.
     */
    private static final String[] SELECTION_ARGS_APPS = null;    
    private static Pair<String, String[]> SELECTION_AND_ARGS_APPS
        = new Pair<String, String[]>(
                 SELECTION_CRITERIA_SUPPORTED_APPS + " AND " + SELECTION_CRITERIA_ACTIVE_OR_SIDELOADED,
                 SELECTION_ARGS_APPS);
    /**
     * Unlike SELECTION_AND_ARGS_APPS, this pairs the app type with archived status and has no
     * supported-content clause.
     */
    private static Pair<String, String[]> SELECTION_AND_ARGS_ARCHIVED_APPS
        = new Pair<String, String[]>(
                SELECTION_CRITERIA_APPS + " AND " + SELECTION_CRITERIA_ARCHIVED,
                SELECTION_ARGS_APPS);
    
    private static final String[] SELECTION_ARGS_KIDS = null;    
    /**
     * For provider queries the kids selection carries no locker status or support clause, whereas
     * RAW_QUERY_KIDS adds the active ones.
     */
    private static Pair<String, String[]> SELECTION_AND_ARGS_KIDS
        = new Pair<String, String[]>(
                SELECTION_CRITERIA_KIDS,
                SELECTION_ARGS_KIDS);    

    private static final String[] SELECTION_ARGS_ARCHIVED = null;    
    /**
     * Archived items of every type; subscription parents are not excluded here.
     */
    private static Pair<String, String[]> SELECTION_AND_ARGS_ARCHIVED
        = new Pair<String, String[]>(
                SELECTION_CRITERIA_ARCHIVED,
                SELECTION_ARGS_ARCHIVED);    
    
    private static final Pair<String, String[]> SELECTION_AND_ARGS_SEARCH_RESULTS
        = new Pair<String, String[]>(
                SELECTION_CRITERIA_SEARCH_RESULTS,  
                null); 
    
    /**
     * Used by queryStackItemSet to list one subscription's supported issues; the placeholder is
     * the subscription_ean.
     */
    private static final String SELECTION_CRITERIA_SUBSCRIPTION_ITEM_SET_ACTIVE_AND_SUPPORTED = "((downloadRestrictionCause IS NOT 7) AND "+SELECTION_CRITERIA_ACTIVE_OR_SIDELOADED+" AND subscription_ean = ?)";
    /**
     * Archived counterpart of the line above, with the same single subscription_ean placeholder.
     */
    private static final String SELECTION_CRITERIA_SUBSCRIPTION_ITEM_SET_ARCHIVED_AND_SUPPORTED = "((downloadRestrictionCause IS NOT 7) AND "+SELECTION_CRITERIA_ARCHIVED+" AND subscription_ean = ?)";
    
    /**
     * GLOB is case-sensitive, so each range lists both cases. A title starting with any other
     * character, such as punctuation, falls into the last group, as LibraryViewHelper heads it.
     */
    private static final String[] GLOB_PATTERNS_INITIALS = {"[0-9]*", "[A-Ca-c]*", "[D-Fd-f]*" ,"[G-Ig-i]*" , "[J-Lj-l]*", "[M-Om-o]*" , "[P-Sp-s]*", "[T-Vt-v]*", "[^0-9A-Va-v]*"};
    /**
     * Its placeholder is filled in turn with each GLOB_PATTERNS_INITIALS entry, always as the last
     * selection argument. W to Z fall outside every lettered range and so match the final pattern.
     */
    private static final String SELECTION_CRITERIA_TITLE_INITIALS = "title GLOB ?";
    
    /**
     * Lendable books are those in no lending state, or in a nullified one; items that are lent,
     * pending or borrowed are excluded.
     */
    private static final String SELECTION_CRITERIA_LENDABLE = "product_type=1 AND lendable=1"+" AND (lending_state="+Product.LENDING_STATE_NONE+" OR lending_state="+Product.LENDING_STATE_NULLIFIED+")";
    /**
     * Includes pending lends, so items appear here as soon as a lend is started.
     */
    private static final String SELECTION_CRITERIA_LENT = "product_type=1 AND (lending_state="+Product.LENDING_STATE_LENT+" OR lending_state="+Product.LENDING_STATE_PENDINGLEND+")";
    private static final String SELECTION_CRITERIA_BORROWABLE = "product_type=1 AND (lending_state="+Product.LENDING_STATE_PENDINGBORROW+" OR lending_state="+Product.LENDING_STATE_PENDINGVIEWED+")";
    /**
     * Only completed borrows; pending offers are listed by SELECTION_CRITERIA_BORROWABLE.
     */
    private static final String SELECTION_CRITERIA_BORROWED = "product_type=1 AND lending_state="+Product.LENDING_STATE_BORROWED;

    /**
     * No COLLATE NOCASE, so SQLite's byte-wise BINARY collation applies and uppercase sorts before
     * lowercase. "Zoo" comes before "apple".
     */
    private static final String[] SORT_ORDER_APPS_BY_TITLE = {"title", SORT_ASC};
    
    /**
     * The trailing slash lets SQL append the row id, turning _id 42 into this prefix followed by
     * 42. These fields are computed at runtime, so they must be initialized before the static
     * block that reads them.
     */
    private static final String URI_INTERNAL_PRODUCTS = MediaStore$Docs.Products.INTERNAL_CONTENT_URI.toString()+"/";
    private static final String URI_INTERNAL_DOCS     = MediaStore$Docs.Media.INTERNAL_CONTENT_URI.toString()+"/";
   
    /**
     * Built once in the static block and reused. rawQuery appends the ORDER BY to a local copy
     * each time.
     */
    private static final String RAW_QUERY_NEWSPAPERS;
    private static final String RAW_QUERY_MAGAZINES;
    private static final String RAW_QUERY_ALL;
    private static final String RAW_QUERY_KIDS;
    private static final String RAW_QUERY_ARCHIVED;
    private static final String RAW_QUERY_UNSUPPORTED;
    private static final String RAW_QUERY_APPS_GROUPED_BY_CATEGORY;
    private static final String RAW_QUERY_SHELF_STACKS;
    
    /**
     * KIDS_ACTIVE adds the kids clause and then falls through to ACTIVE's clauses. EVERYTHING adds
     * no filter at all and also skips the subscription-parent exclusion.
     */
    private enum RawSubFilterType {
        KIDS_ACTIVE, ACTIVE, ARCHIVED, UNSUPPORTED, EVERYTHING
    }
    
    static {
        // Newspapers and magazines collapse into one row per subscription_ean, headed by the
        // latest-published issue. Sideloaded items of the same type are UNIONed on as single rows.
        RAW_QUERY_NEWSPAPERS 
            = buildRawQueryWithStacks(MediaType.NEWSPAPERS, RawSubFilterType.ACTIVE, "subscription_ean", Product.STACK_TYPE_SUBSCRIPTION);
        RAW_QUERY_MAGAZINES  
            = buildRawQueryWithStacks(MediaType.MAGAZINES,  RawSubFilterType.ACTIVE, "subscription_ean", Product.STACK_TYPE_SUBSCRIPTION);
        // Not stacked itself. Every non-subscription item is a row, and the subscription stacks
        // are appended by buildRawQueryWithStacks' UNION for ALL.
        RAW_QUERY_ALL        
            = buildRawQueryWithStacks(MediaType.ALL,        RawSubFilterType.ACTIVE, null, Product.STACK_TYPE_NONE);
        RAW_QUERY_KIDS       
            = buildRawQueryWithStacks(MediaType.ALL,        RawSubFilterType.KIDS_ACTIVE, null, Product.STACK_TYPE_NONE);
        RAW_QUERY_ARCHIVED   
            = buildRawQueryWithStacks(MediaType.ALL,        RawSubFilterType.ARCHIVED, null, Product.STACK_TYPE_NONE);
        RAW_QUERY_UNSUPPORTED
            = buildRawQueryWithStacks(MediaType.ALL,        RawSubFilterType.UNSUPPORTED, null, Product.STACK_TYPE_NONE);
        // One row per app category, headed by the most recently opened app and carrying the
        // comma-joined titles of the category.
        RAW_QUERY_APPS_GROUPED_BY_CATEGORY 
            = buildRawQueryWithStacks(MediaType.APPS,       RawSubFilterType.ACTIVE, "category", Product.STACK_TYPE_APP_CATEGORY);     
        // One row per shelf in the shelf_stacks view, with no status filter, headed by the item
        // added most recently.
        RAW_QUERY_SHELF_STACKS 
            = buildRawQueryWithStacks(MediaType.MY_SHELVES, RawSubFilterType.EVERYTHING, "_id", Product.STACK_TYPE_SHELF);     
    }
    
    /**
     * For docs and products, rewrites the numeric _id as a full content URI string. Products row
     * 42 becomes URI_INTERNAL_PRODUCTS followed by 42, while library_items and shelf_stacks rows
     * keep their own _id.
     */
    private static String getIdColumnExpression(String tableName) {
        String selectExpression;
        if ((TABLE_DOCS.equals(tableName) || VIEW_DOCS_VIEW.equals(tableName))) {
            selectExpression = "'" + URI_INTERNAL_DOCS + "'||_id AS _id";
        } else if (TABLE_PRODUCTS.equals(tableName)) {
            selectExpression = "'" + URI_INTERNAL_PRODUCTS + "'||_id AS _id";
        } else {
            selectExpression = "_id";
        }
        return selectExpression;
    }

    /**
     * Correlated subquery that finds the thumbnail shown beneath a stack's cover. It looks at
     * other rows p2 in the same group as the outer row p1 that pass the same where clause and
     * differ from p1 in either sort column, ordered newest first. SQLite uses the first row a
     * scalar subquery returns. Example: in a group dated 300, 200 and 100, the head row is 300, so
     * the 200 row's thumb_image is chosen.
     */
    private static String getColumnExpressionStackSubImageUrl(String tableName, String stackSelectColumn, String stackSortMainColumn, String stackSortSecondaryColumn, 
            String whereClause, String stackItemCountExpression) {
        
        String stackSubImageUrlExpression = "(SELECT "+"p2.thumb_image FROM "+tableName+" AS p2 WHERE "+"p1."+stackSelectColumn                  
                  + getGroupComparisonOperator(stackSelectColumn) +"p2."+stackSelectColumn+" AND ("
                  + "p1."+stackSortMainColumn+"!=p2."+stackSortMainColumn+" OR "+"p1."+stackSortSecondaryColumn+"!=p2."+stackSortSecondaryColumn+") AND ("
                  + whereClause+") ORDER BY "+stackSortMainColumn+" "+SORT_DESC+", "
                  + stackSortSecondaryColumn + " " + SORT_DESC+")";
        // Stacks of one item get NULL. For shelf_stacks the count tested is total_library_items;
        // otherwise it is the joined stackItemCount.
        return "CASE WHEN "+stackItemCountExpression+">1 THEN "+stackSubImageUrlExpression+" ELSE NULL END";
    }
    
    /**
     * Columns for plain, unstacked rows: count 1, no sub-image or title list, stack type none, and
     * the literal where clause "1". Used for the sideloaded UNION rows.
     */
    private static String buildRawQueryColumns(String tableName) {
        return buildRawQueryColumns(tableName, null, Product.STACK_TYPE_NONE, null, null, "1");        
    }
    
    /**
     * Every branch of a UNION ALL is built by this method. SQLite matches UNION columns by
     * position and takes the names from the first SELECT, so all branches stay aligned only as
     * long as this one list is shared. A column added here appears in every branch.
     */
    private static String buildRawQueryColumns(String tableName, String stackSelectColumn, int stackType, 
            String stackSortMainColumn, String stackSortSecondaryColumn, String whereClause) {
        
        boolean stack = stackSelectColumn != null;
        // Only app-category stacks read groupTitleList from the join subquery; other rows select a
        // NULL under that name.
        boolean useTitleList = stack && stackHasTitleList(stackType);
        boolean shelfStacksView = VIEW_SHELF_STACKS.equals(tableName);
        String stackSubTitleExpression = shelfStacksView ? "shelf_name" : "NULL"; 
        // Outside the shelves view, stackItemCount names the column produced by the grouped join
        // subquery.
        String stackItemCountExpression = shelfStacksView ? "total_library_items" : COLUMN_NAME_STACK_ITEM_COUNT;
        
        // For unstacked rows stackSelectColumn is null, which StringBuilder appends as the text
        // "null", so SQL reads NULL AS stackSelector. For app-category stacks groupTitleList is a
        // bare name that resolves to the join subquery's column.
        StringBuilder sb = new StringBuilder()
        .append(getIdColumnExpression(tableName))                                      .append(",")
        .append("_data")                                                               .append(",")
        .append("category")                                                            .append(",")
        .append("product_type")                                                        .append(",")
        .append("title")                                                               .append(",")
        .append("authors")                                                             .append(",")
        .append("publisher")                                                           .append(",")
        .append("date_published")                                                      .append(",")
        .append("date_last_accessed")                                                  .append(",")
        .append("cover_image")                                                         .append(",")
        .append("thumb_image")                                                         .append(",")
        .append("short_synopsis")                                                      .append(",")
        .append("ean")                                                                 .append(",")
        .append("lendable")                                                            .append(",")
        .append("lending_state")                                                       .append(",")
        .append("lend_ends")                                                           .append(",")
        .append("lend_offer_expires")                                                  .append(",")
        .append("isNew")                                                               .append(",")
        .append("isSample")                                                            .append(",")
        .append("isSubscription")                                                      .append(",")
        .append("format_code")                                                         .append(",")
        .append("locker_status")                                                       .append(",")
        .append("productEAN")                                                          .append(",")
        .append("launcher_type")                                                       .append(",")
        .append("lend_starts")                                                         .append(",")
        .append("purchase_status")                                                     .append(",")
        .append("isDownloadable")            							               .append(",")
        .append("rating")                     							               .append(",")
        .append("rating_count")               							               .append(",")
        .append("user_rating")                							               .append(",")
        .append("isComingSoon")             							               .append(",")
        .append("productSubTypeCode")                                                  .append(",")
        .append("subscription_ean")                                                    .append(",")
        .append("subscriptionTitle")                                                   .append(",")
        .append("packageName")                                                         .append(",")
        .append("className")                                                           .append(",")
        .append("appVersionCode")                                                      .append(",")
        .append("version")                                                             .append(",")
        .append("installedVersionCode")                                                .append(",")
        .append("installedVersionString")                                              .append(",")
        .append("date_current_issue")                                                  .append(",")
        .append("downloadRestrictionCause")                                            .append(",")
        .append("lenderPartyType")                                                     .append(",")
        
        //Special columns
        .append(stack ? stackItemCountExpression : "1").append(" AS ").append(COLUMN_NAME_STACK_ITEM_COUNT)   .append(",")
        .append(stack ? getColumnExpressionStackSubImageUrl(tableName, stackSelectColumn, stackSortMainColumn, 
                stackSortSecondaryColumn, whereClause, stackItemCountExpression) : "NULL").append(" AS ").append(COLUMN_NAME_STACK_SUBIMAGE_URL)                    .append(",")
        .append(useTitleList ? COLUMN_NAME_GROUP_TITLE_LIST : "NULL AS "+COLUMN_NAME_GROUP_TITLE_LIST)                                                                   .append(",")
        .append(String.valueOf(stackType))                                                                                      .append(" AS ").append(COLUMN_NAME_STACK_TYPE)      .append(",")
        .append(stackSelectColumn)                                                                                              .append(" AS ").append(COLUMN_NAME_STACK_SELECTOR)  .append(",")
        .append(stackSubTitleExpression)                                                                                        .append(" AS ").append("shelf_name").append(",")
        .append(COLUMN_EXPRESSION_NO_AUTHOR)                                                                                        .append(" AS ").append(COLUMN_NAME_NO_AUTHOR).append(",")
        .append("mainAuthorLastName")                                                  .append(",")                
        .append("mainAuthorMiddleName")                                                .append(",")
        .append("mainAuthorFirstName")                                         
        ;
        
        return sb.toString();
    }

    /**
     * Joins the clauses with AND in list order; ["a", "b", "c"] gives "a AND b AND c". An empty
     * list yields "1", a WHERE that is always true. Clauses containing OR must bring their own
     * parentheses.
     */
    private static String arrayToAndedClause(ArrayList<String> selectionClauses) {
        int count = selectionClauses.size();
        String whereClause;
        if (count == 0) {
            whereClause = "1";
        } else {
            StringBuilder sb = new StringBuilder();
            for (int i=0; i<count; i++) {
                sb.append(selectionClauses.get(i));
                if (i<count-1) {
                    sb.append(" AND ");
                }
            }        
            whereClause = sb.toString();
        }
        return whereClause;
    }

    /**
     * Only apps grouped by category carry a group_concat of titles.
     */
    private static boolean stackHasTitleList(int stackType) {
        return stackType==Product.STACK_TYPE_APP_CATEGORY;
    }
    
    /**
     * category is compared with IS, so NULL categories equal each other and form one "no category"
     * stack. With =, a row whose selector is NULL matches no group and drops out of the stacked
     * result.
     */
    private static String getGroupComparisonOperator(String stackSelectColumn) {
        return "category".equals(stackSelectColumn)? " IS " : "=";
    }

    /**
     * Builds the full SQL for one library view. Filter clauses come from the sub-filter, then the
     * media-type and subscription-parent clauses are added, and the table and stack sort columns
     * are chosen. Stacked views self-join the table to a grouped subquery and keep one head row
     * per group; unstacked views use a plain WHERE. Sideloaded rows are UNIONed for product
     * tables, and for ALL the method recurses once with SUBSCRIPTIONS to append the subscription
     * stacks.
     */
    private static String buildRawQueryWithStacks(MediaType mediaType, RawSubFilterType subFilterType, String stackSelectColumn, int stackType) {
        
        ArrayList<String> selectionClauses = new ArrayList<String>();
        // The sideloaded UNION is added only when this is still true and the main table is
        // products. KIDS_ACTIVE, ARCHIVED, UNSUPPORTED and APPS clear it.
        boolean needsSideloaded = true;
        
        switch (subFilterType) {
        // No break here: the kids clause is followed by the active and supported clauses of the
        // next case.
        case KIDS_ACTIVE:
            needsSideloaded = false;
            selectionClauses.add(SELECTION_CRITERIA_KIDS);            
        case ACTIVE:
            selectionClauses.add(SELECTION_CRITERIA_ACTIVE_OR_SIDELOADED);            
            selectionClauses.add(SELECTION_CRITERIA_CONTENT_SUPPORTED);
            break;
        case ARCHIVED:
            needsSideloaded = false;
            selectionClauses.add(SELECTION_CRITERIA_ARCHIVED);            
            selectionClauses.add(SELECTION_CRITERIA_CONTENT_SUPPORTED);
            break;
        case UNSUPPORTED:
            needsSideloaded = false;
            selectionClauses.add(SELECTION_CRITERIA_CONTENT_NOT_SUPPORTED);
            break;
        // Used for shelves, where rows are not filtered by locker status or support.
        case EVERYTHING:
            break;
        default:
            throw new IllegalArgumentException();
        }
            
        String mediaTypeSelection;
        
        switch (mediaType) {
        case APPS:
            needsSideloaded = false;
            mediaTypeSelection = SELECTION_CRITERIA_SUPPORTED_APPS;
            break;
        case ALL: // All except subscription items
            mediaTypeSelection = SELECTION_CRITERIA_NOT_SUBSCRIPTION_ITEMS;
            break;
        case SUBSCRIPTIONS:
            mediaTypeSelection = SELECTION_CRITERIA_SUBSCRIPTION_ITEMS;
            break;
        case MAGAZINES:
            mediaTypeSelection = SELECTION_CRITERIA_MAGAZINES;
            break;
        case NEWSPAPERS:    
            mediaTypeSelection = SELECTION_CRITERIA_NEWSPAPERS;
            break;
        case MY_SHELVES:
            // Shelf stacks have no media-type clause, so with EVERYTHING the WHERE is "1".
            mediaTypeSelection = null;
            break;
        default:
            throw new IllegalArgumentException();
        }
        
        if (mediaTypeSelection != null) {
            selectionClauses.add(mediaTypeSelection);
        }
        
        // Every sub-filter except EVERYTHING hides subscription parent rows; only their issues
        // appear, grouped into stacks.
        if (subFilterType!=RawSubFilterType.EVERYTHING) {
            // Don't want to show the parent record for subscription items
            selectionClauses.add(SELECTION_CRITERIA_NOT_SUBSCRIPTION_PARENT);            
        }
        
        String mainTableName;
        String stackSortMainColumn;
        String stackSortSecondaryColumn;
        // Picks the table read and the two columns whose concatenation orders items within a
        // stack; the highest concatenation marks the stack's head row.
        switch (mediaType) {
        case ALL:        
            mainTableName = VIEW_LIBRARY_ITEMS;   
            stackSortMainColumn = null;           
            stackSortSecondaryColumn = "_id";
            break;
        case APPS:  
            mainTableName = VIEW_LIBRARY_ITEMS;
            // The most recently opened app heads each category stack, with _id breaking ties.
            stackSortMainColumn = "date_last_accessed";   
            stackSortSecondaryColumn = "_id";
            break;
        case SUBSCRIPTIONS:
        case MAGAZINES:
        case NEWSPAPERS:
            // Subscription types read the products table, with the latest date_published heading
            // each stack.
            mainTableName = TABLE_PRODUCTS;
            stackSortMainColumn = "date_published";
            stackSortSecondaryColumn = "_id";    
            break;
        case MY_SHELVES:
            mainTableName = VIEW_SHELF_STACKS;
            // shelf_stacks identifies an item by library_item_id, so that column breaks ties
            // between items added at the same time.
            stackSortMainColumn = "shelf_item_date_added";
            stackSortSecondaryColumn = "library_item_id";    
            break;
        default:
            throw new IllegalArgumentException();
        }
        
        boolean stack = stackSelectColumn != null;
        
        StringBuilder rawQueryBuilder = new StringBuilder()
        
        .append("SELECT ")
            .append(buildRawQueryColumns(mainTableName, stackSelectColumn, stackType, stackSortMainColumn, 
                    stackSortSecondaryColumn, arrayToAndedClause(selectionClauses))).append(" FROM ").append(mainTableName);  
        
        // The alias p1 is required because the sub-image subquery refers to the outer row as p1.
        if (stack) {
            rawQueryBuilder.append(" AS ").append("p1");
        }
            
        if (stack) {
            // String concatenation of the two sort columns, such as date_published 1700 and _id 5
            // giving "17005". max picks the largest such text per group. The outer row is kept
            // only when its own concatenation IS that value, which normally leaves one head row
            // per group.
            String groupMaxSortColumn = stackSortMainColumn+"||"+stackSortSecondaryColumn;
            
            rawQueryBuilder
            .append(" JOIN ")                  
                .append("(SELECT ")               
                    .append(stackSelectColumn)            .append(" AS ").append(JOIN_GROUP_ALIAS)                        .append(",")                            
                    .append("max(").append(groupMaxSortColumn).append(") AS ").append(JOIN_STACK_SORT_ALIAS)      .append(",")                            
                    .append(COLUMN_EXPRESSION_STACK_ITEM_COUNT) .append(" AS ").append(COLUMN_NAME_STACK_ITEM_COUNT);
                  
            // Only app-category stacks add the title list, matching the bare groupTitleList name
            // that buildRawQueryColumns selects.
            if (stackHasTitleList(stackType)) {
                rawQueryBuilder
                .append(",")                      
                .append(COLUMN_EXPRESSION_GROUP_TITLE_LIST).append(" AS ").append(COLUMN_NAME_GROUP_TITLE_LIST);
            }
            
            // The subquery repeats the same WHERE, so counts, maxima and title lists cover only
            // the rows the outer query shows. Unqualified names in the ON clause refer to the
            // outer p1 row, because every subquery column is aliased.
            rawQueryBuilder
                    .append(" FROM ").append(mainTableName)
                    .append(" WHERE ").append(arrayToAndedClause(selectionClauses))
                    .append(" GROUP BY ").append(stackSelectColumn)
                .append(")")
            .append(" ON ")
                .append(JOIN_GROUP_ALIAS).append(getGroupComparisonOperator(stackSelectColumn)).append(stackSelectColumn)
                .append(" AND ")
                .append(JOIN_STACK_SORT_ALIAS).append(" IS ").append(groupMaxSortColumn);            
        } else {
            // Unstacked views are a filtered scan of the main table.
            rawQueryBuilder
                .append(" WHERE ").append(arrayToAndedClause(selectionClauses));            
        }
        
        // Include sideloaded items of the same media type
        if ((needsSideloaded && TABLE_PRODUCTS.equals(mainTableName))) {
            // Sideloaded items come from library_items as single unstacked rows with the same
            // media selection. Their columns come from the same builder, so the UNION stays
            // aligned.
            rawQueryBuilder
            .append(" UNION ALL ")
            .append("SELECT ")
                .append(buildRawQueryColumns(VIEW_LIBRARY_ITEMS))
            .append(" FROM ").append(VIEW_LIBRARY_ITEMS)
            .append(" WHERE ")
            .append(SELECTION_CRITERIA_SIDELOADED)
            .append(" AND ")
            .append(mediaTypeSelection);
        } 
        
        // We include all subscription stack header rows for the universal view
        if (mediaType==MediaType.ALL) {
            // Appends the subscription stacks under the same sub-filter, so RAW_QUERY_KIDS carries
            // kid-filtered subscription stacks and RAW_QUERY_ARCHIVED carries archived ones.
            rawQueryBuilder
            .append(" UNION ALL ")
                .append(buildRawQueryWithStacks(MediaType.SUBSCRIPTIONS, subFilterType, "subscription_ean", Product.STACK_TYPE_SUBSCRIPTION));    
        }
        
        return rawQueryBuilder.toString();
    }
    
    // HELPERS
    
    private static String getSortOrderString(String[] sortOrder) {
        // A null sort array yields a null sort order, which leaves ordering to the provider.
        if (sortOrder == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(sortOrder.length * 8);
        // Reads pairs: {"isNew","DESC","date_last_accessed","DESC"} becomes "isNew DESC,
        // date_last_accessed DESC". A null direction leaves the expression bare.
        for (int i = 0; i < sortOrder.length; i += 2) {
            if (i >= 2) {
                sb.append(", ");
            }
            sb.append(sortOrder[i]);
            if (sortOrder[i + 1] != null) {
                sb.append(' ').append(sortOrder[i + 1]);
            }
        }
        return sb.toString();
    }
    
    /**
     * True if the user's library contains products whose content is not supported.
     * 
     * @param ctx context
     * @return true if the user has items that do not execute on this device
     */
    public boolean hasUnsupportedItems(Context ctx) {
        // Counts rows of the products table directly through the raw-query URI, so sideloaded
        // items, which have no product row, are not counted.
        String rawQuery = "SELECT count(_id) FROM "+TABLE_PRODUCTS  
                +" WHERE "+SELECTION_CRITERIA_CONTENT_NOT_SUPPORTED; 
        int count = rawQueryCount(ctx, rawQuery);

        return count > 0;
    }

    /**
     * Returns the integer in the first column of the first row, or 0 when the result is empty. The
     * cursor is closed in every case, including when the query throws.
     */
    private int rawQueryCount(Context ctx, String rawQuery) {
        Cursor c = null;
        try {
            Uri uri = MediaStore$Docs.LibraryItems.INTERNAL_RAW_QUERY_URI;
            c = rawQuery(ctx, uri, rawQuery);
            if (c.moveToFirst()) {
                return c.getInt(0);
            }
        } finally {
            if (c != null) {
                c.close(); 
            }
        }
        return 0;
    }    
    
    /**
     * Projections are compared by reference, so this works only for cursors created with these
     * exact array instances. shelf_id is the third-to-last entry of PROJECTION_SHELVES.
     */
    public String getShelfId(LibraryItemCursor cursor) {
        String shelfId = null;
        String[] projection = cursor.getProjection();
        if (projection == PROJECTION_SHELVES) {
            shelfId = cursor.getString(PROJECTION_SHELVES.length-3);
        } else if (projection == PROJECTION_SHELF_HEADERS 
                || projection == PROJECTION_DISTINCT_SHELF_HEADERS) {
            // In the header projections, column 0 is the shelf id: _id or DISTINCT shelf_id.
            shelfId = cursor.getString(0);
        }
        return shelfId;
    }
    
    /**
     * Header projections hold the name at position 1; the shelves projection is looked up by
     * column name. Any other projection gives null.
     */
    public String getShelfName(LibraryItemCursor cursor) {
        String shelfName = null;
        String[] projection = cursor.getProjection();
        if (projection == PROJECTION_SHELF_HEADERS 
                || projection == PROJECTION_DISTINCT_SHELF_HEADERS) {
            shelfName = cursor.getString(1);
        } else if (projection == PROJECTION_SHELVES) {
            shelfName = cursor.getString(cursor.getColumnIndex("shelf_name"));
        }
        return shelfName;
    }

    /**
     * total_library_items is position 2 of both header projections; cursors with any other
     * projection report 0.
     */
    public int getShelfItemCount(LibraryItemCursor cursor) {
        String[] projection = cursor.getProjection();
        if (projection != PROJECTION_SHELF_HEADERS && projection != PROJECTION_DISTINCT_SHELF_HEADERS) {
            return 0;
        }
        return cursor.getInt(2);
    }

    /**
     * The same name is used as the raw-query alias and as the projection column, so callers can
     * look it up on either kind of cursor.
     */
    public String getShelfNameColumnName() {
        return "shelf_name";
    }
    
    /**
     * MOST_RECENT orders periodicals by publication date and everything else new-first. SHELF_NAME
     * maps to the shelf header order, which the shelf_stacks raw query can sort by because
     * shelf_name is one of its columns. Any sort type not listed throws IllegalArgumentException.
     */
    private static String[] getSortOrder(MediaType mediaType, SortType sortType) {
        
        String[] sortOrder;
        switch (sortType) {
        case MOST_RECENT:
            switch (mediaType) {
            case MAGAZINES:
            case NEWSPAPERS:
            case SUBSCRIPTIONS:
                sortOrder = SORT_ORDER_ITEMS_BY_PUBLISHED_LAST_ACCESSED;
                break;
            default:
                sortOrder = SORT_ORDER_ITEMS_BY_NEW_LAST_ACCESSED;
                break;
            }
            break;
        case TITLE:
            sortOrder = SORT_ORDER_ITEMS_BY_TITLE;        
            break;            
        case AUTHOR:
            sortOrder = SORT_ORDER_ITEMS_BY_AUTHOR;        
            break;            
        case CATEGORY:
            sortOrder = SORT_ORDER_ITEMS_BY_CATEGORY;        
            break;            
        case SHELF_NAME:
            sortOrder = SORT_ORDER_SHELF_HEADERS_BY_SHELF_NAME;        
            break;
        default:
            throw new IllegalArgumentException("Unsupported books sort type: " + sortType);
        }

        return sortOrder;
    }
    
    /**
     * For subscription-like types the item order inside a group is the opposite of the grouping.
     * Magazines grouped by TITLE, that is by subscription, list issues most recent first, and
     * magazines grouped by date list them by title. SEARCH keeps the caller's sort, and every
     * other type orders group items by title.
     */
    private static String[] getSortOrderForGroupItems(MediaType mediaType, SortType sortType) {
        
        // For subs, show subitems within a group sorted by most recent/title 
        switch (mediaType) {        
        case SUBSCRIPTIONS:
        case MAGAZINES:
        case NEWSPAPERS:
        case STACK_ITEM_SET:
            sortType = sortType==SortType.TITLE ? SortType.MOST_RECENT : SortType.TITLE;
            break;            

        case SEARCH:
            break;
        default:
            sortType = SortType.TITLE;
            break;
        }
        
        return getSortOrder(mediaType, sortType);
    }
    /**
     * Returns shared static Pairs and arrays; callers must copy an args array before adding to it.
     * Media types not listed, such as ALL, throw IllegalArgumentException.
     */
    private static Pair<String, String[]> getSelectionAndArgs(MediaType mediaType) {
        Pair<String, String[]> selectionAndArgs;
        
        switch (mediaType) {
        case BOOKS:
            selectionAndArgs = SELECTION_AND_ARGS_BOOKS;
            break;
        case MAGAZINES:
            selectionAndArgs = SELECTION_AND_ARGS_MAGAZINES;
            break;
        case NEWSPAPERS:
            selectionAndArgs = SELECTION_AND_ARGS_NEWSPAPERS;
            break;
        case APPS:
            selectionAndArgs = SELECTION_AND_ARGS_APPS;
            break;
        case SEARCH:            
            selectionAndArgs = SELECTION_AND_ARGS_SEARCH_RESULTS;
            break;
        case KIDS:            
            selectionAndArgs = SELECTION_AND_ARGS_KIDS;
            break;
        case ARCHIVED:            
            selectionAndArgs = SELECTION_AND_ARGS_ARCHIVED;
            break;
        default:
            throw new IllegalArgumentException("Unsupported media type: " + mediaType);
        }
        return selectionAndArgs;
    }
    
    private static Uri getContentUri() {
        return MediaStore$Docs.LibraryItems.INTERNAL_CONTENT_URI;
    }

    private static Uri getSearchUri(String query) {
        // The query text becomes a path segment appended to the search URI; the provider applies
        // the match.
        return Uri.withAppendedPath(MediaStore$Docs.LibraryItems.INTERNAL_SEARCH_URI, query);
    }
    
    /**
     * Builder.appendPath encodes the whole SQL statement as one path segment of the given URI. The
     * provider reads the statement from that segment.
     */
    private static LibraryItemCursor rawQuery(Context ctx, Uri contentsUri, String sql) {
        Uri uri = contentsUri.buildUpon().appendPath(sql).build();
        if (TRACE) Log.v(TAG, "Raw query: "+sql);
        return queryContent(ctx, uri, null, null, null, null); // Raw query ignores projection, selection etc.
    }
    
    /**
     * Returns null when no prebuilt query fits, such as APPS sorted by anything but CATEGORY, or
     * types like BOOKS and SEARCH; query() then falls back to a provider query. The ORDER BY is
     * appended after the last UNION branch, so it sorts the whole combined result.
     */
    private static LibraryItemCursor rawQuery(Context ctx, MediaType mediaType, SortType sortType) {
        
        Uri uri;
        String query;        
        switch (mediaType) {
        case NEWSPAPERS:
            query = RAW_QUERY_NEWSPAPERS;
            break;
        case MAGAZINES:
            query = RAW_QUERY_MAGAZINES;
            break;
        case ALL:
            query = RAW_QUERY_ALL;
            break;
        case KIDS:
            query = RAW_QUERY_KIDS;
            break;
        case UNSUPPORTED:
            query = RAW_QUERY_UNSUPPORTED;
            break;
        case ARCHIVED:
            query = RAW_QUERY_ARCHIVED;
            break;        
        case APPS:
            if (sortType == SortType.CATEGORY) {
                query = RAW_QUERY_APPS_GROUPED_BY_CATEGORY;
            } else {
                return null;
            }
            break;
        case MY_SHELVES:
            query = RAW_QUERY_SHELF_STACKS;
            break;
        default:
            return null;
        }

        uri = MediaStore$Docs.LibraryItems.INTERNAL_RAW_QUERY_URI;
        // += builds a new string, so the static query stays unchanged between calls. getSortOrder
        // throws for sort types it does not accept.
        query += " ORDER BY "+getSortOrderString(getSortOrder(mediaType, sortType));
        
        if (TRACE) Log.v(TAG, "Raw query: "+query);                
        uri = uri.buildUpon().appendPath(query).build();        
        return queryContent(ctx, uri, null, null, null, null); // Raw query ignores projection, selection etc.
    }
    
    /**
     * Funnels every read through the resolver and wraps the result, which may be null, in a
     * LibraryItemCursor. A null result only skips the column-name logging. Raw queries pass a null
     * projection, so their cursors report PROJECTION_DEFAULT to getProjection. Any Throwable is
     * rethrown unchanged.
     */
    private static LibraryItemCursor queryContent(Context ctx, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        try {
            if (TRACE && projection!=null && selection!=null) {
                Log.d(TAG,"Querying with Uri: "+uri
                        +" Projection: "+Arrays.toString(projection)
                        +" Selection: "+selection
                        +" SelectionArgs: "+Arrays.toString(selectionArgs)
                        +" SortOrder: "+sortOrder);
            }
            
            SystemClock.uptimeMillis();

            Cursor result = ctx.getContentResolver().query(uri, projection, selection, selectionArgs, sortOrder);
            int resultCount = result != null ? result.getCount() : -1;
            
            SystemClock.uptimeMillis();

            if (TRACE && resultCount>-1) {
                Log.d(TAG,"ResultSet column names: "+Arrays.toString(result.getColumnNames()));
            }
            
            // getShelfId, getShelfName and getShelfItemCount compare against these arrays by
            // reference, so the substituted array must be the static instance itself.
            if (projection==null) {
                projection = PROJECTION_DEFAULT;
            }           
            
            return new LibraryItemCursor(result, projection);
        } catch (Throwable t) {            
            throw t;
        }
    }
    
    /**
     * Get items for a specified media type. 
     * 
     * @param ctx context
     * @param mediaType  the desired type of library item to retrieve.
     * @param sortType the sort order
     * @return a LibraryItemCursor
     */
    public LibraryItemCursor query(Context ctx, MediaType mediaType, SortType sortType) {
        // The raw query handles stacked views; a null result means there is none for this media
        // type and sort type.
        LibraryItemCursor cursor = rawQuery(ctx, mediaType, sortType);
        
        if (cursor == null) {        
            Uri uri = getContentUri();
            String[] projection = PROJECTION_DEFAULT;
            // getSelectionAndArgs throws for types it does not list, so a media type with neither
            // a raw query nor a selection ends here with IllegalArgumentException.
            Pair<String, String[]> selectionAndArgs = getSelectionAndArgs(mediaType);        
            String sortOrder = getSortOrderString(getSortOrder(mediaType, sortType));
    
            cursor = queryContent(ctx, uri, projection, selectionAndArgs.first, selectionAndArgs.second, sortOrder);
        }
        
        return cursor;    
    }
    
    /**
     * Lists the members of one stack returned earlier. By default these are a subscription's
     * active, supported issues, with ARCHIVED and UNSUPPORTED as status variants. For APPS they
     * are the active, supported apps of one category. The order comes from stackSortType.
     */
    public LibraryItemCursor queryStackItemSet(Context ctx, MediaType mediaType, SortType sortType, String stackSelector, SortType stackSortType) {
        Uri uri = getContentUri();
        String[] projection = PROJECTION_DEFAULT;
        
        boolean categoryParent = false;
        String selection;
        switch (mediaType) {            
        case ARCHIVED:            
            selection = SELECTION_CRITERIA_SUBSCRIPTION_ITEM_SET_ARCHIVED_AND_SUPPORTED;
            break;
        case UNSUPPORTED:            
            selection = SELECTION_CRITERIA_SUBSCRIPTION_ITEM_SET_NOT_SUPPORTED;
            break;
        case APPS:
            categoryParent = true;            
            ArrayList<String> selectionClauses = new ArrayList<String>();

            selectionClauses.add(SELECTION_CRITERIA_ACTIVE_OR_SIDELOADED);
            selectionClauses.add(SELECTION_CRITERIA_CONTENT_SUPPORTED);
            selectionClauses.add(SELECTION_CRITERIA_APPS);
            String categoryCriterion = "category";
            
            // A null selector stands for the stack of apps with no category, matching the IS
            // grouping the category raw query uses.
            if (stackSelector == null) {
                categoryCriterion += " IS NULL";
            } else {
                categoryCriterion += " = ?";
            }

            selectionClauses.add(categoryCriterion);
            
            selection = arrayToAndedClause(selectionClauses);            
            break;            
        default:
            selection = SELECTION_CRITERIA_SUBSCRIPTION_ITEM_SET_ACTIVE_AND_SUPPORTED;
            break;
        }
                
        // Only the app branch accepts a null selector; every other selection has a placeholder
        // that needs it.
        if (!categoryParent && stackSelector==null) {
            throw new NullPointerException("Stack selector is null");
        }
        
        // One argument for the single ? in each selection; the category IS NULL case has no
        // placeholder and gets null.
        String[] selectionArgs = stackSelector == null ? null : new String[] { stackSelector };      
        String sortOrder = getSortOrderString(getSortOrder(mediaType, stackSortType));

        return queryContent(ctx, uri, projection, selection, selectionArgs, sortOrder);
    }
        
    /**
     * Returns one open cursor per non-empty group, in the order the groups were queried; closing
     * them is left to the caller. Groups are title initials when sorting by TITLE for types
     * grouped that way. Otherwise they follow the distinct values of getGroupByColumn, with new
     * books first for BOOKS by MOST_RECENT and items whose group value is NULL last.
     */
    public List<LibraryItemCursor> queryGroups(Context ctx, MediaType mediaType, SortType sortType) {
        Uri uri = getContentUri();    
        String[] projection = PROJECTION_GROUPS;
        Pair<String, String[]> selectionAndArgs = getSelectionAndArgs(mediaType);
        String sortOrder = getSortOrderString(getSortOrder(mediaType, sortType));
        ArrayList<LibraryItemCursor> groups = new ArrayList<LibraryItemCursor>();
        
        // Each group consists of all items with the same column value. For null values
        // we form another group. Query first for the distinct group column values and
        // then for the items of each value. We add all the non-empty groups to the result.
        String groupByColumn = getGroupByColumn(mediaType, sortType);

        String groupColNotNullSelection;
        String groupColSelection;
        String groupColIsNullSelection;
        String groupSortOrder;
        String[] selectionArgs;
        
        // The three selections share the media-type base. The group value is bound as the last
        // argument, because "= ?" is appended after the base clause's own placeholders.
        groupColNotNullSelection = selectionAndArgs.first + " AND " + groupByColumn + " IS NOT NULL";
        groupColSelection =        selectionAndArgs.first + " AND " + groupByColumn + " = ?";
        groupColIsNullSelection =  selectionAndArgs.first + " AND " + groupByColumn + " IS NULL";
        // Items within a group use getSortOrderForGroupItems, while the groups themselves come out
        // in the order of the DISTINCT query below.
        groupSortOrder = getSortOrderString(getSortOrderForGroupItems(mediaType, sortType));
        selectionArgs = selectionAndArgs.second;
        
        if (sortType == SortType.TITLE && mediaType.isGroupedByTitleInitials())
        {
            // When sorting by title, we need to produce groups for A, B, C, D ... letters,
            // and group together objects with titles starting with numbers
            String selection = selectionAndArgs.first + " AND " + SELECTION_CRITERIA_TITLE_INITIALS;
            
            int groupCount = GLOB_PATTERNS_INITIALS.length;
            // Example for BOOKS: three base args plus one slot, so the array holds 4. The first
            // three are copied once; slot 3 takes each of the nine patterns in turn, giving nine
            // queries.
            int selectionArgsCount = (selectionArgs != null ? selectionArgs.length : 0) + 1;
            String[] selectionArgsWithGlob = new String[selectionArgsCount];
            if (selectionArgsCount > 1) {
                System.arraycopy(selectionArgs, 0, selectionArgsWithGlob, 0, selectionArgsCount - 1);
            }
                        
            // Query for items matching each glob pattern
            for (int i = 0; i < groupCount; i++) {
                selectionArgsWithGlob[selectionArgsCount - 1] = GLOB_PATTERNS_INITIALS[i];
                addGroupIfNotEmpty(groups, queryContent(ctx, uri, projection, selection, selectionArgsWithGlob, groupSortOrder));
            }            
        } else {
            // For Most Recent sort: make list of all new books first, followed by books grouped by last accessed date
            if (mediaType == MediaType.BOOKS && sortType == SortType.MOST_RECENT) {
                // New books form one leading group; the isNew != 1 clauses below keep them out of
                // the date groups.
                String newItemsSelection = selectionAndArgs.first + " AND isNew = 1";                
                addGroupIfNotEmpty(groups, queryContent(ctx, uri, projection, newItemsSelection, selectionAndArgs.second, groupSortOrder));

                // Add 'AND isNew != 1' to all criteria to exclude new items
                groupColNotNullSelection += " AND isNew != 1";
                groupColSelection += " AND isNew != 1";
                groupColIsNullSelection += " AND isNew != 1";
            }
            
            // Get group names
            Cursor groupsCursor = queryContent(ctx, uri, new String[] { "DISTINCT "+groupByColumn }, groupColNotNullSelection, selectionAndArgs.second, sortOrder);
            if (groupsCursor != null) {
                while(groupsCursor.moveToNext()) {
                    // Query for each group
                    String group = groupsCursor.getString(0); 
                    // Each group value is appended to a fresh copy of the base args, so the shared
                    // static array is never changed.
                    addGroupIfNotEmpty(groups, queryContent(ctx, uri, projection, groupColSelection, extendSelectionArgs(selectionArgs, group), groupSortOrder));
                }
                groupsCursor.close();
            }
            
            // Items without group value
            addGroupIfNotEmpty(groups, queryContent(ctx, uri, projection, groupColIsNullSelection, selectionArgs, groupSortOrder));
        }
        return groups;        
    }

    /**
     * Example: MOST_RECENT on MAGAZINES gives date(date_published, 'unixepoch'), which turns epoch
     * seconds into a 'YYYY-MM-DD' day in UTC, so each publication day becomes a group. SHELF_NAME
     * and other unlisted sort types throw.
     */
    private static String getGroupByColumn(MediaType mediaType, SortType sortType) {
        String groupByColumn;
        switch (sortType) {
        case TITLE:
            groupByColumn = (mediaType == MediaType.MAGAZINES || mediaType == MediaType.NEWSPAPERS) ? 
                    // Group by subscription for magazines/newspapers
                    "subscription_ean" : 
                        // Group by item title for other media types
                        "title";
            break;
        case AUTHOR:
            groupByColumn = "authors";
            break;
        case CATEGORY:
            groupByColumn = "category";
            break;
        case MOST_RECENT:
            groupByColumn = "date("+((mediaType == MediaType.MAGAZINES || mediaType == MediaType.NEWSPAPERS) ? 
                    // Group by publishing date for magazines/newspapers
                    "date_published" : 
                        // Group by last accessed date for other media types
                        "date_last_accessed")+", 'unixepoch')";
            break;
            default:
                throw new IllegalArgumentException("Unsupported sort type: " + sortType);
        }
        return groupByColumn;
    }

    /**
     * Empty cursors are closed here, so the list holds only cursors with rows; a null cursor is
     * ignored.
     */
    private static void addGroupIfNotEmpty(List<LibraryItemCursor> groups, LibraryItemCursor groupCursor) {
        if (groupCursor != null) {
            if (groupCursor.getCount() > 0) {
                groups.add(groupCursor);        
            } else {
                groupCursor.close();
            }
        }    
    }
    
    /**
     * Returns a new array and never writes to the input. A null input with "g" gives {"g"}; {"a",
     * "b"} with "g" gives {"a", "b", "g"}.
     */
    private static String[] extendSelectionArgs(String[] selectionArgs, String extraArg) {
        int argsCount = selectionArgs != null ? selectionArgs.length : 0;
        String[] extendedSelectionArgs = new String[argsCount + 1];
        for (int i = 0; i < argsCount; i++) {
            extendedSelectionArgs[i] = selectionArgs[i];
        }
        extendedSelectionArgs[argsCount] = extraArg;
        return extendedSelectionArgs;
    }
    
    /**
     * Search library items for a specified library media type.
     * 
     * @param ctx context
     * @param mediaType the media type
     * @param sortType the sort order
     * @param query search query
     * @return a LibraryItemCursor
     */
    public LibraryItemCursor search(Context ctx, MediaType mediaType, SortType sortType, String query) {
        // A null or empty query uses the plain content URI, so only the media-type selection
        // applies and every matching item is returned.
        Uri uri = (query != null && query.length() > 0) ? getSearchUri(query) : getContentUri();
        String[] projection = PROJECTION_DEFAULT;
        Pair<String, String[]> selectionAndArgs = getSelectionAndArgs(mediaType);
        String sortOrder = getSortOrderString(getSortOrder(mediaType, sortType));
        return queryContent(ctx, uri, projection, selectionAndArgs.first, selectionAndArgs.second, sortOrder);
    }
    
    /**
     * Each lending group pairs a literal selection, built from Product's lending constants and
     * taking no arguments, with its own order. Unlisted types throw.
     */
    public LibraryItemCursor queryLendMe(Context ctx, LendGroup type) {
        String[] projection = PROJECTION_DEFAULT;
        String selection;
        String[] sortOrder;
        
        switch (type) {
        case LENDABLE:
            selection = SELECTION_CRITERIA_LENDABLE;
            sortOrder = SORT_ORDER_LENDABLE;
            break;
        case LENT:
            selection = SELECTION_CRITERIA_LENT;
            sortOrder = SORT_ORDER_LENT;
            break;
        case BORROWABLE:
            selection = SELECTION_CRITERIA_BORROWABLE;
            sortOrder = SORT_ORDER_BORROWABLE;
            break;
        case BORROWED:
            selection = SELECTION_CRITERIA_BORROWED;
            sortOrder = SORT_ORDER_BORROWED;
            break;
        default:
            throw new IllegalArgumentException("Unsupported LendMe type: " + type);
        }
        
        Uri uri = getContentUri();
        return queryContent(ctx, uri, projection, selection, null, getSortOrderString(sortOrder));
    }
    
    /**
     * Returns a cursor that is empty when no item has this id.
     */
    public LibraryItemCursor queryLibraryItem(Context ctx, String id) {
        Uri uri = getContentUri();
        String selection = "_id = ?";
        String[] projection = PROJECTION_DEFAULT;
        String[] selectionArgs = { id };
        return queryContent(ctx, uri, projection, selection, selectionArgs, null);
    }
    
    /**
     * Looks an item up by its stored file path in _data; a cursor with no rows means no match.
     */
    public LibraryItemCursor queryLibraryItemByFilePath(Context ctx, String filePath) {
        Uri uri = getContentUri();
        String selection = "_data = ?";
        String[] projection = PROJECTION_DEFAULT;
        String[] selectionArgs = { filePath };
        return queryContent(ctx, uri, projection, selection, selectionArgs, null);
    }
    
    //
    // Shelving methods
    //
    
    private static Uri getShelfContentUri() {
        // The shelves table: one row per shelf, with _id and shelf_name.
        return MediaStore$Docs.Shelf.INTERNAL_CONTENT_URI;
    }

    private static Uri getShelfItemContentUri() {
        // Membership links between shelves and library items; inserts and deletes of shelf items
        // go here.
        return MediaStore$Docs.ShelfItem.INTERNAL_CONTENT_URI;
    }
    
    private static Uri getShelfItemDetailsContentUri() {
        // The display URI joins shelf rows with item details; it serves both shelf item lists and
        // the shelves holding a given item.
        return MediaStore$Docs.ShelfDisplay.INTERNAL_CONTENT_URI;
    }
    
    /**
     * Shelf headers accept only MOST_RECENT and SHELF_NAME; every other sort type throws.
     */
    private static String[] getSortOrderForShelfHeaders(SortType sortType) {
        
        String[] sortOrder;
        switch (sortType) {
        case MOST_RECENT:
            sortOrder = SORT_ORDER_SHELF_HEADERS_BY_MOST_RECENT;
            break;
        case SHELF_NAME:
            sortOrder = SORT_ORDER_SHELF_HEADERS_BY_SHELF_NAME;
            break;          
        default:
            throw new IllegalArgumentException("Unsupported shelves sort type: " + sortType);
        }

        return sortOrder;
    }
   
    /**
     * TITLE and AUTHOR reuse the library item orders, which works because the display rows carry
     * the same title and author columns.
     */
    private static String[] getSortOrderForShelfItems(SortType sortType) {
        
        String[] sortOrder;
        switch (sortType) {
        case MOST_RECENT:
            sortOrder = SORT_ORDER_SHELF_ITEMS_BY_MOST_RECENT;
            break;
        case SHELF_NAME:
            sortOrder = SORT_ORDER_SHELF_ITEMS_BY_MOST_RECENT; // Default to most recent
            break;          
        case TITLE:
            sortOrder = SORT_ORDER_ITEMS_BY_TITLE;
            break;
        case AUTHOR:
            sortOrder = SORT_ORDER_ITEMS_BY_AUTHOR;
            break;            
        default:
            throw new IllegalArgumentException("Unsupported shelves sort type: " + sortType);
        }

        return sortOrder;
    }
    
    /**
     * Returns the new shelf's row id, taken from the last segment of the returned URI, as a
     * string; returns null when the insert yields no URI.
     */
    public String insertShelf(Context ctx, String name) {
        Uri uri = getShelfContentUri();
        ContentValues values = new ContentValues();
        values.put("shelf_name", name);
        Uri result = ctx.getContentResolver().insert(uri, values);                
        return result != null ? String.valueOf(ContentUris.parseId(result)) : null;
    }
    
    /**
     * True when at least one shelf row matched the id and was deleted.
     */
    public boolean deleteShelf(Context ctx, String shelfId) {
        Uri uri = getShelfContentUri();
        String selection = "_id = ?";
        String[] selectionArgs = { shelfId };
        int deletedRows = ctx.getContentResolver().delete(uri, selection, selectionArgs);
        return deletedRows > 0;
    }

    /**
     * True when at least one shelf row matched the id and was renamed.
     */
    public boolean renameShelf(Context ctx, String shelfId, String name) {
        Uri uri = getShelfContentUri();
        String selection = "_id = ?";
        String[] selectionArgs = { shelfId };
        ContentValues values = new ContentValues();
        values.put("shelf_name", name);
        int updatedRows = ctx.getContentResolver().update(uri, values, selection, selectionArgs);
        return updatedRows > 0;
    }
    
    /**
     * Returns null when no shelf has this id, and "" when the shelf exists with a NULL name, so
     * callers can tell a missing shelf from an unnamed one.
     */
    public String getShelfName(Context ctx, String shelfId) {
        final Uri uri = getShelfContentUri();
        final String[] projection = PROJECTION_SHELF_HEADERS;
        final String selection = "_id = ?";
        final String[] selectionArgs = { shelfId };
        final LibraryItemCursor c = queryContent(ctx, uri, projection, selection, selectionArgs, null);
        String name = null;
        if (c != null) {
            if (c.moveToFirst()) {
                name = getShelfName(c);
                if (name==null) {
                    name = "";
                }
            }
            c.close();        
        }
        return name;
    }
       
    /**
     * Every shelf with no filter; the sort type must be MOST_RECENT or SHELF_NAME.
     */
    public LibraryItemCursor queryShelfHeaders(Context ctx, SortType sortType) {
        Uri uri = getShelfContentUri();
        String[] projection = PROJECTION_SHELF_HEADERS;
        String sortOrder = getSortOrderString(getSortOrderForShelfHeaders(sortType));
        return queryContent(ctx, uri, projection, null, null, sortOrder);
    }    
    
    /**
     * A null item id lists all shelves. Otherwise only shelves containing that item are listed,
     * one row per shelf through the DISTINCT projection, with the same header ordering.
     */
    public LibraryItemCursor queryShelfHeaders(Context ctx, SortType sortType, String libraryItemId) {
        
        LibraryItemCursor cursor;        
        if (libraryItemId==null) {
            cursor = queryShelfHeaders(ctx, sortType);
        } else {
            final Uri uri = getShelfItemDetailsContentUri();
            final String[] projection = PROJECTION_DISTINCT_SHELF_HEADERS;
            final String selection = "library_item_id = ?";
            final String[] selectionArgs = {libraryItemId};
            final String sortOrder = getSortOrderString(getSortOrderForShelfHeaders(sortType));

            cursor = queryContent(ctx, uri, projection, selection, selectionArgs, sortOrder);
        }
        
        return cursor;
    } 

    /**
     * Lists candidate items for a shelf, title first; the shelf id fills the membership subquery
     * of SELECTION_CRITERIA_SHELVABLE_ITEMS.
     */
    public LibraryItemCursor queryShelvableItems(Context ctx, String shelfId) {
        Uri uri = getContentUri();
        
        String[] projection = PROJECTION_DEFAULT;
        String selection = SELECTION_CRITERIA_SHELVABLE_ITEMS;
        
        String[] selectionArgs = { shelfId };
        String sortOrder = getSortOrderString(SORT_ORDER_ITEMS_BY_TITLE);

        return queryContent(ctx, uri, projection, selection, selectionArgs, sortOrder);
    }
   
    /**
     * Returns only the member item ids of one shelf, in ascending order.
     */
    public LibraryItemCursor queryShelfItemIds(Context ctx, String shelfId) {
        Uri uri = getShelfItemContentUri();
        String[] projection = PROJECTION_SHELF_ITEM_IDS;
        String selection = "shelf_id = ?";
        String[] selectionArgs = { shelfId };
        String sortOrder = "library_item_id ASC";
        return queryContent(ctx, uri, projection, selection, selectionArgs, sortOrder);
    }    
    
    /**
     * Full item details for one shelf's members; getShelfId and getShelfName can read these
     * cursors because they use PROJECTION_SHELVES.
     */
    public LibraryItemCursor queryShelfItems(Context ctx, String shelfId, SortType sortType) {
        Uri uri = getShelfItemDetailsContentUri();
        String[] projection = PROJECTION_SHELVES;
        String selection = "shelf_id = ?";
        String[] selectionArgs = { shelfId };
        String sortOrder = getSortOrderString(getSortOrderForShelfItems(sortType));
        return queryContent(ctx, uri, projection, selection, selectionArgs, sortOrder);
    }  
    
    /**
     * True when the provider returned a URI for the new link.
     */
    public boolean insertShelfItem(Context ctx, String shelfId, String libraryItemId) {
        Uri uri = getShelfItemContentUri();
        ContentValues values = new ContentValues();
        values.put("shelf_id", shelfId);
        values.put("library_item_id", libraryItemId);
        Uri result = ctx.getContentResolver().insert(uri, values);                
        
        return result != null;
    }
    
    /**
     * Removes one shelf and item link; true if any row was deleted.
     */
    public boolean deleteShelfItem(Context ctx, String shelfId, String libraryItemId) {
        Uri uri = getShelfItemContentUri();
        String selection = "shelf_id = ? AND library_item_id = ?";
        String[] selectionArgs = { shelfId, libraryItemId };
        int deletedRows = ctx.getContentResolver().delete(uri, selection, selectionArgs);
        return deletedRows > 0;
    }

    /**
     * Runs the prebuilt shelf stack query with getSortOrder applied for MY_SHELVES.
     */
    public LibraryItemCursor queryShelvesAsStacks(Context ctx, SortType sortType) {
        return rawQuery(ctx, MediaType.MY_SHELVES, sortType);
    }    
    
    /**
     * Returns one cursor per shelf, in header order, each tagged with the shelf's name and id.
     * Empty shelves are kept, unlike the groups in queryGroups. The same sortType drives the
     * header order, so it must be MOST_RECENT or SHELF_NAME or queryShelfHeaders throws. The
     * header cursor is closed before returning.
     */
    public List<LibraryItemCursor> queryShelves(Context ctx, SortType sortType) {
        Uri uri = getShelfItemDetailsContentUri();
        String[] projection = PROJECTION_SHELVES;
        String selection = "shelf_id = ?";
        String sortOrder = getSortOrderString(getSortOrderForShelfItems(sortType));
        ArrayList<LibraryItemCursor> cursors = new ArrayList<LibraryItemCursor>();

        // Get shelf ids and names
        Cursor shelvesCursor = queryShelfHeaders(ctx, sortType);
        if (shelvesCursor != null) {
            while(shelvesCursor.moveToNext()) {
                String shelfId = shelvesCursor.getString(0);
                String shelfName = shelvesCursor.getString(1);
                // Query for each shelf
                String[] selectionArgs = { shelfId };
                LibraryItemCursor c = queryContent(ctx, uri, projection, selection, selectionArgs, sortOrder);
                if (c != null) {
                    c.setGroupTitle(shelfName);
                    c.setGroupId(shelfId);
                    cursors.add(c);
                }
            }
            shelvesCursor.close();
        }
        
        return cursors;
    }
    
    
    
    /**
     * Active, supported apps, or archived apps, ordered by title with case-sensitive collation.
     */
    public LibraryItemCursor queryApps(Context ctx, boolean archived) {
        Uri uri = getContentUri();
        String[] projection = PROJECTION_DEFAULT;
        Pair<String, String[]> selectionAndArgs = archived ? SELECTION_AND_ARGS_ARCHIVED_APPS : SELECTION_AND_ARGS_APPS;
        String selection = selectionAndArgs.first;
        String[] selectionArgs = selectionAndArgs.second;
        String sortOrder = getSortOrderString(SORT_ORDER_APPS_BY_TITLE);
        return queryContent(ctx, uri, projection, selection, selectionArgs, sortOrder);
    }
    
    /**
     * Apps whose installed copy reports a different version code from the one the library row
     * holds, in title order.
     */
    public LibraryItemCursor queryAppUpdates(Context ctx) {
        Uri uri = getContentUri();
        String[] projection = PROJECTION_DEFAULT;
        // Lists active or sideloaded apps whose installed version code is positive and differs from the
        // locker's code. The single argument binds product_type to TYPE_APP.
        String selection = 
                SELECTION_CRITERIA_MEDIA_TYPE
                + " AND "
                + SELECTION_CRITERIA_ACTIVE_OR_SIDELOADED
                + " AND appVersionCode != installedVersionCode"
                + " AND installedVersionCode > 0";
        String[] selectionArgs = {
            String.valueOf(Product.TYPE_APP),
        };
        String sortOrder = getSortOrderString(SORT_ORDER_APPS_BY_TITLE);
        return queryContent(ctx, uri, projection, selection, selectionArgs, sortOrder);
    }
}
