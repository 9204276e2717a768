/*
 * Wraps a cursor that must have a projection, and carries display data for one group: an id, a
 * title, and an optional options layout with the listener that fills it in when it is inflated.
 * Each setter returns this, so the calls can be chained after construction.
 */
package com.bn.nook.library.model;

import android.database.Cursor;
import android.view.ViewStub;

import com.bn.nook.model.SmartCursor;

public class LibraryItemCursor extends SmartCursor{
    private Object groupTitle;
    private String groupId;
    private int optionsLayoutResource;
    private ViewStub.OnInflateListener optionsInflateListener;

    public LibraryItemCursor(Cursor cursor, String[] projection) {
        super(cursor, projection);
        // The null check runs only after the SmartCursor constructor has already been given the
        // projection.
        if(projection == null){
            throw new IllegalArgumentException("Projection cannot be null");
        }
    }

    public LibraryItemCursor setGroupId(String groupId){
        this.groupId = groupId;
        return this;
    }
    public LibraryItemCursor setGroupTitle(Object groupTitle){
        // An Integer counts as a string resource id, and any other type throws. Callers must
        // therefore pass an int or an Integer, not a Long.
        if(groupTitle != null && !(groupTitle instanceof String) && !(groupTitle instanceof Integer)){
            throw new IllegalArgumentException("Group title can either be null, a String or a string resource id.");
        }
        this.groupTitle = groupTitle;
        return this;
    }

    public LibraryItemCursor setOptions(int resId, ViewStub.OnInflateListener inflateListener){
        this.optionsLayoutResource = resId;
        this.optionsInflateListener = inflateListener;
        return this;
    }

    public Object getGroupTitle(){
        return groupTitle;
    }

    public String getGroupId(){
        return groupId;
    }

    public int getOptionsLayoutResource(){
        return optionsLayoutResource;
    }

    public ViewStub.OnInflateListener getOptionsInflateListener(){
        return optionsInflateListener;
    }

    /**
     * Options count as present only when a listener is set, so a layout id with a null listener
     * still gives false.
     */
    public boolean hasOptions(){
        return optionsInflateListener != null;
    }

}
