/*
 * Supplies a display title for a library grouping key such as a shelf or a stack.
 */
package com.bn.nook.library.model;

public interface ItemKey {
	String getTitle();

}
