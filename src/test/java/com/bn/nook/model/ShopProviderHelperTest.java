/*
 * Drives ShopProviderHelper through the shop content provider to check when stored products are
 * kept. A product stays while a curated list, a search or the browse history references it, and
 * the cleanup methods remove the unreferenced ones. The column helper reads the first row of a
 * single-column query, or null when there is none, so assertions can also use an aggregate such as
 * MAX(extra).
 */
package com.bn.nook.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.bn.gpb.productinfo.v2.ProductInfo.ProductV2;
import com.bn.nook.constants.ShopItems;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ShopProviderHelperTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final ContentResolver mResolver = mContext.getContentResolver();

    private static ProductV2 product(String ean) {
        return ProductV2.newBuilder().setEan(ean).addTitles("Title " + ean).build();
    }

    private String column(android.net.Uri uri, String column, String selection) {
        try (Cursor c = mResolver.query(uri, new String[] {column}, selection, null, null)) {
            // try-with-resources closes the cursor on both the value path and the null path.
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    @Test
    public void productsStayWhileAListOrTheBrowseHistoryNamesThem() {
        ContentValues list = new ContentValues();
        list.put("_id", 7);
        list.put("name", "Picks");
        mResolver.insert(ShopItems.CuratedLists.CONTENT_URI, list);
        // Both products are attached to list 7, which has to exist first; updateListTotal then
        // writes 2 into its result_count.
        ShopProviderHelper.storeProductsIntoList(mResolver, Arrays.asList(product("1001"), product("1002")), 7);
        ShopProviderHelper.updateListTotal(mContext, 7, 2);
        assertEquals("2", column(ShopItems.CuratedLists.CONTENT_URI, "result_count", "_id=7"));
        // Marking one mapping with extra 1 lets the test see displayAllProductsInList set extra
        // back to 0 on every relation=0 mapping.
        ContentValues hidden = new ContentValues();
        hidden.put("extra", 1);
        mResolver.update(ShopItems.Mappings.CONTENT_URI, hidden, "child_id='1002'", null);
        ShopProviderHelper.displayAllProductsInList(mContext, 7);
        assertEquals("0", column(ShopItems.Mappings.CONTENT_URI, "MAX(extra)", "relation=0"));

        ShopProviderHelper.storeProduct(mResolver, product("1003"));
        ShopProviderHelper.addBrowseHistoryItem(mResolver, "1003");
        ShopProviderHelper.addBrowseHistoryItem(mResolver, "1001");
        // With 1003 and 1001 both in the browse history, no stored product is unreferenced.
        assertTrue(ShopProviderHelper.hasBrowseHistory(mContext));
        assertEquals(Collections.emptyList(), ShopProviderHelper.getUnreferencedImages(mResolver));

        ContentValues old = new ContentValues();
        // 31 days in milliseconds is 2,678,400,000, which is above Integer.MAX_VALUE, so the 1000L
        // literal keeps the product in long arithmetic.
        old.put("time_updated", System.currentTimeMillis() - 31 * 24 * 3600 * 1000L);
        mResolver.update(ShopItems.Mappings.CONTENT_URI, old, "relation=2 AND child_id='1003'", null);
        // After the backdated 1003 entry is pruned, 1003 is the only unreferenced product, and
        // deleteUnreferencedProducts removes its row.
        ShopProviderHelper.deleteBrowseHistoryOutdatedItems(mResolver);
        assertEquals(Collections.singletonList("1003"), ShopProviderHelper.getUnreferencedImages(mResolver));
        ShopProviderHelper.deleteUnreferencedProducts(mResolver);
        assertEquals(null, column(ShopItems.Products.CONTENT_URI, "_id", "_id='1003'"));

        ShopProviderHelper.deleteAllBrowseHistoryItems(mContext);
        assertFalse(ShopProviderHelper.hasBrowseHistory(mContext));
        // 1001 survives clearing the browse history because list 7 still references it.
        ShopProviderHelper.deleteUnreferencedProducts(mResolver);
        assertEquals("Title 1001", column(ShopItems.Products.CONTENT_URI, "title", "_id='1001'"));
    }

    @Test
    public void clearingTheSearchHistoryLeavesItsResultsUnreferenced() {
        // With no history at first, one saved search with its result turns the history check on
        // and gives product 2001 a reference_count of 1. Deleting search and browse history turns
        // the check off again and leaves 2001 unreferenced.
        assertFalse(ShopProviderHelper.hasSearchAndBrowseHistory(mContext));
        ContentValues search = new ContentValues();
        search.put("hash_id", "h42");
        search.put("keyword", "tides");
        mResolver.insert(ShopItems.Searches.CONTENT_URI, search);
        ShopProviderHelper.storeProductsIntoSearch(mResolver, Collections.singletonList(product("2001")), "h42");
        assertTrue(ShopProviderHelper.hasSearchAndBrowseHistory(mContext));
        assertEquals("1", column(ShopItems.Products.CONTENT_URI, "reference_count", "_id='2001'"));

        ShopProviderHelper.deleteSearchAndBrowseHistory(mContext);
        assertFalse(ShopProviderHelper.hasSearchAndBrowseHistory(mContext));
        assertEquals(Collections.singletonList("2001"), ShopProviderHelper.getUnreferencedImages(mResolver));
    }
}
