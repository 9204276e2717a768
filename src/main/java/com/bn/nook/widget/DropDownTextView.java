package com.bn.nook.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.lorvoro.commonui.R;

/**
 * A view that displays a LinearLayout with a description label on the left and a
 * button containing the currently selected drop down menu item that when pressed
 * expands a drop down menu of choices.
 * <p>
 * A new Adapter can be set to the list view, which allows you to dynamically update
 * the list of choices.
 * <p>
 * To properly manage this view the views consumer is responsible for setting the 
 * entries of the view via setEntries() or the view will appear empty. 
 * <p>
 * Additionally the views consumer can respond to item clicks via a listener set
 * with setOnItemClickListener().
 * 
 */
public class DropDownTextView extends LinearLayout {
	
	/**
	 * Example: a 200 px wide button gives a 204 px wide popup. The width is only set on the first
	 * click, so later changes to the button width do not resize the popup.
	 */
	private static final int BORDER_SIZE_DIFFERENCE = 4;			// Number of pixels added to the button width to get the popup width.
	private static final int DISMISSAL_DELAY_MS = 500;
	private TextView mDescriptionView;					// Description label shown before the button.
	private AdapterView.OnItemClickListener mClickListener;  // Consumer of this class can set a click listener for the drop down.
	private ListView mListViewContentsWindow;
	private PopupWindow mDropDownWindow;
	private Button mCurrentChoiceButton;
	private int mEntriesLayoutId;
	
	public DropDownTextView(Context context) {
		this(context, null);
	}

	public DropDownTextView(Context context, AttributeSet attrs) {
	    super(context, attrs);

	    TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.DropDownTextView);
	    mEntriesLayoutId = ta.getResourceId(R.styleable.DropDownTextView_entriesLayout, R.layout.simple_dropdowntextview_list_item);
	    int buttonWidth = ta.getDimensionPixelSize(R.styleable.DropDownTextView_dropDownButtonWidth, 0);
	    CharSequence description = ta.getText(R.styleable.DropDownTextView_dropDownDescription);
	    CharSequence entries[] = ta.getTextArray(R.styleable.DropDownTextView_entries);
	    ta.recycle();

	    setGravity(Gravity.CENTER);

	    // build our description textview
	    setDescription(description);

