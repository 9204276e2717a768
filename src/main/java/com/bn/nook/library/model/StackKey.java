/*
 * Holds a product's stack selector and stack name, read once at construction, together with the
 * media type and sort type in use, as an immutable key for a stack of library items. Later changes
 * to the product are not seen by the key.
 */
package com.bn.nook.library.model;

import com.bn.nook.library.LibraryConstants;
import com.bn.nook.model.product.Product;

public class StackKey implements ItemKey {
    private final String stackSelector;
    private final String stackTitle;
    private final LibraryConstants.MediaType mediaType;
    private final LibraryConstants.SortType sortType;

    public StackKey(Product p, LibraryConstants.SortType sortType, LibraryConstants.MediaType mediaType) {
        this.mediaType = mediaType;
        this.sortType = sortType;
        // The product must be non-null, and it is not kept after these two reads.
        this.stackSelector = p.getStackSelector();
        this.stackTitle = p.getStackName();
    }

    public String getStackSelector() {
        return stackSelector;
    }

    @Override
    public String getTitle() {
        return stackTitle;
    }

    public LibraryConstants.MediaType getMediaType() {
        return mediaType;
    }

    public LibraryConstants.SortType getSortType() {
        return sortType;
    }

}
