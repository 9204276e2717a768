package com.bn.nook.util;

import com.lorvoro.commonui.R;

import java.util.HashMap;

/**
 * The information about files, extension etc., all that fun stuff
 */
public class FileViewHelper
{
    /**
     * Extensions are stored lowercase; callers lowercase before looking up.
     */
    private static final HashMap<String, Integer> fileExtVsDocIconId;
    private static final HashMap<String, Integer> fileExtVsMediaIconId;

    static
    {
        // Initial capacity leaves room for the entries below without rehashing.
        fileExtVsDocIconId = new HashMap<String, Integer>(64);

        fileExtVsDocIconId.put("pdf", R.drawable.l_doc_pdf);

        fileExtVsDocIconId.put("epub", R.drawable.l_doc_generic_book);
        fileExtVsDocIconId.put("cbz", R.drawable.l_doc_generic_book);
        fileExtVsDocIconId.put("txt", R.drawable.l_doc_txt);
        
        fileExtVsDocIconId.put("htm", R.drawable.l_doc_html);
        fileExtVsDocIconId.put("html", R.drawable.l_doc_html);        
        fileExtVsDocIconId.put("xhtml", R.drawable.l_doc_html);
        
        
        
        fileExtVsDocIconId.put("doc", R.drawable.l_doc_word);
        fileExtVsDocIconId.put("docx", R.drawable.l_doc_word);
        fileExtVsDocIconId.put("docm", R.drawable.l_doc_word);

        fileExtVsDocIconId.put("dot", R.drawable.l_doc_word);
        fileExtVsDocIconId.put("dotx", R.drawable.l_doc_word);
        fileExtVsDocIconId.put("dotm", R.drawable.l_doc_word);

        fileExtVsDocIconId.put("xls", R.drawable.l_doc_excel);
        fileExtVsDocIconId.put("xlsx", R.drawable.l_doc_excel);
        fileExtVsDocIconId.put("xlsm", R.drawable.l_doc_excel);
        fileExtVsDocIconId.put("xlt", R.drawable.l_doc_excel);
        fileExtVsDocIconId.put("xltx", R.drawable.l_doc_excel);
        fileExtVsDocIconId.put("xltm", R.drawable.l_doc_excel);

        fileExtVsDocIconId.put("ppt", R.drawable.l_doc_presentation);
        fileExtVsDocIconId.put("pptx", R.drawable.l_doc_presentation);
        fileExtVsDocIconId.put("pptm", R.drawable.l_doc_presentation);

        fileExtVsDocIconId.put("pps", R.drawable.l_doc_presentation);
        fileExtVsDocIconId.put("ppsx", R.drawable.l_doc_presentation);
        fileExtVsDocIconId.put("ppsm", R.drawable.l_doc_presentation);

        fileExtVsDocIconId.put("pot", R.drawable.l_doc_presentation);
        fileExtVsDocIconId.put("potx", R.drawable.l_doc_presentation);
        fileExtVsDocIconId.put("potm", R.drawable.l_doc_presentation);


        // Kept apart from the doc map so isDocFile and isMediaFile answer separately, while icon
        // lookup checks both.
        fileExtVsMediaIconId = new HashMap<String, Integer>(32);

        fileExtVsMediaIconId.put("jpg", R.drawable.l_doc_picture);
        fileExtVsMediaIconId.put("jpeg", R.drawable.l_doc_picture);
        fileExtVsMediaIconId.put("png", R.drawable.l_doc_picture);
        fileExtVsMediaIconId.put("gif", R.drawable.l_doc_picture);
        fileExtVsMediaIconId.put("bmp", R.drawable.l_doc_picture);

        fileExtVsMediaIconId.put("mid", R.drawable.l_doc_music);
        fileExtVsMediaIconId.put("midi", R.drawable.l_doc_music);
        fileExtVsMediaIconId.put("mp3", R.drawable.l_doc_music);
        fileExtVsMediaIconId.put("m4a", R.drawable.l_doc_music);
        fileExtVsMediaIconId.put("wav", R.drawable.l_doc_music);
        fileExtVsMediaIconId.put("aac", R.drawable.l_doc_music);
        fileExtVsMediaIconId.put("amr", R.drawable.l_doc_music);

        fileExtVsMediaIconId.put("mp4", R.drawable.l_doc_video);
        fileExtVsMediaIconId.put("m4v", R.drawable.l_doc_video);
        fileExtVsMediaIconId.put("3gp", R.drawable.l_doc_video);
        fileExtVsMediaIconId.put("3g2", R.drawable.l_doc_video);
        fileExtVsMediaIconId.put("ogg", R.drawable.l_doc_video);
    }
    
    private FileViewHelper() {
    }

    /**
     * Get the resource Id of the file icon for the given file name.
     * This doesn't check if the file exists.
     * @return the resource Id for a question mark bitmap if the extension is not in our list of doc/photo/video/music/...;
     * otherwise, the resource Id for the bitmap appropriate for this file.
     */
    public static int getFileIconDrawableId(String fileName)
    {
        // Default icon when there is no extension or it is in neither map.
        int drawableId = R.drawable.l_doc_question;
        // Throws IllegalArgumentException on a null name rather than returning the default icon.
        String fileExt = FileUtils.getFileExtension(fileName);
        if (fileExt != null) {
            Integer idObj = null;
            fileExt = fileExt.toLowerCase();
            // The doc map wins; an extension in both maps would get its doc icon.
            if ((idObj = fileExtVsDocIconId.get(fileExt)) == null) {
                idObj = fileExtVsMediaIconId.get(fileExt);
            }
            if (idObj != null) {
                drawableId = idObj.intValue();
            }
        }
        return drawableId;
    }

    /**
     * This doesn't check if the file exists.
     * @return true if the type of the file is a document file otherwise false
     */
    public static boolean isDocFile(String fileName)
    {
        // A null name throws here, like in getFileIconDrawableId.
        String fileExt = FileUtils.getFileExtension(fileName);
        boolean isDoc = false;
        if (fileExt != null) {
            fileExt = fileExt.toLowerCase();
            isDoc = (fileExtVsDocIconId.get(fileExt) != null);
        }
        return isDoc;
    }
  
    /**
     * This doesn't check if the file exists.
     * @return true if the type of the file is a media file otherwise false
     */
    public static boolean isMediaFile(String fileName)
    {
        // Only the media map counts, so "pdf" is false here even though it has an icon.
        String fileExt = FileUtils.getFileExtension(fileName);
        boolean isMedia = false;
        if (fileExt != null) {
            fileExt = fileExt.toLowerCase();
            isMedia = (fileExtVsMediaIconId.get(fileExt) != null);
        }
        return isMedia;
    }
}
