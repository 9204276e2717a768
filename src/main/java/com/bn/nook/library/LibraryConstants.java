/*
 * Holds the library's shared constants and enums. Each MediaType bundles its allowed sort and view
 * options, default sort and view, and resource ids for its menu item, title and empty-state text.
 * It also holds its product type and usage id. SortType and ViewType map menu view ids to values.
 * The find methods do the reverse lookup, and toString returns a log name that
 * DefaultLibraryPreferences puts into preference keys. MediaType, SortType and ViewType ordinals
 * are stored as preference values.
 */
package com.bn.nook.library;

import com.bn.nook.model.product.Product;
import com.bn.nook.util.Usage;

public interface LibraryConstants {

    /**
     * Sentinel for a size that is not known.
     */
    static final long UNKNOWN_SIZE = -1;
    static final String EXTRA_SHELF_ID = "shelf_id";
    static final String EXTRA_SHELF_NAME = "shelf_name";
    static final String EXTRA_APPS_SHOW_UPDATES = "apps_show_updates";
    static final String EXTRA_APPS_SHOW_ARCHIVED = "apps_show_archived";
    /**
     * Sentinel date, one above Long.MIN_VALUE.
     */
    static final long UNKNOWN_DATE = -9223372036854775807L;
    /**
     * Resolves to this interface's package name, "com.bn.nook.library".
     */
    static final String COMPONENT = LibraryConstants.class.getPackage()
            .getName();

