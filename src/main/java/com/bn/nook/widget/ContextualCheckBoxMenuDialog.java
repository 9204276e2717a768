/*
 * Dialog listing string-resource labels as checkable rows, with close, cancel and done buttons and
 * an optional extra layout inflated into a stub. Title, choice mode and stub layout are only
 * stored by their setters and applied in onCreate, so they must be set before the dialog is first
 * shown. Each label's resource ID is also its row ID and the value kept in mCheckedItems. Row
 * clicks rebuild that list, and done hands it to the listener. The adapter shares the same list
 * object, so recycled rows redraw their check state from it.
 */
package com.bn.nook.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvoro.commonui.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog showing a list of checkable menu items
 */
public class ContextualCheckBoxMenuDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener {
    /**
     * Stays null unless setStubLayout was given a non-zero layout before onCreate; subclasses can
     * reach the extra views through it.
     */
    protected View mInflatedView;
    private List<Integer> mLabels;
    private List<Integer> mIcons;
    private ListView mList;
    /**
     * Applied to the ListView in onCreate; with CHOICE_MODE_NONE, onItemClick toggles rows by hand
     * and updateCheckedItemIds reads the rows themselves.
     */
    private int mChoiceType = ListView.CHOICE_MODE_NONE;
    private int mStubLayout;
    private String mTitle;
    private Button mDoneButton;
    /**
     * The same instance goes to the adapter and is returned by getCheckedItemIds;
     * updateCheckedItemIds clears and refills it in place, so those references stay current.
     */
    private ArrayList<Integer> mCheckedItems = new ArrayList<Integer>();

    public interface OnContextualCheckBoxMenuItemClick {
        public void onItemClick(View view, int id);

        public void onCancel();

        public void onDone(List<Integer> checkedIds);
    }

    /**
     * Each position maps to one label resource; the dialog assigns mChecked after construction,
     * and while it is null every row shows as unchecked.
     */
    private static class MenuOptionAdapter extends BaseAdapter {
        private LayoutInflater mInflater;
        private List<Integer> mValues;
        private List<Integer> mIcons;
        private List<Integer> mChecked;

        public MenuOptionAdapter(Context context, List<Integer> values, List<Integer> icons) {
            mValues = values;
            mIcons = icons;
            mInflater = LayoutInflater.from(context);
        }

        // from BaseAdapter
        public int getCount() {
            return mValues.size();
        }

        // from BaseAdapter
        public Integer getItem(int position) {
            return mValues.get(position);
        }

        // from BaseAdapter
        public long getItemId(int position) {
            // The label resource ID itself is the item ID, so onItemClick passes the listener that
            // resource ID.
            return mValues.get(position);
        }

        // from BaseAdapter
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            if (row == null) {
                row = mInflater.inflate(R.layout.contextual_checkbox_menu_item, parent, false);
            }

            // Rows are recycled, so the check state is restored on each bind from the checked
            // label IDs.
            CheckedTextView rowTextView = (CheckedTextView) row;
            Integer c = getItem(position);
            rowTextView.setChecked(mChecked != null && mChecked.contains(c));

            rowTextView.setText(mInflater.getContext().getString(c));
            rowTextView.setTag(c);

