/*
 * Holds one LibraryItemCursorAdapter per group cursor and shows each group as a header above a
 * horizontal Gallery. setData replaces all groups and the stored types, then notifies observers.
 * getView builds a fresh row for a position, attaches that group's adapter and the optional touch
 * listener, sets up the empty view and fills the header. Header titles come first from the cursor
 * itself, then from the child adapter, then from a fallback string, and the group's item count is
 * appended.
 */
package com.bn.nook.library.widget;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bn.nook.library.LibraryConstants;
import com.bn.nook.library.LibraryConstants.MediaType;
import com.bn.nook.library.LibraryConstants.SortType;
import com.bn.nook.library.LibraryConstants.ViewType;
import com.bn.nook.library.LibraryViewHelper;
import com.bn.nook.library.R;
import com.bn.nook.library.model.LibraryItemCursor;

import java.util.ArrayList;
import java.util.List;

public class LibraryMediaContentAdapter extends BaseAdapter {

    private static final String TAG = "LibraryMediaContentAdapter";
    private static final boolean TRACE = false;

    private Context context;

    /**
     * One child adapter per non-null cursor passed to setData, in input order. List positions
     * index this list.
     */
    private ArrayList<LibraryItemCursorAdapter> groups;
    private MediaType mediaType;
    private SortType sortType;
    private ViewType viewType;
    /**
     * Applied only to galleries built by getView after it is set. Galleries that already exist
     * keep whatever they had.
     */
    private View.OnTouchListener onTouchListener;

    public LibraryMediaContentAdapter(Context context) {
        this.context = context;
        this.groups = new ArrayList<LibraryItemCursorAdapter>();
    }
    
    public void setOnTouchListener(View.OnTouchListener listener) {
        onTouchListener = listener;
    }

    /**
     * Null cursors are skipped, so there can be fewer groups than cursors. A null or empty list
     * clears the groups and invalidates the data set, instead of reporting a change.
     */
    public void setData(List<LibraryItemCursor> groupedCursors, MediaType mediaType, SortType sortType, ViewType viewType) {
        this.mediaType = mediaType;
        this.sortType = sortType;
        this.viewType = viewType;
        groups.clear();
        int size = groupedCursors != null ? groupedCursors.size() : 0;
        
        if (size != 0) {
            groups.ensureCapacity(size);
            for (LibraryItemCursor libCursor : groupedCursors) {
                if (libCursor != null) {
                    LibraryItemCursorAdapter adapter = new LibraryItemCursorAdapter(
                            context, libCursor, mediaType, sortType, viewType);

                    groups.add(adapter);
                }
                
            }

            notifyDataSetChanged();
        } else {
            notifyDataSetInvalidated();
        }
    }

    public int getCount() {
        return groups != null ? groups.size() : 0;
    }

    public LibraryItemCursorAdapter getItem(int position) {
        return groups != null ? groups.get(position) : null;
    }

    public long getItemId(int position) {
        // The id is just the position.
        return groups != null ? position : 0;
    }

    /**
     * convertView is ignored, so every call inflates a new row with its own Gallery bound to that
     * group's adapter.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        LibraryItemCursorAdapter adapter = getItem(position);

        LinearLayout view = (LinearLayout) View.inflate(context,
                R.layout.gallery_group, null);

        Gallery gallery = (Gallery) view.findViewById(R.id.gallery_group);
        if (onTouchListener != null) {
            gallery.setOnTouchListener(onTouchListener);
        }
        gallery.setAdapter(adapter);

        updateEmptyView(view, gallery, position);
        updateGroupHeader(view, adapter, position);
        return view;
    }

    private void updateEmptyView(LinearLayout view, Gallery gallery,
            int position) {
        // special case for the first group of My Shelves, which may be empty
        View emptyView = view.findViewById(R.id.empty_shelves_view);
        // The Gallery shows the linked empty view when its adapter has no items. Every row other
        // than this one hides the view and clears the link, so a recycled layout cannot show it by
        // mistake.
        if (position == 0
                && LibraryConstants.MediaType.MY_SHELVES == mediaType) {
            gallery.setEmptyView(emptyView);
        } else {
            emptyView.setVisibility(View.GONE);
            gallery.setEmptyView(null);
        }
    }
    
    /**
     * Title precedence is a String from the cursor, then a string resource id from the cursor,
     * then the child adapter's getGroupTitle, then the unknown-title string.
     */
    private void updateGroupHeader(LinearLayout view, LibraryItemCursorAdapter adapter, int position) {
        // There is a group header for each group
        View header = view.findViewById(R.id.media_group_header);
        TextView titleView = (TextView) header.findViewById(R.id.media_group_title);
        String groupTitle = null;
        Cursor cursor = adapter.getCursor();
        if (cursor instanceof LibraryItemCursor) {
            LibraryItemCursor libCursor = (LibraryItemCursor) cursor;
            Object title = libCursor.getGroupTitle();
            if (title instanceof String) {
                groupTitle = (String) title;
            } else if (title instanceof Integer) {
                groupTitle = context.getString((Integer) title);
            }
            
            // Group options on the header are updated only when the cursor is a LibraryItemCursor.
            LibraryViewHelper.updateMediaGroupOptions(header, libCursor);
        }
        if (groupTitle == null) {
            groupTitle = adapter.getGroupTitle();
        }
        if (groupTitle == null) {
            groupTitle = context.getString(R.string.unknown_title);
        }

        int count = adapter.getCount();
        // A group of 5 items gets " (5)" appended to its title in smaller text.
        titleView.setText(LibraryViewHelper.appendSmallerText(groupTitle, " (" + count + ")"));
    }
}
