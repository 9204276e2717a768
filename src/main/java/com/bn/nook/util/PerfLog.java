/*
 * Declares the named operations whose timing can be marked, as the Action enum, plus static start,
 * split and stop entry points keyed by a tag and an Action. Each of the four entry methods has an
 * empty body, so a call returns at once and records or logs nothing. The class is final and has
 * only a private constructor, so it is used only through its static members.
 */
package com.bn.nook.util;

import android.util.TimingLogger;

import java.util.Stack;

public final class PerfLog {

    private static final String TAG = "PerfLog";

    /**
     * Each thread gets its own Stack, built by initialValue on that thread's first get(), so no
     * Stack instance is shared across threads.
     */
    private static final ThreadLocal<Stack<TimingLogger>> timer = new ThreadLocal<Stack<TimingLogger>>() {
        @Override
        protected Stack<TimingLogger> initialValue() {
            return new Stack<TimingLogger>();
        }
    };

    /**
     * A private constructor stops instances from being made; every member is static.
     */
    private PerfLog() {}

    /**
     * The constants are grouped by screen or feature prefix. Their declaration order sets
     * ordinal(), so inserting a constant in the middle shifts the ordinal of every constant after
     * it.
     */
    public enum Action {
        HOME_READ_BOOK,
        HOME_PERFORMANCE,
        HOME_VIEW_DETAILS,

        LIBRARY_ON_CREATE,
        LIBRARY_ON_RESUME,
        LIBRARY_READ_BOOK,
        LIBRARY_VIEW_DETAILS,
        LIBRARY_SELECT_SORT_TYPE,
        LIBRARY_SELECT_VIEW_TYPE,
        LIBRARY_SELECT_MEDIA_TYPE,
        LIBRARY_REFRESH_VIEW,
        LIBRARY_BIND_PRODUCT_VIEW,
        LIBRARY_QUERY_MEDIA_CONTENT,
        LIBRARY_QUERY_MEDIA_PROVIDER,
        LIBRARY_SEARCH,
        LIBRARY_LAUNCH_LENDME_APP,

        SHOP_PURCHASE_AND_DOWNLOAD_END_TO_END,
        SHOP_FETCH_CURATED_LISTS,
        SHOP_FETCH_CATEGORIES,
        SHOP_FETCH_CURATED_LIST_RESULTS,
        SHOP_FETCH_BROWSE_OR_SEARCH_RESULTS,
        SHOP_FETCH_MERCHANDISING_LINKS,
        SHOP_LOAD_PROMO_WEB_PAGE,
        SHOP_LOAD_MERCHPOD_WEB_PAGE,
        SHOP_ADD_TO_WISHLIST,
        SHOP_DELETE_FROM_WISHLIST,

        DETAILS_SHOW_DETAILS,
        DETAILS_FETCH_SYNOPSIS,
        DETAILS_FETCH_EDITORIAL_REVIEWS,
        DETAILS_FETCH_CUSTOMER_REVIEWS,
        DETAILS_FETCH_MORE_LIKE_THIS,

        READER_OPEN_BOOK,
        READER_GO_TO_PAGE,
        LOAD_NEXT_PDB_PAGE,
        LOAD_PREV_PDB_PAGE,

        DRP_READER_OPEN_BOOK,
        DRP_READER_GO_TO_PAGE,
        DRP_READER_GO_TO_ARTICLE,
        DRP_LOAD_NEXT_PAGE,
        DRP_LOAD_PREV_PAGE,
        DRP_LOAD_NEXT_ARTICLE,
        DRP_LOAD_PREV_ARTICLE,

        SYNC_DO,
        SYNC_PROCESS_RESPONSE,
        SMOKE_USER_DEREGISTRATION,
        SMOKE_USER_REGISTRATION,
        SMOKE_DEVICE_DEREGISTRATION,
        SMOKE_DEVICE_REGISTRATION,
        SMOKE_CREATE_ACCOUNT,
        SMOKE_ADD_CREDIT_CARD,
        SMOKE_BROWSE,
        SMOKE_CuratedDataListDetails,
        SMOKE_CuratedList,
        SMOKE_CustomerReviewRequest,
        SMOKE_EditorialReview,
        SMOKE_SecurityQuestion,
        SMOKE_IsEmailAvailable,
        SMOKE_Merchpod,
        SMOKE_CategoryRequest,
        SMOKE_ProductDetails,
        SMOKE_ProductDetailsList,
        SMOKE_ProductSynopsisRequest,
        SMOKE_PurchaseRequest,
        SMOKE_QuickSearch,
        SMOKE_ProductSearch,
        SMOKE_SYNC,
        SMOKE_GetCuratedList,
        SMOKE_Initial_SYNC,
        SMOKE_PURCHASE,
        SMOKE_Sequential_SYNC,
        SMOKE_CreateList,
        SMOKE_GetUserLists,
        SMOKE_GetListItems,
        SMOKE_UpdateList,
        SMOKE_DeleteList,
        SMOKE_AddListItem,
        SMOKE_UpdateListItem,
        SMOKE_DeleteListItem,

        BROWSER_PAGE_LOAD,

        OOBE_REGISTER,
        OOBE_CREATE_ACCOUNT,

        EPUBREADER_ON_CREATE,
        EPUBREADER_ON_RESUME,
        EPUBREADER_OPEN_BOOK,
        EPUBREADER_CLOSE_BOOK,

        EMAIL_PERFORMANCE_1,
        EMAIL_PERFORMANCE_2,
        /**
         * The lone semicolon ends the constant list; members added after it would belong to the
         * enum body.
         */
        ;
    }

    /**
     * Empty body: the tag and action are accepted and ignored.
     */
    public static void start(String tag, Action action) { }
    /**
     * Same as the two-argument start, with an extra info string that is also ignored.
     */
    public static void start(String tag, Action action, String info) {}

    /**
     * split and stop take no tag or action, and both bodies are empty, so neither call has any
     * effect.
     */
    public static void split(String splitLabel) {}
    public static void stop() {}
}
