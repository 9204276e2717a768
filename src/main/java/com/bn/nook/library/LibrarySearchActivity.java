/*
 * Routes an incoming intent by its action: a search only logs the query string, a view opens the
 * reader on a file path or a details page for an id, and the local library action is copied and
 * sent on to the main library activity. After a view or a forward, the activity closes itself.
 */
package com.bn.nook.library;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.bn.nook.model.product.Product;
import com.bn.nook.util.ColorType;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ReaderUtils;

public class LibrarySearchActivity extends Activity implements LibraryConstants {
	private static final String 	TAG = "LibrarySearchActivity";
	private static final String LIBRARY_LOCAL_INTENT_ACTION = "com.encore.intent.action.library";
	private static final String LIBRARY_MAIN_ACTIVITY = ".LibraryMainActivity";


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent queryIntent = getIntent();
		
		String queryAction = queryIntent.getAction();
		String queryComponent = queryIntent.getComponent().toShortString();
		
		if (Intent.ACTION_SEARCH.equals(queryAction)) {
		    searchProduct(queryIntent);
		} else if (Intent.ACTION_VIEW.equals(queryAction)) {
		    viewProduct(queryIntent);
		} else if (LIBRARY_LOCAL_INTENT_ACTION.equals(queryAction)){
			// The action is forwarded to the main activity only when it was addressed to this
			// class; this activity finishes only after forwarding and in viewProduct, so the search
			// branch, a non-matching component and the error log leave it open.
			if (queryComponent != null && queryComponent.contains(LibrarySearchActivity.class.getSimpleName())) {
				// The copy keeps the action, data and extras; setClassName then uses COMPONENT,
				// inherited from LibraryConstants, both as the package and as the prefix of the
				// class name (COMPONENT + ".LibraryMainActivity").
				Intent globalSearchIntent = new Intent(queryIntent);
				globalSearchIntent.setClassName(COMPONENT, COMPONENT + LIBRARY_MAIN_ACTIVITY);
		   		getApplication().startActivity(globalSearchIntent);
				finish();
			}
		}else{
			Log.e(TAG, "Received intent not from search ....");
		}
	        
		
	}
    private void searchProduct(Intent queryIntent) {
    	String queryString = queryIntent.getStringExtra(SearchManager.QUERY);
        Log.d(TAG, "You are searching for:" + queryString);
    }
    
    /**
     * A data URI wins over the id extra. A file opens in the reader, and the id opens the details
     * page only when there is no URI. With neither, a toast is shown. finish runs in all three
     * cases.
     */
    private void viewProduct(Intent queryIntent) {
        Uri fileUri = queryIntent.getData();
        String ean = queryIntent.getStringExtra(SearchManager.EXTRA_DATA_KEY);
        if (fileUri != null) {
        	String path = fileUri.getPath();
            ReaderUtils.launchReader(this, ean, path, false);
        } else if (ean != null) {
             // content not downloaded, open the details page!
            LaunchUtils.launchDetailsActivity(this, ean, Product.TYPE_UNKNOWN,  ColorType.BLUE);
        } else {
        	Toast.makeText(this, "File not downloaded", 3).show();
        }
        finish();
    }
}
