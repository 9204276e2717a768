/*
 * Stand-in for the device's native DRM library (com.bravo.util.AdobeNativeInterface). It opens (and
 * unpacks nothing of) an ePub that carries no META-INF/encryption.xml; a protected one it cannot
 * open, as it derives no key from a hash or from credentials and passes no DRM check, so the
 * caller's unlock path runs on to its credentials request. Status codes are those util.ReaderUtils
 * reads.
 */
package com.bravo.util;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

public final class AdobeNativeInterface {
    private static final int OPENED = 0;
    private static final int PASSHASH_NOT_FOUND = -666;
    private static final int FAILED_UNKNOWN = 6;
    private static final int BOOK_NOT_FOUND = 7;

    private static String hash;

    private AdobeNativeInterface() {}

    public static int openEpib(String path) {
        if (!new File(path).isFile()) {
            return BOOK_NOT_FOUND;
        }
        try (ZipFile epub = new ZipFile(path)) {
            return epub.getEntry("META-INF/encryption.xml") == null ? OPENED : PASSHASH_NOT_FOUND;
        } catch (IOException e) {
            return FAILED_UNKNOWN;
        }
    }

    /** This library unpacks no book, so it has no content of one to delete. */
    public static void deleteEpibContent(String dir) {
    }

    public static synchronized void setHash(String h) {
        hash = h;
    }

    /** Derives no pass hash from the credentials: always fails (non-zero). */
    public static int setPassHash(String user, String card) {
        return -1;
    }

    public static synchronized String getHash() {
        return hash;
    }
}