    // Ordinals are persisted in preferences, so the declaration order matters.
    static public enum MediaType {
        /**
         * BOOKS is ordinal 0 and is what DefaultLibraryPreferences returns as the default media
         * type.
         */
        BOOKS("books", R.id.media_type_books,
                SortTypeSet.RECENT_TITLE_AUTHOR, SortType.MOST_RECENT,
                ViewTypeSet.MEDIA_ALL_VIEWS, ViewType.GRID, R.string.books_title,
                Product.TYPE_EBOOK, true,
                R.string.empty_books_title, R.string.empty_books_msg,
                Usage.Library__mv_books),
        MAGAZINES("magazines", R.id.media_type_magazines,
                SortTypeSet.RECENT_TITLE, SortType.MOST_RECENT,
                ViewTypeSet.MEDIA_ALL_VIEWS, ViewType.GRID, R.string.magazines_title,
                Product.TYPE_EMAGAZINE, true,
                R.string.empty_magazines_title, R.string.empty_magazines_msg,
                Usage.Library__mv_magazines),
        NEWSPAPERS("newspapers", R.id.media_type_newspapers,
                SortTypeSet.RECENT_TITLE, SortType.MOST_RECENT,
                ViewTypeSet.MEDIA_ALL_VIEWS, ViewType.DETAILED_LIST, R.string.newspapers_title,
                Product.TYPE_ENEWSPAPER, true,
                R.string.empty_newspapers_title, R.string.empty_newspapers_msg,
                Usage.Library__mv_newspapers),
        /**
         * DOCS has no sort set, so getSortTypes returns null, yet its default sort is still
         * MOST_RECENT.
         */
        DOCS("myfiles", R.id.media_type_docs,
                null, SortType.MOST_RECENT,
                ViewTypeSet.FILES, ViewType.FILE_GRID, R.string.docs_title, Product.TYPE_UNKNOWN, false,
                -1, -1, Usage.Library__mv_docs),
        /**
         * LEND_ME has neither a sort set nor a view set; both getters return null for it.
         */
        LEND_ME("lendme", R.id.media_type_lend_me,
                null, SortType.TITLE,
                null, ViewType.SHELVES, R.string.lend_me_title, Product.TYPE_UNKNOWN, false,
                R.string.empty_lendme_title, R.string.empty_lendme_msg,
                Usage.Library__mv_lendme),
        MY_SHELVES("myshelves", R.id.media_type_my_shelves,
                SortTypeSet.RECENT_SHELFNAME, SortType.SHELF_NAME,
                ViewTypeSet.MEDIA_SHELVES_AND_GRID, ViewType.SHELVES, R.string.my_shelves_title, Product.TYPE_UNKNOWN,
                false, R.string.empty_shelves_title, R.string.empty_shelves_msg,
                Usage.Library__mv_myshelves),
        /**
         * A view id of -1 marks types with no menu item (SEARCH, ALL, SUBSCRIPTIONS,
         * STACK_ITEM_SET, SHELF_ITEM_SET); findMediaTypeFromViewId(-1) returns SEARCH, the first
         * one declared.
         */
        SEARCH("search", -1, SortTypeSet.RECENT_TITLE, SortType.TITLE,
                ViewTypeSet.MEDIA_WITHOUT_SHELVES, ViewType.LIST,
                R.string.search_results_title, Product.TYPE_UNKNOWN, false, -1, -1,
                Usage.Library__mv_search),
        APPS("apps", R.id.media_type_apps,
                SortTypeSet.RECENT_TITLE_CATEGORIES, SortType.TITLE,
                ViewTypeSet.MEDIA_WITHOUT_LIST, ViewType.GRID, R.string.apps_title,
                Product.TYPE_APP, true, -1, -1,
                Usage.Library__mv_apps),
        ALL("all", -1, SortTypeSet.RECENT_TITLE_AUTHOR, SortType.MOST_RECENT,
                ViewTypeSet.MEDIA_ALL_VIEWS, ViewType.GRID,
                R.string.all_title, Product.TYPE_UNKNOWN, false,
                -1, -1, Usage.Library__mv_all),
        SUBSCRIPTIONS("subscriptions", -1, SortTypeSet.RECENT_TITLE, SortType.MOST_RECENT,
                ViewTypeSet.MEDIA_WITHOUT_SHELVES, ViewType.GRID,
                R.string.books_title, Product.TYPE_UNKNOWN, false,
                -1, -1, Usage.Library__mv_subscriptions),
        KIDS("kids", R.id.media_type_kids,
                SortTypeSet.RECENT_TITLE_AUTHOR, SortType.MOST_RECENT,
                ViewTypeSet.MEDIA_ALL_VIEWS, ViewType.GRID, R.string.kids_title,
                Product.TYPE_UNKNOWN, true,
                R.string.empty_kids_title, R.string.empty_kids_msg,
                Usage.Library__mv_kids),
        ARCHIVED("archived", R.id.media_type_archived,
                SortTypeSet.RECENT_TITLE_AUTHOR, SortType.MOST_RECENT,
                ViewTypeSet.MEDIA_ALL_VIEWS, ViewType.GRID, R.string.archived_title,
                Product.TYPE_UNKNOWN, true,
                R.string.empty_archive_title, R.string.empty_archive_msg,
                Usage.Library__mv_archived),
        /**
         * STACK_ITEM_SET and SHELF_ITEM_SET are the two types isPersistable rejects, so they are
         * never written as the stored media type.
         */
        STACK_ITEM_SET("stackitemset", -1,
                SortTypeSet.RECENT_TITLE, SortType.MOST_RECENT,
                ViewTypeSet.MEDIA_WITHOUT_SHELVES, ViewType.GRID, R.string.books_title, Product.TYPE_UNKNOWN, false,
                -1, -1, Usage.Library__mv_stackitemset),
        SHELF_ITEM_SET("shelfitemset", -1,
                SortTypeSet.RECENT_TITLE_AUTHOR, SortType.MOST_RECENT,
                ViewTypeSet.MEDIA_WITHOUT_SHELVES, ViewType.GRID, R.string.books_title, Product.TYPE_UNKNOWN, false,
                -1, -1, Usage.Library__mv_shelfitemset),
        UNSUPPORTED("unsupported", R.id.media_type_unsupported,
                SortTypeSet.RECENT_TITLE_AUTHOR, SortType.MOST_RECENT,
                ViewTypeSet.MEDIA_WITHOUT_SHELVES, ViewType.GRID, R.string.unsupported_title, Product.TYPE_UNKNOWN, false, -1, -1,
                Usage.Library__mv_unsupported),
        ;

        String mLogname;
        int mViewId;
        SortTypeSet mSortTypeSet;
        SortType mDefaultSortType;
        ViewTypeSet mViewTypeSet;
        ViewType mDefaultViewType;
        int mTitleId;
        int mProductType;
        boolean mSupportsGroups;
        /**
         * -1 means no resource, both for mEmptyTitle and mEmptyMsg; hasEmptyView tests that.
         */
        int mEmptyTitle;
        int mEmptyMsg;
        Usage mUsage;

        private MediaType(String logname,
                          int viewId, SortTypeSet sortTypeSet, SortType defaultSortType,
                          ViewTypeSet viewTypeSet, ViewType defaultViewType,
                          int titleId, int productType, boolean supportsGroups,
                          int emptyTitle, int emptyMsg, Usage usage) {
            this.mLogname = logname;
            this.mViewId = viewId;
            this.mSortTypeSet = sortTypeSet;
            this.mDefaultSortType = defaultSortType;
            this.mViewTypeSet = viewTypeSet;
            this.mDefaultViewType = defaultViewType;
            this.mTitleId = titleId;
            this.mProductType = productType;
            this.mSupportsGroups = supportsGroups;
            this.mEmptyTitle = emptyTitle;
            this.mEmptyMsg = emptyMsg;
            this.mUsage = usage;
        }

