/*
 * Turns a table of {string resource id, row id} pairs into adapter rows. The constructor resolves
 * each kept string once and fills two parallel lists indexed by position. getCount, getItem and
 * getItemId read those lists, while getView inflates or reuses a row and writes the string into a
 * TextView.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lorvoro.commonui.R;

import java.util.ArrayList;

/**
 * Adapter built from pairs of {string resource id, row id}. Each string resource is
 * displayed as an item and its row id is reported as the item id. Pairs whose row id
 * is listed in the exclude list are skipped.
 */
public class StringResourceArrayAdapter extends BaseAdapter {
    /**
     * Parallel to mRowIds: index i of both lists belongs to the same kept pair.
     */
    private ArrayList<CharSequence> mStrings;
    private ArrayList<Long> mRowIds;
    private LayoutInflater mInflater;
    private int mResource;
    /**
     * Zero means the row view itself is the TextView; otherwise this is the id of a TextView
     * inside the row.
     */
    private int mTextViewId;

    public StringResourceArrayAdapter(Context context, int[][] resIdRowIdPairs,
            int...excludesRowIds) {
        // Text view id 0 means the default layout's root must itself be a TextView.
        this(context, R.layout.simple_dropdowntextview_list_item, 0, resIdRowIdPairs, excludesRowIds);
    }
    
    public StringResourceArrayAdapter(Context context, int textViewResourceId, int[][] resIdRowIdPairs,
            int...excludesRowIds) {
        // The given id is used as the layout to inflate, with text view id 0, so that layout's
        // root must be a TextView.
        this(context, textViewResourceId, 0, resIdRowIdPairs, excludesRowIds);
    }

    public StringResourceArrayAdapter(Context context, int resource, int textViewResourceId, int[][] resIdRowIdPairs,
            int...excludesRowIds) {
        
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mTextViewId = textViewResourceId;
        mResource = resource;
        // Capacity is an upper bound; excluded pairs leave the lists shorter.
        mStrings = new ArrayList<CharSequence>(resIdRowIdPairs.length);
        mRowIds = new ArrayList<Long>(resIdRowIdPairs.length);
        for (int[] resIdIndexPair : resIdRowIdPairs) {
            boolean addThisRow = true;
            // Example: pairs {a,1},{b,2},{c,3} with exclude 2 give position 0 = a with id 1 and
            // position 1 = c with id 3.
            for (int excludeRowId : excludesRowIds) {
                if (excludeRowId == resIdIndexPair[OFFSET_ROW_ID]) {
                    addThisRow = false;
                    break;
                }
            }
            
            if (addThisRow) {
                mStrings.add(context.getText(resIdIndexPair[OFFSET_RES_ID]));
                mRowIds.add(Long.valueOf(resIdIndexPair[OFFSET_ROW_ID]));
            }
        }
    }

    public int getCount() {
        return mStrings.size();
    }

    public CharSequence getItem(int position) {
        return mStrings.get(position); 
    }
 
    public long getItemId(int position) {
        return mRowIds.get(position);
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    /**
     * @see android.widget.SpinnerAdapter#getView(int, View, ViewGroup)
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        
        // A recycled view already has the right layout, so only its text is replaced below.
        if (convertView == null) {
            view = mInflater.inflate(mResource, parent, false);
        } else {
            view = convertView;
        }

        TextView text;

        try {
            if (mTextViewId == 0) {
                text = (TextView) view;
            } else {
                text = (TextView) view.findViewById(mTextViewId);
            }
        } catch (ClassCastException e) {
            Log.e("ArrayAdapter", "You must supply a resource ID for a TextView");
            throw new IllegalStateException(
                    "ArrayAdapter requires the resource ID to be a TextView", e);
        }

        text.setText(mStrings.get(position));

        return view;
    }
    
    /**
     * Each pair must hold at least two elements, or reading OFFSET_ROW_ID throws
     * ArrayIndexOutOfBoundsException.
     */
    public static final int OFFSET_RES_ID   = 0;
    public static final int OFFSET_ROW_ID   = 1;
}