	    // build our button to our current selection.
	    mCurrentChoiceButton = new Button(context);
	    mCurrentChoiceButton.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);
	    mCurrentChoiceButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.dropdown_button_arrow, 0);
	    if (buttonWidth > 0) {
			setButtonWidth(buttonWidth);
	    }
	    addView(mCurrentChoiceButton);
	    
	    // Build the list view associated with this drop down.
	    mListViewContentsWindow = new ListView(getContext());
		mListViewContentsWindow.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

	    // Finally, build the popup window that will contain the contents of this menu.
	    mDropDownWindow = new PopupWindow(mListViewContentsWindow);
	    mDropDownWindow.setFocusable(true);
	    mDropDownWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.btn_menu));

	    // Anytime our button menu is ready to receive a click we want to display the drop menu.
	    mCurrentChoiceButton.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View buttonView) {
	        	// The width is computed lazily because the button has no laid-out width until
	        	// after layout. A width of zero or less means it has not been set yet.
	        	if (mDropDownWindow.getWidth() <= 0) {
		        	int width = mCurrentChoiceButton.getWidth() + BORDER_SIZE_DIFFERENCE;
		        	mDropDownWindow.setWidth(width);
		        	// A width spec of 0 keeps the explicit width set above, while the height wraps
		        	// the list.
		        	mDropDownWindow.setWindowLayoutMode(0, ViewGroup.LayoutParams.WRAP_CONTENT);
	        	}
	        	
	        	// Setup the current drop down menu selection.
	        	int selection = mListViewContentsWindow.getCheckedItemPosition();
	        	// getCheckedItemPosition is negative when nothing is checked. Only a real checked
	        	// row is scrolled into view.
	        	if (selection >= 0) {
	        		mListViewContentsWindow.setSelection(selection);
	        	}
	        	
	          // The offsets shift the popup 2 px left and 10 px down from the button's anchor
	          // corner.
	          mDropDownWindow.showAsDropDown(buttonView, -2, 10);
	        }
	    });

	    mListViewContentsWindow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView parent, View v, int position, long id) {
				// The popup is dismissed before the consumer listener runs, so the listener sees
				// the list already closed and the button already showing the new label.
				mDropDownWindow.dismiss();
				mCurrentChoiceButton.setText(parent.getItemAtPosition(position).toString());
				if (mClickListener != null) {
					mClickListener.onItemClick(parent, v, position, id);
				}
			}
		  });

	    // If the XML gives no entries, no adapter is set and the button stays empty until
	    // setEntries or setAdapter is called.
	    if (entries != null)
	    	setEntries(entries);
	  }

	public void setDescription(CharSequence description)
	{
	    // A null description removes the label view entirely rather than leaving it empty. A later
	    // non-null value creates the label again.
	    if (description == null)
	    {
	      if (mDescriptionView != null)
	      {
	        removeView(mDescriptionView);
	        mDescriptionView = null;
	      }
	    } else {
	      if (mDescriptionView == null)
	      {
	        mDescriptionView = new TextView(getContext());
	        mDescriptionView.setPadding(10, 0, 10, 0);
	        // Index 0 keeps the label before the button, even when the label is recreated after
	        // the button was added.
	        addView(mDescriptionView, 0);
	      }
	      mDescriptionView.setText(description);
	    }
	}

	public void setButtonText(CharSequence chars) {
		mCurrentChoiceButton.setText(chars);
	}
	
	public CharSequence getButtonText() {
		return mCurrentChoiceButton.getText();
	}

	/**
	 * Sets the width of the button, which also determines the width of the popup
	 * that displays the options of this dropdown.
	 */
	public void setButtonWidth(int width) {
		mCurrentChoiceButton.setWidth(width);
	}
	
	/**
	 * Set the background of the popup that shows the elements of the drop down
	 * list when expanded.
	 */
	public void setPopupBackground(int resid)
	{
		mDropDownWindow.setBackgroundDrawable(getResources().getDrawable(resid));
	}
	  
	public void setPopupBackground(Drawable drawable)
	{
	    mDropDownWindow.setBackgroundDrawable(drawable);
	}

	/**
	 * Set the elements of the view to the array.
	 */
	public void setEntries(CharSequence entries[]) {
		if (entries == null)
	    	setAdapter(null);
		else 
			setAdapter(new ArrayAdapter<CharSequence>(getContext(), mEntriesLayoutId, entries));
	}
	
	public void setAdapter(ListAdapter adapter) {
		// Save this as we lose it when we change the adapter.
		int oldSelection = mListViewContentsWindow.getCheckedItemPosition();
		long oldSelectionId = 0;
		if (oldSelection >= 0)
			oldSelectionId = mListViewContentsWindow.getItemIdAtPosition(oldSelection);

		mListViewContentsWindow.setAdapter(adapter);

		// A null adapter, or an adapter with no item at position 0, leaves nothing checked.
		if (adapter == null) {
			// If we change our adapter and set it to nothing, clear the button text.
			mCurrentChoiceButton.setText("");
		} else {
			// Restore our element selection.
			if (oldSelection >= 0)
				setChosenItemId(oldSelectionId);
			else
				// Just pick the first one to display.
				setChosenItem(0);
		}
	}

	/**
	 * Sets a listener that is notified when an item of the drop down is clicked.
	 */
	public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
		mClickListener = listener;
	}

	/**
	 * Sets the current dropdown choice to the provided one by position. The 
	 * Button will set its name to the item, but the popup is not dismissed.   This
	 * method will properly support dynamic updating of the elements in the drop down.
	 */
	public void setChosenItem(int position) {
		// Ensure we have an item at that postion.
		Object object = mListViewContentsWindow.getItemAtPosition(position);
		
		// Don't select an item that doesn't have content.
		if (object != null) {
			mCurrentChoiceButton.setText(object.toString());
			mListViewContentsWindow.setItemChecked(position, true);
		}
	}

	/**
	 * Sets the current dropdown choice to the provided one by id. The Button
	 * will set its name to the item, but the popup is not dismissed.   This
	 * method will properly support dynamic updating of the elements in the drop down.
	 */
	public void setChosenItemId(long id) {
		ListAdapter adapter = mListViewContentsWindow.getAdapter();
		if (adapter != null) {
			int size = adapter.getCount();
			for (int i = 0; i < size; i++) {
				// No break follows a match, so if several items share the id, the last match wins.
				if (id == adapter.getItemId(i)) {
					setChosenItem(i);
				}
			}
		}
	}
	
	public void dismissDropDown() {
		mDropDownWindow.dismiss();
	}

}
