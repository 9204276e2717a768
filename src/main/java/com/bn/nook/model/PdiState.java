package com.bn.nook.model;

/**
 * Indicates the current known state of a book from the START of
 * the process (purchasing state only valid for just-purchased books)
 * until the END (installed) of the process.
 */
public enum PdiState {
    STATE_UNKNOWN, // must be first value to be .ordinal == 0
    PURCHASE_REQUESTED,
    PURCHASE_FAILED,
    PURCHASE_SUCCEEDED,
    DOWNLOAD_REQUESTED,
    DOWNLOADING,
    DOWNLOAD_FAILED,
    DOWNLOAD_SUCCEEDED,
    APP_INSTALLING,
    APP_INSTALL_FAILED,
    APP_INSTALL_SUCCEEDED;

    /**
     * Picks the later state in declaration order, so the constants must stay in process order.
     * Failures count as further along: DOWNLOADING against DOWNLOAD_FAILED gives DOWNLOAD_FAILED.
     */
    public static PdiState getFurtherState(PdiState state1, PdiState state2) {
        int ordinal = Math.max(state1.ordinal(), state2.ordinal());
        return values()[ordinal];
    }
}
