/*
 * Supplies a grid of documents in one of two forms: a folder's filtered contents, with a leading
 * Back entry when the folder is below the storage root, or every file under a folder, gathered
 * recursively. changeData builds the new list to one side and stores it in a pending Runnable.
 * Nothing visible changes until applyChangedData runs that Runnable, which swaps the folder, view
 * type, root flag and list together and then notifies observers. Icons are cached in static fields
 * that all instances share.
 */
package com.bn.nook.library.widget;

import android.content.Context;
import android.graphics.drawable.Drawable;
import com.bn.os.Environment;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bn.nook.library.LibraryConstants;
import com.bn.nook.library.LibraryViewHelper;
import com.bn.nook.library.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileListAdapter extends BaseAdapter {

    /**
     * Keyed by drawable resource id, so each distinct icon id is loaded from resources once for
     * all adapters.
     */
    private static final SparseArray<Drawable> fileIcons = new SparseArray<Drawable>(10);
    private static Drawable folderIconDrawable;
    private static Drawable backIconDrawable;
    private LayoutInflater layoutInflater;

    private ArrayList<File> children = new ArrayList<File>();
    private Context context;
    private File currentFolder;
    private boolean isRoot;
    private LibraryConstants.ViewType viewType;
    private Runnable changes;//keep track changes in this runnable so we can apply when ready so we don't show inconsistent data

    public FileListAdapter(Context context) {
        super();
        this.context = context;
        layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initResources(context);
    }

    private static void initResources(Context c){
        // Loaded once per process, so later adapters reuse the drawables made from the first
        // context.
        if (backIconDrawable == null) {
            backIconDrawable = c.getResources().getDrawable(R.drawable.l_doc_arrowback);
        }
        if (folderIconDrawable == null) {
            folderIconDrawable = c.getResources().getDrawable(R.drawable.l_doc_folder);
        }
    }


    private static Drawable getFileIcon(Context c, String name){
        int iconId = LibraryViewHelper.docIconIdFromFileName(name);
        Drawable drawable = fileIcons.get(iconId);
        if(drawable == null){
            drawable = c.getResources().getDrawable(iconId);
            fileIcons.put(iconId,drawable);
        }
        return drawable;
    }

    public void changeData(LibraryConstants.StorageType currentStorageType, File currentFolder, LibraryConstants.ViewType viewType, LibraryConstants.UpdateType updateType){
        File rootFolder;
        if(currentStorageType == LibraryConstants.StorageType.EXTERNAL){
            rootFolder = Environment.getExternalStorageDirectory();
        }else{
            rootFolder = Environment.getInternalStorageDirectory();
        }
        // A folder that is null or has been deleted since it was last shown falls back to the
        // storage root.
        if(currentFolder == null || !currentFolder.exists()){
            currentFolder = rootFolder;
        }
        //final data so it doesn't change in inner method
        final File newCurrentFolder = currentFolder;
        ArrayList<File> newChildren; //will set children in when runnable executed so data will be synched
        Boolean newIsRoot;
        // The folder is compared by reference, so an equal but separate File object still causes a
        // reload.
        if(this.currentFolder == currentFolder
                && this.viewType == viewType
                && updateType != LibraryConstants.UpdateType.REFRESH){
            // Reuses a copy of the current list. A null newIsRoot tells the runnable to leave
            // isRoot as it is.
            newChildren = new ArrayList<File>(children); //don't update data if we don't need to!
            newIsRoot = null;
        }else{
            Boolean setIsRoot = null;
            newChildren = new ArrayList<File>();
            if(viewType == LibraryConstants.ViewType.FILE_GRID){
                File[] array = currentFolder.listFiles(LibraryViewHelper.FILTER_FILE_NAME);
                // listFiles returns null for an unreadable folder or on an I/O error, which leaves
                // the list empty.
                if(array != null && array.length > 0){//prevent failure if no files available
                    Collections.addAll(newChildren,array);
                }
                // Only an exact match with the root hides the Back entry. Any subfolder shows it.
                setIsRoot = rootFolder.equals(currentFolder);
            }else{
                // Other view types flatten the tree into plain files, so there are no folders to
                // step back out of and no Back entry.
                addAllFilesRecursively(newChildren,currentFolder);
                setIsRoot = true;
            }
            newIsRoot = setIsRoot;
        }
        // Sorting runs on every call, including when the current list is reused.
        Collections.sort(newChildren,LibraryViewHelper.COMPARATOR_FILE_NAME);
        //set changes in runnable to be applied when ready
        final Boolean b = newIsRoot;
        final ArrayList<File> list = newChildren;
        // Each call replaces any pending runnable, so only the latest changeData is applied. The
        // runnable is not cleared after it runs, so calling applyChangedData again reapplies the
        // same state.
        changes = new Runnable() {
            @Override
            public void run() {
                FileListAdapter.this.currentFolder = newCurrentFolder;
                FileListAdapter.this.viewType = viewType;
                if(b != null) {//only change isRoot if we are supposed to!
                    FileListAdapter.this.isRoot = b;
                }
                FileListAdapter.this.children = list;
                FileListAdapter.this.notifyDataSetChanged();
            }
        };
    }
    /**
     * Walks the tree depth first and adds only files, never the directories themselves. The filter
     * applies at every level, so a directory the filter rejects is never entered.
     */
    private static void addAllFilesRecursively(ArrayList<File> arrayList, File file){
        File[] childrenFiles = file.listFiles(LibraryViewHelper.FILTER_FILE_NAME);
        if(childrenFiles != null){
            for(File f : childrenFiles){
                if(f.isDirectory()){
                    addAllFilesRecursively(arrayList,f);
                }else{
                    arrayList.add(f);
                }
            }
        }
    }

    public void applyChangedData(){
        if(changes != null){
            changes.run();
        }
    }

    public File getCurrentFolder() {
        return currentFolder;
    }

    public int getFileCount() {
        return children != null ? children.size() : 0;
    }

    @Override
    public int getCount() {
        // Example: in a subfolder with 3 files the count is 4, and position 0 is Back.
        int countAdd = isRoot ? 0 : 1; //Add extra to account for back button if not at root folder
        return getFileCount() + countAdd;
    }

    @Override
    public File getItem(int position) {
        //Return parent if at this position if not directly below root, otherwise return object from children array
        return isRoot ? children.get(position) : position == 0 ? currentFolder.getParentFile() : children.get(position -1);
    }

    public boolean isPositionBackButton(int position){
        return !isRoot && position == 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so text and icon are both set on every call to avoid showing stale
        // values.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.file_grid_item, parent, false);
        }
        TextView fileName = (TextView) convertView.findViewById(R.id.file_name);
        ImageView fileIconView = (ImageView) convertView.findViewById(R.id.file_icon);
        Drawable iconDrawable;
        if(isPositionBackButton(position)){ //set the text and icon for back button
            iconDrawable = backIconDrawable;
            fileName.setText("Back");
        }else{
            File child = getItem(position);
            // Directories get the folder icon, and files get an icon chosen from their name.
            iconDrawable = child.isDirectory() ? folderIconDrawable : getFileIcon(context, child.getName());
            fileName.setText(child.getName());
        }
        fileIconView.setImageDrawable(iconDrawable);
        return convertView;
    }
}
