/*
 * Stand-in for the shop app's content provider (content://com.bn.nook.shop/..., constants/ShopItems):
 * the shop's product cache in SQLite. Products are keyed by EAN in _id; mappings tie products to curated
 * lists (relation 0), searches (1) and the browse history (2), and a product's reference_count is the
 * number of mappings that name it. Inserting into search_products or curated_list_products stores the
 * product and its mapping; deleting a search deletes its mappings.
 */
package com.bn.nook.shop;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import com.bn.nook.constants.ShopItems;

import java.util.Arrays;
import java.util.List;

public class ShopProvider extends ContentProvider {
    private static final List<String> MAPPING_COLUMNS = Arrays.asList("parent_id", "child_id", "extra");

    private SQLiteDatabase mDb;

    @Override
    public boolean onCreate() {
        mDb = SQLiteDatabase.create(null);
        mDb.execSQL("CREATE TABLE products (_id TEXT PRIMARY KEY, producttype, title, author, publisher, soldby,"
                + " seriestitle, deliveryfrequency, deliveryfrequencystring, currentissuedate, shortsynopsis,"
                + " long_synopsis, iscoming, isfree, isrecent, isbrowsable, islendable, imgthumburl, imgcoverurl,"
                + " listprice, onlineprice, subauthdisc_type, subauthdisc_value, publishdate, formatcode, ratings,"
                + " avgrating, salesrank, age_range, issueprice, issueean, sampleean, productcode, available,"
                + " browseable_minutes, timestamp, pottermore_url, subscription_ean, subscription_price,"
                + " is_compatible, file_size, extra_footprint, extra_requires_connectivity, extra_screenshot_urls,"
                + " extra_support_email, extra_support_phone, extra_support_url, extra_supported_versions,"
                + " extra_version_code, extra_version_name, extra_version_date)");
        mDb.execSQL("CREATE TABLE mappings (_id INTEGER PRIMARY KEY, parent_id, child_id, extra,"
                + " relation INTEGER, time_updated INTEGER, UNIQUE (relation, parent_id, child_id) ON CONFLICT REPLACE)");
        mDb.execSQL("CREATE TABLE searches (_id INTEGER PRIMARY KEY, hash_id, keyword, query_type, sort_type,"
                + " expiration_date, result_count, save_query, timestamp, auto_search)");
        mDb.execSQL("CREATE TABLE curated_lists (_id INTEGER PRIMARY KEY, name, description, image_url, department,"
                + " position, display_type, result_count, do_not_delete, root_id, expiration_date)");
        mDb.execSQL("CREATE VIEW products_counted AS SELECT *, (SELECT COUNT(*) FROM mappings"
                + " WHERE mappings.child_id = products._id) AS reference_count FROM products");
        mDb.execSQL("CREATE TRIGGER search_deleted AFTER DELETE ON searches BEGIN"
                + " DELETE FROM mappings WHERE relation = 1 AND parent_id = OLD.hash_id; END");
        return true;
    }

    /** The table a URI names; search_products and curated_list_products name mappings. */
    private static String table(Uri uri) {
        switch (uri.getPathSegments().get(0)) {
        case "products":
            return "products";
        case "search":
            return "searches";
        case "curated_lists":
            return "curated_lists";
        case "mappings":
        case "search_products":
        case "curated_list_products":
            return "mappings";
        default:
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The selection, narrowed to the row the URI's id names. */
    private static String where(Uri uri, String selection) {
        return uri.getPathSegments().size() > 1 ? DatabaseUtils.concatenateWhere(selection, "_id = ?") : selection;
    }

    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        List<String> segments = uri.getPathSegments();
        return segments.size() > 1
                ? DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {segments.get(1)}) : selectionArgs;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = table(uri);
        Cursor cursor = mDb.query(table.equals("products") ? "products_counted" : table, projection,
                where(uri, selection), whereArgs(uri, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = table(uri);
        values = new ContentValues(values);
        String path = uri.getPathSegments().get(0);
        if (!path.equals("mappings") && table.equals("mappings")) {
            // a product with its place in a search's results or a curated list
            ContentValues mapping = new ContentValues(values);
            for (String column : values.keySet().toArray(new String[0])) {
                (MAPPING_COLUMNS.contains(column) ? values : mapping).remove(column);
            }
            mapping.put("relation", path.equals("search_products") ? ShopItems.Mappings.RELATION_SEARCH_TO_PRODUCT : ShopItems.Mappings.RELATION_CURATED_LIST_TO_PRODUCT);
            mDb.insertWithOnConflict("products", null, values, SQLiteDatabase.CONFLICT_REPLACE);
            values = mapping;
        }
        if (table.equals("mappings") && !values.containsKey("time_updated")) {
            values.put("time_updated", System.currentTimeMillis());
        }
        long id = mDb.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (id < 0) {
            return null;
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return Uri.withAppendedPath(uri.buildUpon().path(path).build(),
                table.equals("products") ? values.getAsString("_id") : String.valueOf(id));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = mDb.update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = table(uri);
        String where = where(uri, selection);
        if (table.equals("products")) {
            // reference_count is counted in the view
            where = "_id IN (SELECT _id FROM products_counted" + (where == null ? "" : " WHERE " + where) + ")";
        }
        int count = mDb.delete(table, where, whereArgs(uri, selectionArgs));
        getContext().getContentResolver().notifyChange(uri, null);
        return count;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
