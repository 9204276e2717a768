package com.bn.nook.widget;

import android.content.Context;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A popup window that has custom contents to display the items in the drop down
 * menu.
 */
public class DropDownPopup extends PopupWindow {

    /**
     * Creates a new focusable popup window to be used for drop down menus, sized
     * to the measured size of the given content view.
     * 
     * @param context Activity we're associated with.
     * @param view the content of the popup.
     */
    public DropDownPopup(Context context, View view) {
        super(context);
        setContentView(view);
        setFocusable(true);
        // Measuring with UNSPECIFIED lets the content take its natural size, so the popup is fixed
        // to that size once and does not follow later changes to the content.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        setHeight(view.getMeasuredHeight());
        setWidth(view.getMeasuredWidth());
    }
}
