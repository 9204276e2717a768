/*
 * Logging facade that mirrors `android.util.Log`. Each level method first hands the message to the
 * private `log` sink and then to the matching Android call with the same tag. A thread-local
 * `SimpleDateFormat` gives each thread its own formatter, since one instance must not be shared
 * between threads. `getLogEntryHeader` builds a "<timestamp> <tag> (<pid>): " prefix, and
 * `closeSafely` closes a writer while reporting failure through its return value.
 */
package com.bn.nook.cloud.iface;

import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Local log class. Delegates to <code>android.util.Log</code>.
 */
public class Log
{
    /** Simple name of this class.
     */
    private static final String TAG = Log.class.getSimpleName();

    /** File logging flag.
     */
    private static final boolean k_logToFile = false;

    /** Log file.
     */
    private static final String k_logFilePath = "/data/data/com.bn.nook.cloud.service/CloudServiceLog.txt";



    /** Date/time stamp format pattern.
     */
    private static final String LOG_TIME_STAMP_PATTERN = "MM-dd HH:mm:ss.SSS";

    /** Thread local version of the date/time stamp format.
     */
    private static final ThreadLocal<SimpleDateFormat> LOG_TIME_STAMP_DATE_FORMAT =
        new ThreadLocal<SimpleDateFormat>()
    {
        // Runs once per thread on that thread's first `get()`, giving it a private formatter.
        protected SimpleDateFormat initialValue()
        {
            return new SimpleDateFormat(LOG_TIME_STAMP_PATTERN);
        }
    };

    private Log()
    {

    }

    /**
     * Each level method sends the same tag and message to both sinks, local sink first.
     */
    public static void i(String tag, String msg)
    {
        log(tag, msg);
        android.util.Log.i(tag, msg);
    }

    public static void d(String tag, String msg)
    {
        log(tag, msg);
        android.util.Log.d(tag, msg);
    }

    public static void v(String tag, String msg)
    {
        log(tag, msg);
        android.util.Log.v(tag, msg);
    }

    public static void w(String tag, String msg)
    {
        log(tag, msg);
        android.util.Log.w(tag, msg);
    }

    public static void e(String tag, String msg)
    {
        log(tag, msg);
        android.util.Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t)
    {
        // The local sink gets the throwable's `toString()` appended after a space, while Android
        // receives the throwable itself and can log its stack trace.
        log(tag, msg + " " + t);
        android.util.Log.e(tag, msg, t);
    }


    /** Additional log sink; currently does nothing.
     */
    private static void log(String tag, String... msgs)
    {
    }

    private static String getLogEntryHeader(String tag)
    {
        // The capacity of 64 is only an initial size; longer tags still fit as the builder grows.
        StringBuilder headerBuilder = new StringBuilder(64);
        headerBuilder.append(getLogTimeStamp()). append(" ").
            append(tag).append(" (").append(android.os.Process.myPid()). append("): ");
        return headerBuilder.toString();
    }


    /**
     * Returns false only when `close()` throws an `IOException`; a null writer counts as closed.
     */
    private static boolean closeSafely(Writer writer)
    {
        boolean closedOK = true;
        if (writer != null)
        {
            try
            {
                writer.close();
            }
            catch (IOException ioe)
            {
                closedOK = false;
            }
        }
        return closedOK;
    }

    private static String getLogTimeStamp()
    {
        // Formats the current time with the calling thread's own formatter.
        return LOG_TIME_STAMP_DATE_FORMAT.get().format(new Date());
    }
}
