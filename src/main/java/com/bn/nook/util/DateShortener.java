package com.bn.nook.util;

import android.text.TextUtils;

import com.bn.nook.model.product.Product;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.regex.Pattern;

/**
 * Shortens the month names in magazine issue dates.
 */

public class DateShortener {

    private static DateShortenerIface sUniversalDateShortener;
    private static SimpleDateFormat sFormatMonthInput;
    private static SimpleDateFormat sFormatMonthOutput;
    private static Pattern sSplitPattern;
    private static final String FREQ_WEEKLY = "Weekly";
    private static final String FREQ_BIWEEKLY = "Bi-weekly";
    private static final String FREQ_MONTHLY = "Monthly";
    private static final String FREQ_BIMONTHLY = "Bi-monthly";
    private static final String FREQ_QUARTERLY = "Quarterly";
    private static final String FREQ_DAILY = "Daily";

    private DateShortener() {
        // This private constructor is to disallow the creating of objects of class DateShortener.
    }

    private static interface DateShortenerIface {
        public abstract String shorten(String currentIssueString) throws Exception;
    }

    private static class UniversalDateShortener implements DateShortenerIface {

        /**
         * Shrinks the dateOfCurrentIssue, e.g. "April-May" to "Apr/May".
         * Words that are not full month names are passed through unchanged.
         */
        public String shorten(String currentIssueString) throws Exception {
            String separator = " / ";
            // Hyphens become a standalone "/" token so ranges like "April-May" split into three
            // words, the middle one handled as a separator below.
            String origDate = currentIssueString.replace("-", separator);
            String[] dateArr = sSplitPattern.split(origDate);
            // "and" and "/" replace the trailing space of the previous word with a slash.
            StringBuilder sb = new StringBuilder();
            String shortenedMonth;
            for (int i = 0; i < dateArr.length; i++) {
                if (dateArr[i].equalsIgnoreCase("and") || dateArr[i]
                        .equalsIgnoreCase(separator.trim())) {
                    // Drops the space appended after the previous word so "Apr / May" collapses to
                    // "Apr/May"; a leading "and" or "/" would hit an empty builder and throw,
                    // which the caller turns into returning the original text.
                    sb.deleteCharAt(sb.length() - 1);
                    sb.append("/");
                } else {
                    try {
                        // Only words that parse as full month names in the default locale change,
                        // e.g. "April" becomes "Apr"; anything else throws ParseException and is
                        // kept as is.
                        shortenedMonth = sFormatMonthOutput.format(
                                sFormatMonthInput.parse(dateArr[i])
                        );
                        // Stores the shortened form back so the shared append below handles both
                        // month and non-month words.
                        dateArr[i] = shortenedMonth;
                    } catch (ParseException e) {
                        // do nothing for this case, either one of the words isn't a month or
                        // the date format we're parsing doesn't match the expected input.
                        // Either way, just put the current date string through untransformed
                    }

                    sb.append(dateArr[i]);
                    // No space after the last word, so output never ends with a trailing space.
                    if (i != dateArr.length - 1) {
                        sb.append(' ');
                    }
                }
            }
            return sb.toString();
        }
    }


    static {
        // The two formats are shared statics and SimpleDateFormat is not thread-safe, so
        // concurrent calls from several threads can interfere.
        sUniversalDateShortener = new UniversalDateShortener();
        sFormatMonthInput = new SimpleDateFormat("MMMM");
        sFormatMonthOutput = new SimpleDateFormat("MMM");
        sSplitPattern = Pattern.compile("\\s+");
    }

    /**
     * Shortens a magazine product's "date of current issue" attribute.
     *
     * @param product The product in question.
     * @return The shortened date or the original date if there was a problem getting the original
     *         date or shortening it.
     */
    public static String getShortenedDateCurrentIssue(Product product) {

        String currentIssueDateStr = product.getDateOfCurrentIssue();
        // Null or empty is returned unchanged instead of being shortened.
        if (TextUtils.isEmpty(currentIssueDateStr)) {
            return currentIssueDateStr;
        }

        DateShortenerIface dateShortener = sUniversalDateShortener;
        try {
            // Any failure while shortening falls back to the unmodified issue string.
            return dateShortener.shorten(currentIssueDateStr);
        } catch (Exception e) {
            return currentIssueDateStr;
        }
    }

    public static void main(String[] args) {
    }
}