        /**
         * Returns the set's own array, not a copy, so changing an element changes it for every
         * caller.
         */
        public SortType[] getSortTypes() {
            return this.mSortTypeSet == null?null:this.mSortTypeSet.getSortTypes();
        }

        public int getViewId() {
            return this.mViewId;
        }

        public int getTitleId() {
            return this.mTitleId;
        }

        public ViewType[] getViewTypes() {
            return this.mViewTypeSet == null?null:this.mViewTypeSet.getViewTypes();
        }

        public SortType getDefaultSortType() {
            return this.mDefaultSortType;
        }

        public ViewType getDefaultViewType() {
            return this.mDefaultViewType;
        }

        public int getProductType() {
            return this.mProductType;
        }

        public boolean getSupportsGroups() {
            return this.mSupportsGroups;
        }

        public Usage getUsageId() {
            return this.mUsage;
        }

        /**
         * True if either resource is set: BOOKS is true, DOCS and SEARCH are false.
         */
        public boolean hasEmptyView() {
            return this.mEmptyTitle != -1 || this.mEmptyMsg != -1;
        }

        public int getEmptyTitle() {
            return this.mEmptyTitle;
        }

        public int getEmptyMsg() {
            return this.mEmptyMsg;
        }

        public int getEmptyImage() {
            // Only NEWSPAPERS and MAGAZINES get their own image; every other type, even ones
            // without empty text, gets the book image.
            return this == NEWSPAPERS ? R.drawable.empty_newspaper
                    : this == MAGAZINES ? R.drawable.empty_magazine : R.drawable.empty_book;
        }

        public boolean isGroupedByTitleInitials() {
            return this == BOOKS || this == APPS || this == KIDS
                    || this == ARCHIVED;
        }

        /**
         * Only ARCHIVED and MY_SHELVES lack the shop button in their empty state.
         */
        public boolean hasEmptyShopButton() {
            return this != ARCHIVED && this != MY_SHELVES;
        }

        /**
         * DefaultLibraryPreferences.setMediaType checks this before writing the ordinal.
         */
        public boolean isPersistable() {
            return this != SHELF_ITEM_SET && this != STACK_ITEM_SET;
        }

        @Override
        public String toString() {
            // This value is part of the sort and view preference keys, so changing a log name
            // loses the stored choice for that type.
            return this.mLogname;
        }

        /**
         * A linear scan that returns the first match; it throws IllegalArgumentException when no
         * type has the id.
         */
        public static MediaType findMediaTypeFromViewId(int viewId) {
            MediaType[] types;
            int count = (types = values()).length;

            for (int i = 0; i < count; ++i) {
                MediaType mt = types[i];
                if (viewId == mt.mViewId) {
                    return mt;
                }
            }
            throw new IllegalArgumentException();
        }
    }

    static public enum SortType {
        MOST_RECENT("mostrecent", R.id.sort_by_most_recent),
        TITLE("title", R.id.sort_by_title),
        /**
         * Shares the log name "title" with TITLE, so toString cannot tell them apart; their view
         * ids differ.
         */
        SHELF_NAME("title", R.id.sort_by_shelf_name),
        AUTHOR("author", R.id.sort_by_author),
        CATEGORY("category", R.id.sort_by_category),
        FILE_NAME("filename", R.id.sort_by_file_name),
        FILE_TYPE("filetype", R.id.sort_by_file_type)
        ;

        String mLogname;
        int mViewId;

        SortType(String logname, int viewId) {
            this.mLogname = logname;
            this.mViewId = viewId;
        }

        public int getViewId() {
            return mViewId;
        }

        /**
         * Only CATEGORY hides the item count.
         */
        public boolean showItemCount() {
            return this != CATEGORY;
        }

        /**
         * Gives a label only for TITLE: APPS gets sort_by_app_name and every other type
         * sort_by_title. All other sort types return -1.
         */
        public int getStringIdForMediaType(MediaType type) {
            return this == TITLE ? type == MediaType.APPS ?
                    R.string.sort_by_app_name : R.string.sort_by_title : -1;
        }

        @Override
        public String toString() {
            return mLogname;
        }

        /**
         * Throws IllegalArgumentException when no sort type has the id.
         */
        public static SortType findSortTypeFromViewId(int viewId) {
            SortType[] values = values();
            int size = values.length;

            SortType type;
            for (int i = 0; i < size; i++) {
                type = values[i];
                if (viewId == type.mViewId)
                    return type;
            }

            throw new IllegalArgumentException();
        }
    }

