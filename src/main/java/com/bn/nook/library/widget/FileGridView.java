/*
 * A grid of document files and folders that sends position clicks to the library activity. It
 * takes the File at the clicked position, scrolls back to the top, and passes the File to
 * onSelectDocsFolder. initalize must be called before any click, because library starts out null.
 */
package com.bn.nook.library.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;
import android.widget.ListAdapter;

import com.bn.nook.library.LibraryMainActivity;

import java.io.File;

public class FileGridView extends GridView implements OnFilePositionClickListener {

	private static final String TAG = FileGridView.class.getSimpleName();
	private LibraryMainActivity library;

	public FileGridView(Context context) {
		super(context);
	}
	public FileGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	public FileGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	public void initalize(LibraryMainActivity library){
		this.library = library;
	}
	@Override
	public void setAdapter(ListAdapter adapter) {
		super.setAdapter(adapter);
	}
	@Override
	public void onFilePositionClick(int position) {
		// Adapter items must be Files. At the back-button position, FileListAdapter returns the
		// parent folder, so that click goes up one level.
		File path = (File)this.getItemAtPosition(position);
		onPathClick(path);
	}
	@Override
	public boolean isPositionDeletable(int position) {
		// The adapter must be a FileListAdapter, or the cast throws.
		FileListAdapter adapter = (FileListAdapter)getAdapter();
		return !adapter.isPositionBackButton(position);
	}
	private void onPathClick(File path){
		scrollTo(0, 0);
		library.onSelectDocsFolder(path);
	}
}
