/*
 * Paints the background and the empty-state image itself in dispatchDraw, then lets Gallery draw
 * its children on top. Each constructor loads the two drawables and the cover height from
 * resources once, so drawing does no resource lookups. Single taps are left unhandled by the
 * gallery.
 */
package com.bn.nook.library.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

import com.bn.nook.library.LibraryViewHelper;
import com.bn.nook.library.R;

/**
 * Gallery view that draws a shelf behind its items, and an empty book when it has no items.
 */
public class ShelfBackgroundGalleryView extends Gallery {
    
    private final Drawable emptyDrawable;
    private final int emptyDrawableHeight;
    private final int emptyDrawableWidth;
    
    private final Drawable shelfDrawable;
    private final int shelfHeight;
    /**
     * The cover height in pixels. Both the shelf and the empty image are placed from it.
     */
    private final int itemHeight;

    public ShelfBackgroundGalleryView(Context context) {
        super(context);
        Resources res = getResources();
        this.emptyDrawable = res.getDrawable(R.drawable.empty_book);
        this.emptyDrawableHeight = emptyDrawable.getIntrinsicHeight();
        this.emptyDrawableWidth = emptyDrawable.getIntrinsicWidth();
        this.shelfDrawable = res.getDrawable(R.drawable.l_shelves);
        this.shelfHeight = shelfDrawable.getIntrinsicHeight();
        this.itemHeight = res.getDimensionPixelSize(R.dimen.thumb_shelf_height);
    }

    public ShelfBackgroundGalleryView(Context context, AttributeSet attrs) {
        super(context, attrs);
        Resources res = getResources();
        this.emptyDrawable = res.getDrawable(R.drawable.empty_book);
        this.emptyDrawableHeight = emptyDrawable.getIntrinsicHeight();
        this.emptyDrawableWidth = emptyDrawable.getIntrinsicWidth();

        this.shelfDrawable = res.getDrawable(R.drawable.l_shelves);
        this.shelfHeight = shelfDrawable.getIntrinsicHeight();
        this.itemHeight = res.getDimensionPixelSize(R.dimen.thumb_shelf_height);
    }

    public ShelfBackgroundGalleryView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        Resources res = getResources();
        this.emptyDrawable = res.getDrawable(R.drawable.empty_book);
        this.emptyDrawableHeight = emptyDrawable.getIntrinsicHeight();
        this.emptyDrawableWidth = emptyDrawable.getIntrinsicWidth();
        this.shelfDrawable = res.getDrawable(R.drawable.l_shelves);
        this.shelfHeight = shelfDrawable.getIntrinsicHeight();
        this.itemHeight = res.getDimensionPixelSize(R.dimen.thumb_shelf_height);
    }

    /**
     * The shelf is drawn before the children so the covers sit on top of it. Its bottom edge is
     * a fixed offset below the item height, so the covers rest on the shelf's surface.
     */
    protected void dispatchDraw(Canvas canvas) {
        int width = getWidth();
        // With a cover height of 200, an offset of 10 and a shelf 40 pixels tall, the shelf spans
        // y 170 to 210.
        int bottom = itemHeight + LibraryViewHelper.SHELF_OFFSET_FROM_IMG_BOTTOM;
        int top = bottom - shelfHeight;

        shelfDrawable.setBounds(0, top, width, bottom);
        shelfDrawable.draw(canvas);
        
        if (getCount() == 0) {
            // The empty image is right-aligned, and its bottom edge sits where a cover's bottom
            // would be.
            emptyDrawable.setBounds(width - emptyDrawableWidth, itemHeight
                    - emptyDrawableHeight, width, itemHeight);

            emptyDrawable.draw(canvas);
        }

        // Children are drawn last, so covers appear over the shelf.
        super.dispatchDraw(canvas);
    }

    /**
     * Gallery's own tap handling is replaced without calling super, so a single tap does not
     * perform an item click through the gallery and is reported as not handled.
     */
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }
}
