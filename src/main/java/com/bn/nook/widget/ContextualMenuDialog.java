/*
 * Dialog showing menu items, each a string resource with an optional icon and an enabled or
 * disabled status, and reporting a tap on an enabled item to a listener. An item's string resource
 * ID is also its adapter item ID, so that is the id the listener receives. The dialog closes on
 * any item tap, on a touch outside its content area, and when its window loses focus. The theme
 * comes from mColorType when the dialog is created, so setColorType must be called before it is
 * first shown.
 */
package com.bn.nook.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.util.ColorType;
import com.bn.nook.util.StyleUtilities;
import com.lorvoro.commonui.R;

import java.util.List;

/**
 * Dialog showing a list of contextual menu items
 */
public class ContextualMenuDialog extends Dialog implements AdapterView.OnItemClickListener {

    /**
     * Any status other than STATUS_DISABLED counts as enabled; items built without a status get 0,
     * which is STATUS_ENABLED.
     */
    public static final int STATUS_ENABLED = 0;
    public static final int STATUS_DISABLED = 1;

    public static class MenuItem {
        private int mIconRes;
        private int mStringRes;
        private int mStatus;

        public MenuItem() {

        }

        public MenuItem(int stringRes) {
            mStringRes = stringRes;
        }

        public MenuItem(int stringRes, int status) {
            mStringRes = stringRes;
            mStatus = status;
        }

        public MenuItem(int stringRes, int status, int iconRes) {
            mStringRes = stringRes;
            mStatus = status;
            mIconRes = iconRes;
        }

        public int getIconRes() {
            return mIconRes;
        }

        public int getStringRes() {
            return mStringRes;
        }

        public int getStatus() {
            return mStatus;
        }

        public void setStringRes(int stringRes) {
            mStringRes = stringRes;
        }

        public void setStatus(int status) {
            mStatus = status;
        }
    }

    public interface OnContextualMenuItemClick {
        public void onItemClick(View view, int id);
    }

    private static class MenuOptionAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<MenuItem> mItems;

        public MenuOptionAdapter(Context context, List<MenuItem> items) {
            mItems = items;
            mInflater = LayoutInflater.from(context);
        }

        // from BaseAdapter
        public int getCount() {
            return mItems.size();
        }

        // from BaseAdapter
        public MenuItem getItem(int position) {
            return mItems.get(position);
        }

        // from BaseAdapter
        public long getItemId(int position) {
            // The label resource ID is the row ID, so two items with the same label report the
            // same id.
            return mItems.get(position).getStringRes();
        }

        // from BaseAdapter
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = mInflater.inflate(R.layout.contextual_menu_item, parent, false);
            }

            MenuItem item = getItem(position);
            TextView rowTextView = (TextView) row;
            int c = item.getStringRes();

            rowTextView.setText(mInflater.getContext().getString(c));

            // Disabled rows are only drawn grey; they still take clicks, and onItemClick is where
            // they are ignored.
            if (item.getStatus() == STATUS_DISABLED) {
                rowTextView.setTextColor(Color.LTGRAY);
            }

            int iconRes = item.getIconRes();
            // 0 means no icon, which is the value for items built without one.
            if (iconRes > 0) {
                rowTextView.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            }

            rowTextView.setTag(c);

            return row;
        }
    }

    private ViewGroup mContent;
    private int mColorType = ColorType.GREY;
    private Rect mRect = new Rect();
    private List<MenuItem> mItems;
    private OnContextualMenuItemClick mOnContextualMenuItemClick;

    public ContextualMenuDialog(Context context, List<MenuItem> items, OnContextualMenuItemClick onItemClickListener) {
        super(context);

        mItems = items;
        mOnContextualMenuItemClick = onItemClickListener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set on the context before the layout is inflated, so the views take their
        // styling from it.
        getContext().setTheme(StyleUtilities.getThemeResource(mColorType));
        super.onCreate(savedInstanceState);

        setContentView(R.layout.contextual_menu);

        mContent = (ViewGroup) findViewById(R.id.content);

        MenuOptionAdapter arrayAdapter = new MenuOptionAdapter(getContext(), mItems);
        ListView list = (ListView) findViewById(R.id.list);
        list.setAdapter(arrayAdapter);
        list.setOnItemClickListener(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (!hasFocus) {
            dismiss();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Compares a touch-down with the content's drawing rect, which spans 0..width and
        // 0..height when the content is not scrolled; a point outside it dismisses. Returning
        // false leaves the event unconsumed.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mContent.getDrawingRect(mRect);
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (!mRect.contains(x, y)) {
                dismiss();
            }
        }
        return false;
    }

    // from AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Items are looked up by position in the same list given to the adapter.
        MenuItem item = mItems.get(position);
        if (item.getStatus() != STATUS_DISABLED) {
            mOnContextualMenuItemClick.onItemClick(view, (int) id);
        }

        // The dialog closes after every tap, including taps on disabled items.
        dismiss();
    }

    /**
     * Sets the color type used to pick the dialog theme.
     *
     * @param colorType
     * @see com.bn.nook.util.StyleUtilities#getThemeResource(int)
     */
    public void setColorType(int colorType) {
        mColorType = colorType;
    }
}
