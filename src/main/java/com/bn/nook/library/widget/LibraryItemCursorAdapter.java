/*
 * Binds library products from a cursor into item views for one group, and derives a header title
 * for that group. The layout comes from the view type and, for grids, the media type. The media,
 * sort and view types must be set by setData or the five-argument constructor before views are
 * created, because newView, bindView and getGroupTitle all read them. bindView builds a Product
 * for the current row, sets its badge options and cover, and in list layouts fills in the author,
 * synopsis, rating and a stack-count suffix on the title. getGroupTitle reads the first row and
 * picks a title according to the sort type.
 */
package com.bn.nook.library.widget;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import com.bn.nook.drawable.BadgeInfo;
import com.bn.nook.library.LibraryConstants;
import com.bn.nook.library.LibraryConstants.MediaType;
import com.bn.nook.library.LibraryConstants.SortType;
import com.bn.nook.library.LibraryConstants.ViewType;
import com.bn.nook.library.LibraryViewHelper;
import com.bn.nook.library.R;
import com.bn.nook.library.model.LibraryItemCursor;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.widget.ProductView;

public class LibraryItemCursorAdapter extends CursorAdapter {
    private static final String TAG = "LibraryItemCursorAdapter";
    private static final boolean TRACE = false;

    private Context context;
    
    private LayoutInflater layoutInflater;
    private LibraryConstants.MediaType mediaType;
    private LibraryConstants.SortType sortType;
    private LibraryConstants.ViewType viewType;
    /**
     * Both strings are loaded once in init from resources, and one of them is appended after a
     * stack's item count in list titles.
     */
    private String appsStr;
    private String issuesStr;

    /**
     * The media, sort and view types stay null here, so setData must be called before views are
     * created or a group title is asked for.
     */
    public LibraryItemCursorAdapter(Context context) {
        super(context, null, false);
        init(context);
    }

    /**
     * Passing false turns off automatic requery of the cursor on content changes.
     */
    public LibraryItemCursorAdapter(Context context, LibraryItemCursor c, MediaType mediaType, SortType sortType, ViewType viewType) {
        super(context, c, false);
        init(context);
        
        this.context = context;
        this.mediaType = mediaType;
        this.sortType = sortType;
        this.viewType = viewType;
    }

    public MediaType getMediaType() {
        return mediaType;
    }

    private void init(Context context) {
        this.context = context;
        this.issuesStr = context.getString(R.string.issues);
        this.appsStr = context.getString(R.string.apps);
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * The types are stored before changeCursor, because changeCursor closes the old cursor and
     * notifies observers, and the rebinds that follow read these fields.
     */
    public void setData(LibraryItemCursor c, MediaType mediaType, SortType sortType, ViewType viewType) {
        this.mediaType = mediaType;
        this.sortType = sortType;
        this.viewType = viewType;
        changeCursor(c);
    }

    /**
     * There is one layout per view type, and GRID has a separate layout for apps. Any other view
     * type throws IllegalArgumentException.
     */
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        int layoutId;
        switch (viewType) {
        case SHELVES:
            layoutId = R.layout.gallery_item;
            break;
        case GRID:
            if (mediaType == MediaType.APPS) {
                layoutId = R.layout.apps_grid_item;
            } else {
                layoutId = R.layout.grid_item;
            }
            break;
        case DETAILED_LIST:
            layoutId = R.layout.desc_list_item;
            break;
        case LIST:
            layoutId = R.layout.simple_list_item;
            break;
        default:
            throw new IllegalArgumentException("Unsupported view type: " + viewType);
        }

        // attachToRoot is false, so the caller adds the view to the parent, while the parent still
        // supplies the layout params.
        return layoutInflater.inflate(layoutId, parent, false);
    }

