/*
 * Checked exception for download errors, built either from a message or by wrapping another
 * exception, which is kept as the cause.
 */
package com.bn.nook.filedownloadservice;

public class DownloadException extends Exception {
    private static final long serialVersionUID = 1L;
    private static final String UNKNOWN_EXCEPTION = "Unknown download exception occured";

    public DownloadException(String detailMessage) {
        super(detailMessage);
    }

    /**
     * A null or empty message on the wrapped exception falls back to the fixed unknown-exception
     * text.
     */
    public DownloadException(Exception exception) {
        super((exception.getMessage() != null && exception.getMessage().length() != 0)
                ? exception.getMessage() : UNKNOWN_EXCEPTION, exception);
    }
}
