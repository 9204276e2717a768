/*
 * Names a library shelf by id and name, and acts as the inflate listener for the options stub in
 * that shelf's header. When the stub is inflated, the see-all button either is hidden or asks the
 * hosting LibraryMainActivity to show this shelf's items. The edit button starts
 * LibraryShelfActivity with the shelf's name and id. The context must be a LibraryMainActivity,
 * because the see-all click casts it.
 */
package com.bn.nook.library.model;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;

import com.bn.nook.library.LibraryConstants;
import com.bn.nook.library.LibraryMainActivity;
import com.bn.nook.library.LibraryShelfActivity;
import com.bn.nook.library.R;

public class ShelfKey implements ItemKey, ViewStub.OnInflateListener{

    private final String id;
    private String name;
    /**
     * Set to -1 by the three-argument constructor, meaning no item count was given.
     */
    private final int count;
    private boolean hideSeeAll;
    public final Context context;

    public ShelfKey(Context c, String id, String name) {
        this(c, id, name, -1);
    }

    public ShelfKey(Context context, String id, String name, int itemCount) {
        this.id = id;
        this.name = name;
        this.count = itemCount;
        this.context = context;
    }

    /**
     * Takes effect at the next onInflate, which LibraryViewHelper calls at every update, even on
     * an already inflated header; the flag is never cleared.
     */
    public ShelfKey hideSeeAllButton(){
        hideSeeAll = true;
        return this;
    }

    /**
     * The edit click reads name when it fires, so a rename made after inflation is passed on to
     * the edit screen.
     */
    public ShelfKey setName(String name){
        this.name = name;
        return this;
    }
    
    public String getId() {
        return id;
    }

    @Override
    public String getTitle() {
        return name;
    }

    public int getCount() {
        return count;
    }

    @Override
    public void onInflate(ViewStub stub, View inflated){
        // The inflated layout must contain both shelf_see_all and shelf_edit, or the calls below
        // throw a NullPointerException.
        Button seeAll = (Button) inflated.findViewById(R.id.shelf_see_all);
        if(hideSeeAll){
            seeAll.setVisibility(View.GONE);
        }else{
            // Visibility is set in both branches, so the result does not depend on the button's
            // previous state.
            seeAll.setVisibility(View.VISIBLE);
            seeAll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Throws ClassCastException if the context is not a LibraryMainActivity.
                    LibraryMainActivity libMainActivity = (LibraryMainActivity)context;
                    libMainActivity.onSelectMediaType(LibraryConstants.MediaType.SHELF_ITEM_SET,ShelfKey.this);
                }
            });
        }
        Button edit = (Button) inflated.findViewById(R.id.shelf_edit);
        edit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                // The intent is built with the application context, but it is started from the
                // shelf's own context.
                Intent intent = new Intent(context.getApplicationContext(), LibraryShelfActivity.class);
                intent.putExtra("shelf_name", ShelfKey.this.name);
                intent.putExtra("shelf_id", ShelfKey.this.id);
                context.startActivity(intent);
			}
		});       
    }

}