    public void bindView(View view, Context context, Cursor cursor) {
        // A new Product is built from the cursor's current row on every bind.
        Product product = Products.newLockerProductFromCursorAtPosition(cursor, cursor.getPosition());

        // A stack stands for several products. A stack whose count is zero counts as empty: it
        // gets no badge options and shows a placeholder cover.
        boolean isPseudoItem = product.isStack();
        int stackCount = isPseudoItem ? product.getStackCount() : 0;
        boolean isEmptyStack = isPseudoItem && stackCount == 0;

        CharSequence title = null;
        // A stack uses its stack name, and falls back to the product title when that name is null.
        if (product.isStack())
            title = product.getStackName();
        if (title == null)
            title = product.getTitle();
        
        // Periodicals and apps show their publisher in the author slot.
        String author = product.isPeriodical() || product.isApp()
            ? product.getPublisher()
            : product.getAuthor();

        BadgeInfo.Builder b = new BadgeInfo.Builder();
        if (!isEmptyStack) {
            b.showLendingInfo()
                .showDownloadProgress()
                .showStandardBadgeInfo()
                .showTitleAuthorIfImageIsUnavailable()
                .showStackIfPresent();

            // The purchase/download/install button is left off for LEND_ME media and for archived
            // products.
            if (LibraryConstants.MediaType.LEND_ME != mediaType && !product.isArchived())
                b.showPurchaseDownloadInstallButton();
        }

        BadgeInfo badgeInfo = b.create(product);

        // The cover view is cast without a null check, so every layout chosen in newView needs a
        // ProductView with id cover_img.
        ProductView productView = (ProductView) view.findViewById(R.id.cover_img);
        productView.setBadgeInfo(badgeInfo);

        if (isEmptyStack) {
            // Stacks without items show the empty shelf stack image.
            productView.setImageDrawable(R.drawable.l_empty_shelfstack);
        }

        // Author, description, rating and the stack-count suffix are set only for the two list
        // layouts.
        if (viewType == ViewType.DETAILED_LIST || viewType == ViewType.LIST) {
            TextView authorView = (TextView) view.findViewById(R.id.author);
            authorView.setText(author);
            authorView.setVisibility(View.VISIBLE);

            if (viewType == ViewType.DETAILED_LIST) {
                TextView desc = (TextView) view.findViewById(R.id.short_desc);
                View ratingLayout = view.findViewById(R.id.rating);
                // The rating block is hidden on every bind so that a recycled view does not keep
                // an old rating. It is shown again only when a positive rating is found.
                ratingLayout.setVisibility(View.GONE);

                // Apps in category stacks show the group titles in place
                // of the usual short synopsis and rating.
                if (LibraryConstants.MediaType.APPS == mediaType
                        && LibraryConstants.SortType.CATEGORY == sortType
                        && isPseudoItem) {
                    authorView.setVisibility(View.GONE);
                    desc.setText(product.getGroupTitleList());
                } else {
                    String shortSynopsis = product.getShortSynopsis();
                    // The synopsis is treated as HTML. A null synopsis clears the text.
                    desc.setText(shortSynopsis != null ? Html.fromHtml(shortSynopsis) : null);

                    float rating = product.getRating();
                    if (rating > 0) {
                        ratingLayout.setVisibility(View.VISIBLE);

                        RatingBar ratingBar = (RatingBar) ratingLayout.findViewById(R.id.rating_bar);
                        ratingBar.setRating(rating);

                        TextView ratingCount = (TextView) ratingLayout.findViewById(R.id.rating_count);
                        int ratingCountValue = product.getRatingCount();
                        // A count of 12 is shown as "(12)". Zero gives empty text, which also
                        // clears any count left from a recycled view.
                        ratingCount.setText(ratingCountValue > 0 ? "(" + ratingCountValue + ")" : "");
                    }
                }
            }

            if (isPseudoItem) {
                // Apps use the apps string and every other stack uses the issues string. A stack
                // of 3 gets " (3 ", then that string, then ")" appended in smaller text.
                String title_entity = product.isApp() ? appsStr : issuesStr;

                StringBuilder s = new StringBuilder(" (").append(stackCount).append(' ').append(title_entity).append(")");
                title = LibraryViewHelper.appendSmallerText(title, s);
            }
        }
        // Grid layouts get no title text here. Other layouts get it only if they contain a title
        // view.
        if (viewType != ViewType.GRID) {
            TextView titleView = (TextView) view.findViewById(R.id.title);
            if (titleView != null) {
                titleView.setText(title);
            }
        }

    }

