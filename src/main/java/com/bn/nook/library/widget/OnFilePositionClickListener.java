/*
 * Callback for clicking a file at a list position and for checking whether that position may be
 * deleted.
 */
package com.bn.nook.library.widget;

public interface OnFilePositionClickListener {
    void onFilePositionClick(int position);
    boolean isPositionDeletable(int position);
}
