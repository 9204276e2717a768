/*
 * Stand-in for the device framework's docs media contract (android.provider.MediaStore$Docs): the URIs
 * of the device's docs provider, which holds the library's products, documents and shelves. The provider
 * behind them is stubs' DocsProvider.
 */
package android.provider;

import android.net.Uri;

public final class MediaStore$Docs {
    public static final String AUTHORITY = "docs";
    private static final String INTERNAL = "content://" + AUTHORITY + "/internal/";

    private MediaStore$Docs() {}

    public static final class Products {
        public static final Uri INTERNAL_CONTENT_URI = Uri.parse(INTERNAL + "products");
        public static final Uri INTERNAL_CONTENT_URI_CLIENT = Uri.parse(INTERNAL + "products/client");
    }

    public static final class Media {
        public static final Uri INTERNAL_CONTENT_URI = Uri.parse(INTERNAL + "media");
    }

    public static final class LibraryItems {
        public static final Uri INTERNAL_CONTENT_URI = Uri.parse(INTERNAL + "library_items");
        public static final Uri INTERNAL_RAW_QUERY_URI = Uri.parse(INTERNAL + "library_items/raw");
        public static final Uri INTERNAL_SEARCH_URI = Uri.parse(INTERNAL + "library_items/search");
    }

    public static final class Shelf {
        public static final Uri INTERNAL_CONTENT_URI = Uri.parse(INTERNAL + "shelf");
    }

    public static final class ShelfItem {
        public static final Uri INTERNAL_CONTENT_URI = Uri.parse(INTERNAL + "shelf_item");
    }

    public static final class ShelfDisplay {
        public static final Uri INTERNAL_CONTENT_URI = Uri.parse(INTERNAL + "shelf_display");
    }
}
