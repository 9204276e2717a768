/*
 * Receives click and long-click events for a file path, with the touch coordinates.
 */
package com.bn.nook.library.widget;

public interface FileGestureListener {
    void onClick(String filePath, int x, int y);

    void onLongClick(String filePath, int x, int y);
}