            // icons is null when the labels-only constructor was used; otherwise the constructor
            // has checked there is one icon per label.
            if (mIcons != null) {
                rowTextView.setCompoundDrawablesWithIntrinsicBounds(mIcons.get(position), 0, 0, 0);
            }
            return row;
        }
    }

    /**
     * Leaves labels and listener unset; a subclass must call init before onCreate, since the
     * adapter reads the label list.
     */
    protected ContextualCheckBoxMenuDialog(Context context) {
        super(context);
    }

    public ContextualCheckBoxMenuDialog(Context context, List<Integer> labels, OnContextualCheckBoxMenuItemClick onItemClickListener) {
        super(context);
        init(labels, null, onItemClickListener);
    }

    public ContextualCheckBoxMenuDialog(Context context, List<Integer> labels, List<Integer> icons,
            OnContextualCheckBoxMenuItemClick onItemClickListener) {
        super(context);

        if (labels.size() != icons.size()) {
            throw new IllegalArgumentException("The number of labels should match the number of icons");
        }
        init(labels, icons, onItemClickListener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // transparent window background
        getWindow().setBackgroundDrawable(new ColorDrawable(0));

        setContentView(R.layout.contextual_checkbox_menu);

        MenuOptionAdapter arrayAdapter = new MenuOptionAdapter(getContext(), mLabels, mIcons);
        // The list is shared rather than copied, so updates to mCheckedItems show the next time a
        // row is bound.
        arrayAdapter.mChecked = mCheckedItems;
        mList = (ListView) findViewById(R.id.list);
        mList.setChoiceMode(mChoiceType);
        mList.setAdapter(arrayAdapter);
        mList.setOnItemClickListener(this);

        findViewById(R.id.pd_close).setOnClickListener(this);
        findViewById(R.id.cancel).setOnClickListener(this);
        mDoneButton = (Button) findViewById(R.id.done);
        mDoneButton.setOnClickListener(this);

        TextView title = (TextView) findViewById(R.id.title);
        title.setText(mTitle);

        if (mStubLayout != 0) {
            ViewStub stub = (ViewStub) findViewById(R.id.stub);
            stub.setLayoutResource(mStubLayout);
            mInflatedView = stub.inflate();
        }
    }

    @Override
    public void onClick(View v) {
        // pd_close dismisses directly; cancel and done leave dismissing to the listener.
        int id = v.getId();
        switch (id) {
        case R.id.pd_close:
            dismiss();
            break;

        case R.id.cancel:
            mOnContextualCheckBoxMenuItemClick.onCancel();
            break;

        case R.id.done:
            // The listener receives the live list, so later clicks change what it holds unless it
            // makes a copy.
            mOnContextualCheckBoxMenuItemClick.onDone(getCheckedItemIds());
            break;
        }
    }

    /**
     * Sets a custom title for the dialog.
     *
     * @param title
     */
    public void setCustomTitle(String title) {
        mTitle = title;
    }

    /**
     * Set the choiceMode {@link ListView#setChoiceMode(int)}. Possible values
     * are ListView.CHOICE_MODE_NONE, ListView.CHOICE_MODE_SINGLE and
     * ListView.CHOICE_MODE_MULTIPLE.
     *
     * @param choiceType
     * @see ListView#setChoiceMode(int)
     */
    public void setChoiceType(int choiceType) {
        mChoiceType = choiceType;
    }

    /**
     * Subclasses built with the protected constructor call this too; the listener must be
     * non-null, since the click handlers call it without a check.
     */
    protected void init(List<Integer> labels, List<Integer> icons, OnContextualCheckBoxMenuItemClick onItemClickListener) {
        mLabels = labels;
        mIcons = icons;
        mOnContextualCheckBoxMenuItemClick = onItemClickListener;
    }

    public void setStubLayout(int layout) {
        mStubLayout = layout;
    }

    // from AdapterView.OnItemClickListener
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        final CheckedTextView checkedTextView = (CheckedTextView) view;
        // Without a ListView choice mode the row's check state is flipped by hand; otherwise the
        // ListView has already toggled it.
        if (mChoiceType == ListView.CHOICE_MODE_NONE) {
            checkedTextView.setChecked(!checkedTextView.isChecked());
        }
        // The list is refreshed before notifying, so the listener sees the new state through
        // getCheckedItemIds.
        updateCheckedItemIds();
        mOnContextualCheckBoxMenuItemClick.onItemClick(view, (int) id);
    }

    private OnContextualCheckBoxMenuItemClick mOnContextualCheckBoxMenuItemClick;

    /**
     * Updates the checked IDs for all rows, including rows scrolled out of view.
     */
    public void updateCheckedItemIds() {
        ArrayList<Integer> checked = new ArrayList<Integer>();
        for (int i = 0; i < mLabels.size(); i++) {
            // A row out of view keeps the state it was last reported with.
            View row = mList.getChildAt(i - mList.getFirstVisiblePosition());
            boolean isChecked;
            // In a ListView choice mode the ListView tracks every position, so its state is used
            // even for rows that are not visible.
            if (mChoiceType != ListView.CHOICE_MODE_NONE) {
                isChecked = mList.isItemChecked(i);
            } else if (row != null) {
                isChecked = ((CheckedTextView) row).isChecked();
            } else {
                isChecked = mCheckedItems.contains(mLabels.get(i));
            }
            if (isChecked) {
                checked.add(mLabels.get(i));
            }
        }
        mCheckedItems.clear();
        mCheckedItems.addAll(checked);
    }

    public List<Integer> getCheckedItemIds() {
        return mCheckedItems;
    }

    /**
     * Only valid after onCreate has looked up the button.
     */
    public void setDoneEnable(boolean isEnabled) {
        mDoneButton.setEnabled(isEnabled);
    }
}
