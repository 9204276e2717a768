/*
 * Lists every item that can go on one shelf as checkable rows, records which rows the user
 * flipped, and on OK writes those changes through the DAO in an AsyncTask behind a progress dialog
 * before closing. The header buttons open managed dialogs that rename or delete the shelf, and the
 * dialog callbacks call back into the DAO. onStart loads the shelf's current item ids before
 * installing a fresh cursor, because binding a row reads those ids. onStop closes that cursor.
 * Pending changes are kept by list position, not by item id, until OK is pressed.
 */
package com.bn.nook.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.nook.library.model.LibraryDao;
import com.bn.nook.library.model.LibraryItemCursor;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.util.Usage;

import java.util.ArrayList;
import java.util.Collections;

/**
 * An activity that allows the user to select items that will be part of the shelf.
 *
 */
public class LibraryShelfActivity extends Activity {

	private static final String		TAG = LibraryShelfActivity.class.getSimpleName();

    private static final int		DLG_TYPE_SHELF_UPDATE_PROGRESS	= 0;
	private static final int		DLG_TYPE_SHELF_RENAME	= 1;
	private static final int		DLG_TYPE_SHELF_REMOVE	= 2;

	private LibraryDao				dao;
	
	private String					shelfName;
	private String					shelfId;
	private ListView				listView;
	private ShelvableItemsAdapter	shelvableItemsAdapter;
	/**
	 * Maps list position to the new state, 1 checked or 0 unchecked. A position that is absent
	 * means the row still shows its stored shelf state.
	 */
	private SparseIntArray			toggledItems = new SparseIntArray();
	/**
	 * Item ids for the entries of toggledItems, in the same index order as keyAt. It is filled on
	 * the UI thread just before the background write.
	 */
	private String[]				toggledItemIds;
	/**
	 * Ids already on the shelf, or null when the shelf has none. getChecked searches this list
	 * with Collections.binarySearch, which answers correctly only if the list is in ascending
	 * string order.
	 */
	private ArrayList<String>		shelfItemIds;

	@Override
    protected void onCreate(Bundle				savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		dao = LibraryApplication.getDao();
        
		Intent					intent = getIntent();

		// Either extra is null if the caller did not supply it. Both are passed straight to the
		// DAO and to the usage log.
		shelfName = intent.getStringExtra("shelf_name");
		shelfId = intent.getStringExtra("shelf_id");

		setContentView(R.layout.manage_shelf);

		listView = (ListView) findViewById(R.id.shelvable_item_list);
		
		shelvableItemsAdapter = new ShelvableItemsAdapter();
		listView.setAdapter(shelvableItemsAdapter);
		listView.setOnItemClickListener(new CheckBoxListener()); 
		
		setupHeaderActions(findViewById(R.id.manage_shelf_header));
		
		setupFooterActions(findViewById(R.id.manage_shelf_footer));
		
		// Setup handler for async. work so UI won't be blocked.
		HandlerThread bgHandlerThread = new HandlerThread(TAG + " - BG");
		bgHandlerThread.start();
		bgHandler = new Handler(bgHandlerThread.getLooper());
		
		// The usage entry is the id and the name joined by ';'.
		Usage.log(this, Usage.Library__shelf_edit, shelfId + ";" + shelfName);
	}
	
    @Override
    protected void onStart() {
        super.onStart();
    	// Reloaded on every start so rows reflect the stored shelf. This must come before
    	// changeCursor, since binding reads shelfItemIds.
    	shelfItemIds = queryShelfItemIds();
    	shelvableItemsAdapter.changeCursor(queryShelvableItems());
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        
        CursorAdapter adapter = shelvableItemsAdapter;
        Cursor c = adapter.getCursor(); 
        // The cursor is closed here and replaced by a new query in the next onStart.
        c.close();
    }
	
	private Handler bgHandler;
	
    @Override
    protected void onDestroy() {
    	Handler h = bgHandler;
    	// Stops the looper of the thread started in onCreate so the thread can end.
    	h.getLooper().quit();
    	
    	super.onDestroy();
    }
    
    
	@Override
	public void onAttachedToWindow() {
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
	}
	
