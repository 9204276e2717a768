package com.bn.nook.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * Adds one extra trailing row after the wrapped adapter's items. That row shows a pending view
 * while more data is expected, or an error view once hasError is true.
 */
public abstract class EndlessAdapter extends AdapterWrapper {

  private View mPendingView = null;
  private View mErrorView = null;
  private int mPendingResource = -1;
  private int mErrorResource = -1;

  private Context mContext;
	
  /**
   * Constructor wrapping a supplied ListAdapter
   * sets displayed views for default pending state 'mPendingResource' and for when the wrapped adapter's data retrieving state has thrown an error: 'mErrorResource'.
   */
  public EndlessAdapter(Context context, ListAdapter wrapped, int pendingResource, int errorResource) {
    super(wrapped);
    mContext = context;
    mPendingResource = pendingResource;
    mErrorResource = errorResource;
  }
	
  @Override
  public int getCount() {
    // The extra row exists only while more data is expected or an error is showing. Otherwise the
    // count equals the wrapped adapter's count.
    if (hasMoreData() || hasError()) {
      return (super.getCount() + 1);
    }
    return (super.getCount());
  }
	
  @Override
  public int getItemViewType(int position) {
    if (position == getWrappedAdapter().getCount()) {
      // Returning -1 (IGNORE_ITEM_VIEW_TYPE) keeps the extra row out of view recycling. The single
      // cached pending or error view is therefore never handed back as convertView.
      return (-1);
    } else {
      return (super.getItemViewType(position));
    }
  }
	
  @Override
  public int getViewTypeCount() {
    // One extra type is reserved for the extra row.
    return (super.getViewTypeCount() + 1);
  }
	
  @Override 
  public View getView(int position, View convertView, ViewGroup parent) {
    if (position == super.getCount()) {
      // Fetching starts whenever the extra row is bound, so onFetchMoreData can be called
      // repeatedly and must tolerate calls while a fetch is in progress.
      if(hasMoreData() && !hasError()){
        onFetchMoreData();
      }
      return (hasError() ? getErrorView(parent) : getPendingView(parent));
    } else {
      return (super.getView(position, convertView, parent));
    }
  }
	
  /**
   * Inflates the View for pending state
   */
  protected View getPendingView(ViewGroup parent) {    
    if(mPendingView == null){
      LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mPendingView = inflater.inflate(mPendingResource, parent, false);
    }else{
      // toggle visibility to refresh the reused pending view
      mPendingView.setVisibility(View.INVISIBLE);
      mPendingView.setVisibility(View.VISIBLE);
    }      
    return (mPendingView);
  }
	
  /**
   * Inflates the View for an error state
   */
  protected View getErrorView(ViewGroup parent) {
    if(mErrorView == null){
      LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      mErrorView = inflater.inflate(mErrorResource, parent, false);
    }      
    return (mErrorView);
  }

  protected Context getContext(){
    return mContext;	
  }

  /**
   * Pending/Error state
   */
  protected abstract boolean hasMoreData();

  /**
   * Pending/Error state
   */
  protected abstract boolean hasError();

  /**
   * Start or Re-start the data retrieval effort for diplaying more items in list view. 
   */
  protected abstract void onFetchMoreData();

}