    /**
     * Each set lists sort types in declaration order, which MediaType.getSortTypes passes on
     * unchanged.
     */
    static public enum SortTypeSet {
        RECENT_TITLE_AUTHOR(SortType.MOST_RECENT, SortType.TITLE, SortType.AUTHOR),
        RECENT_TITLE(SortType.MOST_RECENT, SortType.TITLE),
        RECENT_SHELFNAME(SortType.MOST_RECENT, SortType.SHELF_NAME),
        RECENT_TITLE_CATEGORIES(SortType.MOST_RECENT, SortType.TITLE, SortType.CATEGORY)
        ;

        SortType[] mSortTypes;

        SortTypeSet(SortType... sortTypes) {
            this.mSortTypes = sortTypes;
        }

        public SortType[] getSortTypes() {
            return this.mSortTypes;
        }
    }

    static public enum ViewType {
        GRID("grid", R.id.view_type_grid,
                R.drawable.l_dropdown_view_nine_normal, true),
        DETAILED_LIST("detaillist",
                R.id.view_type_detailed_list,
                R.drawable.l_dropdown_view_detailed_list_normal,
                true),
        LIST("list", R.id.view_type_list,
                R.drawable.l_dropdown_view_list_normal,
                true),
        SHELVES("shelves", R.id.view_type_shelves,
                R.drawable.l_dropdown_view_six_normal,
                true),
        /**
         * FILE_STRUCTURE is the only view type that hides the media group header, and it reuses
         * the detailed-list icon.
         */
        FILE_STRUCTURE("filestruct",
                R.id.view_type_file_structure,
                R.drawable.l_dropdown_view_detailed_list_normal,
                false),
        FILE_GRID("filegrid",
                R.id.view_type_file_grid,
                R.drawable.l_dropdown_view_nine_normal,
                true),
        ;

        String mLogname;
        int mViewId;
        int mIconId;
        boolean mShowMediaGroupHeader;

        private ViewType(String logname, int viewId, int iconId,
                         boolean showMediaGroupHeader) {
            this.mLogname = logname;
            this.mViewId = viewId;
            this.mIconId = iconId;
            this.mShowMediaGroupHeader = showMediaGroupHeader;
        }

        public int getViewId() {
            return this.mViewId;
        }

        public int getIconId() {
            return this.mIconId;
        }

        public boolean showMediaGroupHeader() {
            return this.mShowMediaGroupHeader;
        }

        @Override
        public String toString() {
            return mLogname;
        }

        /**
         * Returns the first view type whose id matches; throws IllegalArgumentException when none
         * does.
         */
        public static ViewType findViewTypeFromViewId(int viewId) {
            ViewType viewTypes[] = ViewType.values();
            for (ViewType type : viewTypes) {
                if (viewId == type.mViewId) {
                    return type;
                }
            }

            throw new IllegalArgumentException();
        }
    }

    static public enum ViewTypeSet {
        /**
         * Each set lists view types in its declared order, returned as is by
         * MediaType.getViewTypes.
         */
        MEDIA_ALL_VIEWS(ViewType.GRID, ViewType.SHELVES, ViewType.DETAILED_LIST, ViewType.LIST),
        MEDIA_WITHOUT_SHELVES(ViewType.GRID, ViewType.DETAILED_LIST, ViewType.LIST),
        MEDIA_SHELVES_ONLY(ViewType.SHELVES),
        MEDIA_SHELVES_AND_GRID(ViewType.SHELVES, ViewType.GRID),
        MEDIA_WITHOUT_LIST(ViewType.GRID, ViewType.SHELVES, ViewType.DETAILED_LIST),
        FILES(ViewType.FILE_GRID, ViewType.FILE_STRUCTURE),
        ;

        ViewType[] mViewTypes;

        ViewTypeSet(ViewType... viewTypes) {
            this.mViewTypes = viewTypes;
        }

        public ViewType[] getViewTypes() {
            return this.mViewTypes;
        }
    }

    static public enum LendGroup {
        /**
         * Each group pairs a log name, returned by toString, with a title string resource.
         */
        LENDABLE("lendable", R.string.lend_me_lendable),
        LENT("lent", R.string.lend_me_lent),
        BORROWABLE("borrowable", R.string.lend_me_borrowable),
        BORROWED("borrowed", R.string.lend_me_borrowed),
        ;

        String mLogname;
        int mTitleId;

        private LendGroup(String logname, int titleId) {
            this.mLogname = logname;
            this.mTitleId = titleId;
        }

        public int getTitleId() {
            return this.mTitleId;
        }

        @Override
        public String toString() {
            return this.mLogname;
        }
    }

    static public enum UpdateType {
        REFRESH,
        MEDIA,
        VIEW,
        SORT;
    }

    public static enum StorageType {
        INTERNAL,
        EXTERNAL;
    }
}
