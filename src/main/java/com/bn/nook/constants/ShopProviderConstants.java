/*
 * Holds the URI pieces and SQLite table names for the shop provider. ShopItems implements this
 * interface so it can use them unqualified; interface fields are implicitly public, static and
 * final.
 */
package com.bn.nook.constants;

public interface ShopProviderConstants {
    
    static final String PREFIX = "content://com.bn.nook.shop/";
    
    static final String PATH_CATEGORIES = "categories";
    static final String PATH_LINKS = "links";
    static final String PATH_SEARCHES = "search";
    static final String PATH_PRODUCTS = "products";
    static final String PATH_CATEGORY_PRODUCTS = "category_products";
    static final String PATH_SEARCH_RESULTS = "search_products";
    static final String PATH_CURATED_LISTS = "curated_lists";
    static final String PATH_CURATED_LIST_PRODUCTS = "curated_list_products";
    static final String PATH_USER_LISTS = "user_lists";
    static final String PATH_USER_LIST_PRODUCTS = "user_list_products";
    static final String PATH_MAPPINGS = "mappings";
    static final String PATH_PRODUCT_REVIEWS = "product_reviews";
    static final String PATH_RESETDB = "resetdb";
    
    static final String AUTHORITY = "com.bn.nook.shop";
    
    /**
     * Table names differ from URI paths in places: TABLE_SEARCHES is "searches" against the path
     * "search", and TABLE_PRODUCT_REVIEWS is "reviews" against "product_reviews".
     */
    static final String TABLE_CATEGORIES = "categories";
    static final String TABLE_CURATED_LISTS = "curated_lists";
    static final String TABLE_MAPPINGS = "mappings";
    static final String TABLE_LINKS = "links";
    static final String TABLE_PRODUCTS = "products";
    static final String TABLE_SEARCHES = "searches";
    static final String TABLE_USER_LISTS = "user_lists";
    static final String TABLE_PRODUCT_REVIEWS = "reviews";
}
