package com.bn.nook.util;

import android.text.Html;

/**
 * Utils for formatting text:
 * - Removing html tags from a html formated text
 *
 */

public class FormatUtils {

    /**
     * @param htmlText Text containing html tags do be processed
     * @return The formated text 
     * The htmlText param will be processed as if it were html formated text and the result will
     * be the plain text
     */
    public static String prepareHtmlText(String htmlText)
    {
        // Trimmed before parsing; null passes through as null instead of throwing.
        return  (htmlText == null)?null:Html.fromHtml(htmlText.trim()).toString();
    }


}
