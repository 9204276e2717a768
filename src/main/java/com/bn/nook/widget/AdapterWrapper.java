package com.bn.nook.widget;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * A ListAdapter that hands every call to the adapter it wraps. Subclasses override the calls they
 * change and reach the wrapped adapter through super or getWrappedAdapter.
 */
public class AdapterWrapper implements ListAdapter {

    /**
     * Must not be null; every call goes to it.
     */
    private final ListAdapter mWrapped;

    public AdapterWrapper(ListAdapter wrapped) {
        mWrapped = wrapped;
    }

    public ListAdapter getWrappedAdapter() {
        return mWrapped;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return mWrapped.areAllItemsEnabled();
    }

    @Override
    public boolean isEnabled(int position) {
        return mWrapped.isEnabled(position);
    }

    @Override
    public void registerDataSetObserver(DataSetObserver observer) {
        // Observers go to the wrapped adapter, so its change notices reach the list directly.
        mWrapped.registerDataSetObserver(observer);
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        mWrapped.unregisterDataSetObserver(observer);
    }

    @Override
    public int getCount() {
        return mWrapped.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mWrapped.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mWrapped.getItemId(position);
    }

    @Override
    public boolean hasStableIds() {
        return mWrapped.hasStableIds();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return mWrapped.getView(position, convertView, parent);
    }

    @Override
    public int getItemViewType(int position) {
        // A subclass adding view types must override this and getViewTypeCount together, keeping
        // every type in 0 to count minus 1.
        return mWrapped.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return mWrapped.getViewTypeCount();
    }

    @Override
    public boolean isEmpty() {
        // Counted through getCount, so rows that a subclass adds count too.
        return getCount() == 0;
    }
}