    /**
     * Returns the media type's own title when the adapter is empty or the view is not grouped.
     * Otherwise the first row decides the title by sort type. The result can be null, for example
     * when the most-recent helpers find no usable date. An unknown sort type throws
     * IllegalArgumentException.
     */
    public String getGroupTitle() {
        int count = getCount();
        if (count == 0 || !LibraryViewHelper.isGroupedView(mediaType, sortType, viewType)) {
            return context.getString(mediaType.getTitleId());
        }
        // CursorAdapter.getItem moves the cursor to the given row and returns the cursor itself,
        // so row 0 is read here.
        LibraryItemCursor cursor = (LibraryItemCursor) getItem(0);
        Product product = Products.newLockerProductFromCursor(cursor);
        switch (sortType) {
        case MOST_RECENT:
            // Periodicals are grouped by publication date, and all other items by last access.
            return product.isPeriodical() ? 
                    getGroupTitleForSubscriptionsSortedByMostRecent(product) : getGroupTitleForBooksSortedByMostRecent(product);
        case TITLE:
            if (mediaType.isGroupedByTitleInitials()) {
                return getGroupTitleForItemsGroupedByTitleInitials(product);
            } else {
                return product.isPeriodical() ? 
                        product.getSubscriptionTitle() : product.getTitle();
            }
        case AUTHOR:

            return product.getAuthor();

        case CATEGORY:
            return product.getUserReadableCategory();
        default:
            throw new IllegalArgumentException("Unsupported sort type: " + sortType);
        }
    }

    /**
     * New products get the new-items title. Otherwise the access day is compared with today's day
     * number: equal gives today, one less gives yesterday, one more gives tomorrow, and any other
     * day gets a formatted date.
     */
    private String getGroupTitleForBooksSortedByMostRecent(Product product) {
        String groupTitle = null;
        if (product.isNew()) {
            groupTitle = context.getString(R.string.books_group_new);
        } else {
            long atime = product.getDateLastAccessed();
            // Zero and UNKNOWN_DATE both mean the item has no usable access time, so the
            // group title stays null.
            if (atime != 0 && atime != LibraryConstants.UNKNOWN_DATE) {
                // The gmtoff argument is 0, so day boundaries fall at UTC midnight.
                int day1 = Time.getJulianDay(atime, 0);
                int day2 = Time.getJulianDay(System.currentTimeMillis(), 0);
                if (day1 == day2) {
                    groupTitle = context.getString(R.string.books_group_today);
                } else if (day1 == day2 - 1) {
                    groupTitle = context.getString(R.string.books_group_yesterday);
                } else if (day1 == day2 + 1) {
                    groupTitle = context.getString(R.string.books_group_tomorrow);
                } else {
                    // The subscription helper passes the same flag value, so both groupings format
                    // dates the same way.
                    groupTitle = DateUtils.formatDateTime(context, atime, 532496);
                }
            }
        }
        return groupTitle;
    }
    
    /**
     * A null or empty title maps to the unknown-title string. Otherwise the first character picks
     * a group-title resource id through LibraryViewHelper.
     */
    private String getGroupTitleForItemsGroupedByTitleInitials(Product product) {
        String title = product.getTitle();
        if (TextUtils.isEmpty(title)) {
            return context.getString(R.string.unknown_title);
        } else {
            int titleId = LibraryViewHelper.groupTitleIdFromItemInitial(
                    title.charAt(0));
            return context.getString(titleId);
        }
    }

    private String getGroupTitleForSubscriptionsSortedByMostRecent(Product product) {
        String groupTitle = null;
        long pubDate = product.getPublicationDate();
        // A date of zero or UNKNOWN_DATE leaves the title null, and the caller supplies a
        // fallback.
        if (pubDate != 0 && pubDate != LibraryConstants.UNKNOWN_DATE) {
            groupTitle = DateUtils.formatDateTime(context, pubDate, 532496);
        }
        return groupTitle;
    }

    @Override
    protected void onContentChanged() {
        super.onContentChanged();
    }

    @Override
    public void notifyDataSetChanged() {
        super.notifyDataSetChanged();
    }
}