	private void setupHeaderActions(View header) {
		TextView shelfNameField = (TextView) header.findViewById(R.id.shelf_name);
		shelfNameField.setText(shelfName);
		
		View renameBtn = header.findViewById(R.id.manage_shelf_rename_btn);
		renameBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DLG_TYPE_SHELF_RENAME);
			}
		});
		
		View removeBtn = header.findViewById(R.id.manage_shelf_remove_btn);
		removeBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialog(DLG_TYPE_SHELF_REMOVE);
			}
		});
	}
	
	private void setupFooterActions(View footer) {
		// Set "Cancel" onClickListener
		View cancelBtn = footer.findViewById(R.id.manage_shelf_cancel_btn);
        cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		
		// Set "OK" onClickListener
        View okBtn = footer.findViewById(R.id.manage_shelf_ok_btn);
        okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Create an AsyncTask so that the long-running work doesn't block the UI
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						super.onPreExecute();
						
						// Sized from toggledItems, so pressing OK with no toggles gives an empty
						// array. The background step then writes nothing, but the progress dialog
						// still shows and the activity still finishes.
						toggledItemIds = new String[toggledItems.size()];
						for (int i = 0; i < toggledItemIds.length; i++) {
							toggledItemIds[i] = shelvableItemsAdapter.getShelvableItemId(toggledItems.keyAt(i));
						}
						
						showDialog(DLG_TYPE_SHELF_UPDATE_PROGRESS);
					}
					
					@Override
					protected Void doInBackground(Void... params) {
						updateShelfIfNeeded();
						
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						super.onPostExecute(result);
						
						// Runs only after doInBackground has returned, so every insert and delete
						// is done before the activity closes.
						finish();
					}
				};
				
				task.execute();
			}
		});
	}
	
	/**
	 * Runs on the AsyncTask worker thread. Only rows the user flipped are touched. For example,
	 * {4→1} inserts the item at row 4 into the shelf, and {4→0} deletes it.
	 */
	private void updateShelfIfNeeded() {
		final int 			count = toggledItems.size();
		
		for (int i = 0; i < count; i++) {
			// Keys are list positions, not item ids, so the ids were looked up through the
			// adapter's cursor on the UI thread before this task started, in the same order.
			final int 		position = toggledItems.keyAt(i);
			final boolean 	checked = toggledItems.get(position) == 1;
			final String 	itemId = toggledItemIds[i];
			
			if (checked) {
				dao.insertShelfItem(this, shelfId, itemId);
			} else {
				dao.deleteShelfItem(this, shelfId, itemId);
			}
		}
	}
	
	/**
	 * Deletes the shelf and logs it. The caller finishes the activity afterwards.
	 */
	private void onRemove() {
		dao.deleteShelf(this, shelfId);
		
		Usage.log(this, Usage.Library__shelf_delete, shelfId);
	}
	
	/**
	 * Returns true only when the DAO reports success. A false result and a
	 * SQLiteConstraintException both leave success false. The finally block then shows the "name
	 * exists" alert, which it also does before any other exception propagates.
	 */
	private boolean onRename(String newName) {
		boolean success = false;
		
		try {
			success = dao.renameShelf(this, shelfId, newName);
			
			if (success) {
				// Kept in the field so the next onPrepareDialog fills the rename box with the new
				// name.
				shelfName = newName;
				
				TextView shelfNameField = (TextView) findViewById(R.id.shelf_name);
				shelfNameField.setText(shelfName);
				
				Usage.log(this, Usage.Library__shelf_rename, shelfId + ";" + newName);
			}
			
		} catch (SQLiteConstraintException ex) {
			success = false;
		} finally {
			if (!success) {
				createAlertDialog(getString(R.string.shelf_name_exists_msg, newName),
						getString(R.string.shelf_name_exists_title)).show();
			}
		}
		
		return success;
	}
	private Dialog createAlertDialog(String txt, String title) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(title);
		builder.setMessage(txt);
		builder.setNeutralButton(R.string.action_ok, null);
		
		return builder.create();
	}
	
	private Cursor queryShelvableItems() {
		return dao.queryShelvableItems(this, shelfId);
	}
	
	/**
	 * Reads column 0 of each row as an item id. It returns null, not an empty list, for an empty
	 * or null cursor; for a null cursor len is -1. The cursor is closed in finally even if reading
	 * throws.
	 */
	private ArrayList<String> queryShelfItemIds() {
		ArrayList<String> itemIds;
		
		Cursor c = null;
		
		try {
			c = dao.queryShelfItemIds(this, shelfId);
			
			final int len = c != null ? c.getCount() : -1;

			if (len > 0) {
				itemIds = new ArrayList<String>(len);
			
				while (c.moveToNext()) {
					itemIds.add(c.getString(0));
				}
			} else {
				itemIds = null;
			}
			
		} finally {
			if (c != null) {
				c.close();
			}
		}
		
		return itemIds;
	}
	
	/**
	 * With managed dialogs, each id is built once here and then reused, so per-showing state goes
	 * in onPrepareDialog. Any other id throws.
	 */
	@Override
	protected Dialog onCreateDialog(int type) {
		Dialog dlg;
		
		switch (type) {
		case DLG_TYPE_SHELF_UPDATE_PROGRESS:
			dlg = createProgressDialog("Updating Shelf ...", null);
			break;
			
		case DLG_TYPE_SHELF_RENAME:
			dlg = createRenameShelfDialog();
			break;
			
		case DLG_TYPE_SHELF_REMOVE:
			dlg = createRemoveShelfConfirmationDialog();
			break;
		default:
			throw new IllegalArgumentException("Invalid dialog type: " + type);
		}
		
		return dlg;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		if (id == DLG_TYPE_SHELF_RENAME) {
			EditText	txtBox = (EditText) dialog.findViewById(R.id.shelf_name_input);
			txtBox.setText(shelfName);
			// Puts the text cursor after the current name, so typing appends to it.
			txtBox.setSelection(shelfName.length());
		}
		
		super.onPrepareDialog(id, dialog);
	}
	
	private Dialog createProgressDialog(String message, String title) {
		ProgressDialog dlg = new ProgressDialog(this);
		// Not cancelable, so Back cannot dismiss it while the shelf writes run.
		dlg.setCancelable(false);
		dlg.setIndeterminate(true);
		dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		
		dlg.setMessage(message);
		
		if (title != null) {
			dlg.setTitle(title);
		}
		
		return dlg;
	}
	
	private Dialog createRenameShelfDialog() {
		final Dialog dialog = new Dialog(this, R.style.lib_input_dialog);
		dialog.setContentView(R.layout.shelf_name_input);
		// Pins the dialog at y = 200 from the top, centered horizontally.
		LibraryViewHelper.forceWindowPosition(dialog.getWindow(), 200);

		((TextView)dialog.findViewById(R.id.title)).setText(R.string.my_shelves_rename_shelf);
		
		final Button okBtn = (Button) dialog.findViewById(R.id.manage_shelf_ok_btn);
		final Button cancelBtn = (Button) dialog.findViewById(R.id.manage_shelf_cancel_btn);
		final EditText inputField = (EditText) dialog.findViewById(R.id.shelf_name_input);
		
		okBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This local name hides the field. A blank or whitespace-only entry comes back
				// null and triggers the toast. When onRename fails, the dialog stays open so the
				// user can edit the name.
				String shelfName = getShelfNameInput(dialog);
				
				if (!TextUtils.isEmpty(shelfName)) {
					if (onRename(shelfName)) {
						hideKeyboard(inputField);
						dismissDialog(DLG_TYPE_SHELF_RENAME);
					}
				} else {
					Toast.makeText(LibraryShelfActivity.this, "Invalid shelf name", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideKeyboard(inputField);
				dismissDialog(DLG_TYPE_SHELF_RENAME);
			}
		});
		
		inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textField, int actionId, KeyEvent event) {
				hideKeyboard(textField);
				// Returning false lets the editor still run its default action after the keyboard
				// is hidden.
				return false;
			}
		});
		return dialog;
	}
	
	private Dialog createRemoveShelfConfirmationDialog() {
		final AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setTitle(R.string.my_shelves_remove_shelf);
		builder.setMessage(R.string.manage_shelf_confirm_remove);
		builder.setPositiveButton(R.string.my_shelves_ok,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) {
				// The shelf is deleted before finish, so the activity never shows a shelf that no
				// longer exists.
				onRemove();
				finish();
			}
			
		});
		builder.setNegativeButton(R.string.my_shelves_cancel,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog,
					int which) { }
			
		});
		
		return builder.create();
	}
	
	private void hideKeyboard(View textField) {
		final InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(textField.getWindowToken(), 0);
	}

	/**
	 * Trims the entry, so " Fiction " becomes "Fiction", and returns null when nothing is left,
	 * for example for "   ".
	 */
	private static String getShelfNameInput(DialogInterface shelfNameInputDialog) {
		EditText inputField = (EditText) ((Dialog)shelfNameInputDialog).findViewById(R.id.shelf_name_input);
		String shelfName = inputField.getText().toString();
		
		if (shelfName != null) {
			shelfName = shelfName.trim();
			shelfName = TextUtils.isEmpty(shelfName) ? null : shelfName;
		}
		return shelfName;
	}
	
	/**
	 * The first tap on a row stores its new state. A second tap removes the entry, because the row
	 * is back to the state it was bound with. For example, an unchecked row 3 tapped gives {3→1},
	 * and tapped again it leaves the map.
	 */
	private class CheckBoxListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView parent, View view, int position, long id) {
			CheckedTextView title = (CheckedTextView)view.findViewById(R.id.title);
			title.toggle();
			
			final boolean checked = title.isChecked();
			final int toggledVal = toggledItems.get(position, -1);
			
			if (toggledVal == -1) {
				toggledItems.put(position, checked ? 1 : 0);
			} else {
				toggledItems.delete(position);
			}
		}
		
	}

	/**
	 * Starts with no cursor and no auto-requery; onStart supplies the cursor through changeCursor.
	 */
	private class ShelvableItemsAdapter extends CursorAdapter {
		public ShelvableItemsAdapter() {
			super(LibraryShelfActivity.this, null, false);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			View view = View.inflate(context, R.layout.shelvable_item, null);

			return view;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			LibraryItemCursor libCursor = (LibraryItemCursor) cursor;
			Product product = Products.newLockerProductFromCursor(cursor);

			CheckedTextView title = (CheckedTextView) view.findViewById(R.id.title);
			title.setText(product.getTitle());
			// Takes a pending toggle first, then shelf membership.
			title.setChecked(getChecked(libCursor));

            // Alternate background colors.
            int position = cursor.getPosition();
            // Even positions get the dark background and odd positions the light one.
            view.setBackgroundColor(position % 2 == 0 ? LibraryViewHelper.LIST_ITEM_BG_COLOR_DARK
                    : LibraryViewHelper.LIST_ITEM_BG_COLOR_LIGHT);
		}

		/**
		 * CursorAdapter.getItem moves the cursor to the position and returns that cursor, which is
		 * why it can be cast to LibraryItemCursor and read directly.
		 */
		public String getShelvableItemId(final int position) {
			LibraryItemCursor libCursor = (LibraryItemCursor) getItem(position);
			Product product = Products.newLockerProductFromCursor(libCursor);

			return product.getId();
		}

		/**
		 * Resolves a row's checkbox state. A stored toggle value of 0 or 1 decides it. Otherwise
		 * the row is checked when its id is found in shelfItemIds, and unchecked when that list is
		 * null.
		 */
		private boolean getChecked(LibraryItemCursor libCursor) {
			final int position = libCursor.getPosition();
			boolean checked;

			final int toggledVal = toggledItems.get(position, -1);

			if (toggledVal > -1) {
				checked = toggledVal == 1;
			} else if (shelfItemIds != null) {
				libCursor.moveToPosition(position);
				String itemId = Products.newLockerProductFromCursor(libCursor).getId();

				checked = Collections.binarySearch(shelfItemIds, itemId) >= 0;
			} else {
				checked = false;
			}

			return checked;
		}
	}
	
	
}
