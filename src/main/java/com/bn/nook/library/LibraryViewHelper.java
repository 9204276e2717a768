package com.bn.nook.library;

import com.bn.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;

import com.bn.nook.library.model.LibraryItemCursor;
import com.bn.nook.util.FileViewHelper;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Comparator;

/**
 * A stateless set of static methods to help determine library-related view attributes.
 *
 */
public final class LibraryViewHelper {
    public static final int MAX_VIEW_WIDTH      = 600;
    
    public static final int LIST_ITEM_BG_COLOR_DARK  = 0xffeff2f6;
    public static final int LIST_ITEM_BG_COLOR_LIGHT = 0xffffffff;
    public static final int LIST_FOOTER_BG_COLOR     = 0xffdfdfdf;
    
    public static final int SHELF_OFFSET_FROM_IMG_BOTTOM = 7;
    
    public static FilenameFilter FILTER_FILE_NAME = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    boolean accept = true;
                    // Hidden entries (leading dot) are rejected in every directory; the named
                    // system folders and files are hidden only directly under the internal storage
                    // root.
                    if (filename.startsWith(".")) {
                        accept = false;
                    } else {
                        File rootDir = Environment.getInternalStorageDirectory();
                        if (dir.equals(rootDir)) {
                            if (filename.equals("B&N Downloads")) {
                                accept = false;
                            } else if (filename.equals("LOST.DIR")) {
                                accept = false;
                            } else if (filename.equals("Android")) {
                                accept = false;
                            } else if (filename.equals("databases")) {
                                accept = false;
                            } else if (filename.equals("DCIM")) {
                                accept = false;
                            } else if (filename.equals("kdebug")) {
                                accept = false;
                            } else if (filename.equals("albumthumbs")) {
                                accept = false;
                            } else if (filename.equals("last_kmsg.txt")) {
                                accept = false;
                            }
                        }
                    }
                    return accept;
                }
            };
           
     public static final Comparator<File> COMPARATOR_FILE_NAME = new Comparator<File>() {
                @Override
                public int compare(File file1, File file2) {
                    String name1 = file1.getName();
                    String name2 = file2.getName();
                    // Case-insensitive, so "apple" sorts before "Banana".
                    return name1.compareToIgnoreCase(name2);
               }
            };    


    private LibraryViewHelper() {}

    /**
     * Returns the string resource ID that represents the alphabet grouping (example:
     * "A-C") for the given item initial.
     * 
     * @param initial the 1st letter of the item's name.
     */
    public static int groupTitleIdFromItemInitial(char initial) {
        initial = Character.toUpperCase(initial);
        final int rTitle;

        // Digits map to one group and every other character not in A through V, including symbols
        // and non-Latin letters, falls into the W-Z group. Example: 'q' becomes 'Q', which is in
        // P-S.
        if (Character.isDigit(initial)) {
            rTitle = R.string.books_group_09;
        } else if (initial >= 'A' && initial <= 'C') {
            rTitle = R.string.books_group_ac;
        } else if (initial >= 'D' && initial <= 'F') {
            rTitle = R.string.books_group_df;
        } else if (initial >= 'G' && initial <= 'I') {
            rTitle = R.string.books_group_gi;
        } else if (initial >= 'J' && initial <= 'L') {
            rTitle = R.string.books_group_jl;
        } else if (initial >= 'M' && initial <= 'O') {
            rTitle = R.string.books_group_mo;
        } else if (initial >= 'P' && initial <= 'S') {
            rTitle = R.string.books_group_ps;
        } else if (initial >= 'T' && initial <= 'V') {
            rTitle = R.string.books_group_tv;
        } else {
            rTitle = R.string.books_group_wz;
        }

        return rTitle;
    }
    
    /**
     * Returns the resource ID of the image that should be used as an "doc" type
     * icon for the given file.
     * 
     * @param path the path of the file.
     */
    public static int docIconIdFromFileName(String path) {
        return FileViewHelper.getFileIconDrawableId(path);
    }

    /**
     * Determines whether the given parameters represent a grouped view of the library.
     *
     * @param mediaType the MediaType to be displayed.
     * @param sortType the SortType to use.
     * @param viewType the ViewType to use.
     *
     * @return {@code true} if the view is a grouped view.
     */
    public static boolean isGroupedView(LibraryConstants.MediaType mediaType, LibraryConstants.SortType sortType,
            LibraryConstants.ViewType viewType) {
        // The sort type does not affect the result; grouping requires the shelves view and a media
        // type that supports groups.
        return viewType == LibraryConstants.ViewType.SHELVES && mediaType.getSupportsGroups();
    }
    
    /**
     * Returns a Spannable containing the {@code beginning} and the {@code smallerText}. The 
     * {@code smallerText} will have its size smaller than the {@code beginning}.
     * 
     * @param beginning the core, beginning of the text to display.
     * @param smallerText the smaller text to display in relation to the beginning.
     * 
     * @return a Spannable containing the text and formatting to apply "smaller" text styling.
     */
    public static Spannable appendSmallerText(CharSequence beginning, CharSequence smallerText) {
        // The span covers only the appended part. Example: "Title" with " (3)" gives length 9 with
        // the 0.75 size span on 5 to 9.
        final int start = beginning.length();
        final int end = start + smallerText.length();
        
        final StringBuilder text = new StringBuilder(smallerText).insert(0, beginning);
        final SpannableString spannable = new SpannableString(text);
        spannable.setSpan(new RelativeSizeSpan(0.75f), start, end, 0);
        
        return spannable;
    }

    /**
     * Updates the media group options layout from the given cursor item.
     *
     * @param groupHeaderLayout the header layout that contains the options layout.
     * @param libItemCursor the current item the contains the data needed for the options.
     */
    public static void updateMediaGroupOptions(View groupHeaderLayout, LibraryItemCursor libItemCursor) {
        if (groupHeaderLayout != null) {
            final View options = groupHeaderLayout.findViewById(R.id.media_group_options);

            if (libItemCursor != null && libItemCursor.hasOptions()) {
                // A ViewStub is replaced by its inflated layout on the first inflate, so later
                // calls find the real view and only rerun the listener and make it visible.
                if (options instanceof ViewStub) {
                    // The ViewStub is only inflated, if needed, and thereafter is no longer a ViewStub.
                    final ViewStub optionsStub = (ViewStub)options;

                    optionsStub.setLayoutResource(libItemCursor.getOptionsLayoutResource());
                    optionsStub.setOnInflateListener(libItemCursor.getOptionsInflateListener());
                    optionsStub.inflate();
                } else {
                    libItemCursor.getOptionsInflateListener()
                                 .onInflate(null, options); // No need to pass ViewStub, since it is already inflated.
                    options.setVisibility(View.VISIBLE);
                }
            } else {
                // A stub that has never been inflated is left alone because it draws nothing.
                if (!(options instanceof ViewStub)) {
                    // The options layout is already inflated; hide it for an item without options.
                    options.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Forces the dialog window to a set position about the top of the display.
     *
     * @param window the Window that contains the dialog's layout.
     * @param y the y location for the dialog.
     */
    public static void forceWindowPosition(Window window, int y) {
        final WindowManager.LayoutParams params = window.getAttributes();
        // With TOP gravity, y is an offset down from the top of the screen, and the dialog is
        // centred horizontally.
        params.y = y;
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
        window.setAttributes(params);
    }
}
