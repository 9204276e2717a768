/*
 * Gallery subclass adding no behavior; its sole constructor requires an AttributeSet.
 */
package com.bn.nook.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class ShelfGallery extends Gallery {

	public ShelfGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
}
