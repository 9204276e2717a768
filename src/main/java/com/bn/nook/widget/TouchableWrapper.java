package com.bn.nook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A wrapper for touchable, non-control views.
 * This ensures that views can be touched even when they aren't clickable.
 * The single wrapped child is made non-focusable and non-clickable and
 * mirrors the wrapper's drawable state.
 */
public class TouchableWrapper extends LinearLayout {
    
    public TouchableWrapper(Context context)  {
        super(context);
        init();
    }

    public TouchableWrapper(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }
    
    private void init() {
        setGravity(Gravity.CENTER);
        setFocusableInTouchMode(false);
        setClickable(true);
        setFocusable(true);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        setupChild();
    }
    
    private void setupChild() {
        int childCount = getChildCount();        
        // Checked on every attach, so a wrapper with zero or several children fails when shown.
        if (childCount != 1) {
            throw new IllegalArgumentException(
                TouchableWrapper.class.getSimpleName() +
                " must wrap one child! Currently wrapping: " + childCount);
        }
        
        View child = getChildAt(0);
        child.setFocusable(false);
        child.setFocusableInTouchMode(false);
        child.setClickable(false);
        // The child takes its pressed and focused look from the wrapper, since only the wrapper
        // receives touches.
        child.setDuplicateParentStateEnabled(true);
        
        // Removing and re-adding the child makes the duplicate-state setting take effect on the
        // current child.
        removeAllViews();
        addView(child);
    }    
    
    /**
     * Not read anywhere in this class.
     */
    private static final boolean SHOW_TOUCHABLE_AREA = false;    
}
