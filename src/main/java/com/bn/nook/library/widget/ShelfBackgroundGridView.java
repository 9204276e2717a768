/*
 * Draws a repeating shelf image behind the rows of a GridView. Row height and vertical spacing are
 * chosen in setAdapter: an adapter whose media type is APPS gets the app dimensions, and anything
 * else gets the standard ones. dispatchDraw starts at the top of the first visible child and steps
 * down by row height plus spacing to the bottom of the view, drawing one shelf per step before the
 * children. When there are no children, no shelves are drawn. Row positions come from the fixed
 * pitch, not from measuring each child.
 */
package com.bn.nook.library.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.bn.nook.library.LibraryConstants;
import com.bn.nook.library.LibraryViewHelper;
import com.bn.nook.library.R;

/**
 * Grid view that draws a shelf under each row of items.
 */
public class ShelfBackgroundGridView extends GridView {
    
    private final Drawable shelfDrawable;
    private final int shelfHeight;
    private final int standardItemHeight;
    private final int appItemHeight;
    private final int standardVerticalSpacing;
    private final int appVerticalSpacing;
    
    /**
     * The row height and spacing for the current adapter. setAdapter sets them, and dispatchDraw
     * uses their sum as the row pitch.
     */
    private int currentItemHeight;
    private int currentVerticalSpacing;

    public ShelfBackgroundGridView(Context context) {
        super(context);
        Resources res = getResources();
        this.shelfDrawable = res.getDrawable(R.drawable.l_shelves);
        this.shelfHeight = shelfDrawable.getIntrinsicHeight();
        this.standardItemHeight = res.getDimensionPixelSize(R.dimen.thumb_shelf_height);
        // App rows use the thumbnail width dimension as their height.
        this.appItemHeight = res.getDimensionPixelSize(R.dimen.thumb_shelf_width);
        this.standardVerticalSpacing = res.getDimensionPixelSize(R.dimen.gridview_vertical_spacing);
        this.appVerticalSpacing = res.getDimensionPixelSize(R.dimen.app_gridview_vertical_spacing);
    }

    public ShelfBackgroundGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        this.shelfDrawable = res.getDrawable(R.drawable.l_shelves);
        this.shelfHeight = shelfDrawable.getIntrinsicHeight();
        this.standardItemHeight = res.getDimensionPixelSize(R.dimen.thumb_shelf_height);
        this.appItemHeight = res.getDimensionPixelSize(R.dimen.thumb_shelf_width);
        this.standardVerticalSpacing = res.getDimensionPixelSize(R.dimen.gridview_vertical_spacing);
        this.appVerticalSpacing = res.getDimensionPixelSize(R.dimen.app_gridview_vertical_spacing);
    }

    public ShelfBackgroundGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = getResources();
        this.shelfDrawable = res.getDrawable(R.drawable.l_shelves);
        this.shelfHeight = shelfDrawable.getIntrinsicHeight();
        this.standardItemHeight = res.getDimensionPixelSize(R.dimen.thumb_shelf_height);
        this.appItemHeight = res.getDimensionPixelSize(R.dimen.thumb_shelf_width);
        this.standardVerticalSpacing = res.getDimensionPixelSize(R.dimen.gridview_vertical_spacing);
        this.appVerticalSpacing = res.getDimensionPixelSize(R.dimen.app_gridview_vertical_spacing);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Use standard sizes and spacing for everything except apps.
        this.currentVerticalSpacing = standardVerticalSpacing;
        this.currentItemHeight = standardItemHeight;
        if (adapter instanceof LibraryItemCursorAdapter) {
            LibraryConstants.MediaType mediaType = ((LibraryItemCursorAdapter) adapter).getMediaType();
            if (mediaType == LibraryConstants.MediaType.APPS) {
                this.currentVerticalSpacing = appVerticalSpacing;
                this.currentItemHeight = appItemHeight;
            }
        }
        // The spacing is applied before super.setAdapter, so the first layout with the new adapter
        // already uses it.
        setVerticalSpacing(currentVerticalSpacing);
        super.setAdapter(adapter);
    }

    protected void dispatchDraw(Canvas canvas) {
        
        int count = getChildCount();

        int firstTop;

        if (count > 0) {
            // The first child's top can be negative while scrolling, and starting there keeps the
            // shelves lined up with the rows.
            firstTop = getChildAt(0).getTop();
        } else {
            firstTop = 0;
        }
        
        int width = getWidth();
        int bottomEdge = getHeight();
        
        // draw shelf image for each row that could possibly be present
        if (count > 0) {
            // The loop keeps going past the last child, so shelves fill the whole view height.
            // With a first top of -50, a row height of 200, spacing of 20 and a height of 600,
            // shelves are drawn for rows at -50, 170 and 390.
            for (int y = firstTop; y < bottomEdge; y += currentItemHeight + currentVerticalSpacing) {
                // The shelf extends a fixed offset below each row, and its top is its intrinsic height above
                // that.
                int bottom = y + currentItemHeight + LibraryViewHelper.SHELF_OFFSET_FROM_IMG_BOTTOM;
                int top = bottom - shelfHeight;
                shelfDrawable.setBounds(0, top, width, bottom);
                shelfDrawable.draw(canvas);
            }
        }

        // The children are drawn after the shelves so the items appear on top of them.
        super.dispatchDraw(canvas);
    }
}
