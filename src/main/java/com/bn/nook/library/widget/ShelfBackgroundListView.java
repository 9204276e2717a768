/*
 * Draws a shelf under each row of a ListView, using a fixed pitch: a thumbnail height plus a
 * divider height, both read from resources in each constructor. Shelves start at the top of the
 * first visible child and repeat to the bottom of the view. They are painted before the children,
 * so rows sit over them. When the list has no children, no shelves are drawn.
 */
package com.bn.nook.library.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ListView;

import com.bn.nook.library.LibraryViewHelper;
import com.bn.nook.library.R;

public class ShelfBackgroundListView extends ListView {
    private final Drawable shelfDrawable;
    private final int shelfHeight;
    private final int itemHeight;
    private final int dividerHeight;
    
    public ShelfBackgroundListView(Context context) {
        super(context);
        Resources res = getResources();
        this.shelfDrawable = res.getDrawable(R.drawable.l_shelves);
        this.shelfHeight = this.shelfDrawable.getIntrinsicHeight();
        this.itemHeight = res.getDimensionPixelSize(R.dimen.thumb_ld_height);
        this.dividerHeight = res.getDimensionPixelSize(R.dimen.desc_list_divider_height);
    }

    public ShelfBackgroundListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        this.shelfDrawable = res.getDrawable(R.drawable.l_shelves);
        this.shelfHeight = this.shelfDrawable.getIntrinsicHeight();
        this.itemHeight = res.getDimensionPixelSize(R.dimen.thumb_ld_height);
        this.dividerHeight = res.getDimensionPixelSize(R.dimen.desc_list_divider_height);
    }

    public ShelfBackgroundListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = getResources();
        this.shelfDrawable = res.getDrawable(R.drawable.l_shelves);
        this.shelfHeight = this.shelfDrawable.getIntrinsicHeight();
        this.itemHeight = res.getDimensionPixelSize(R.dimen.thumb_ld_height);
        this.dividerHeight = res.getDimensionPixelSize(R.dimen.desc_list_divider_height);
    }

    protected void dispatchDraw(Canvas canvas) {
        int count = getChildCount();

        int firstTop;

        int width;
        
        int bottomEdge = getHeight();
        
        if (count > 0) {
            // The first child's top can be negative during scrolling, and starting from it keeps
            // the shelves under the visible rows.
            firstTop = getChildAt(0).getTop();
        } else {
            firstTop = 0;
        }
        
        
        width = getWidth();
        // draw a shelf under each row that could possibly be present
        if (count > 0) {
            // The pitch assumes every row is itemHeight tall with dividerHeight between rows. With
            // a first top of 0, itemHeight 150, divider 10 and a height of 500, shelves are drawn
            // for rows at 0, 160, 320 and 480.
            for (int y = firstTop; y < bottomEdge; y += itemHeight + dividerHeight) {
                // The shelf's bottom sits SHELF_OFFSET_FROM_IMG_BOTTOM below the row's thumbnail
                // bottom, and its top is shelfHeight above that.
                int bottom = y + itemHeight + LibraryViewHelper.SHELF_OFFSET_FROM_IMG_BOTTOM;
                int top = bottom - shelfHeight;
                shelfDrawable.setBounds(0, top, width, bottom);
                shelfDrawable.draw(canvas);
            }
        }

        // Rows are drawn after the shelves so they appear over them.
        super.dispatchDraw(canvas);
    }
}
