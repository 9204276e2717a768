package com.bn.nook.model;

import java.util.HashSet;
import java.util.Set;

/**
 * This is a callback class that is able to receive PDI (purchase-download-install) progress. It implements a few
 * common things for you. First, it will only be notified of intents it really, really cares about, based on the
 * objects it is interested in, which is determined by the call to setInterested. Secondly, the manager only holds
 * callbacks weakly. This means you can just let objects go out of scope without removal from any sets.
 */
public abstract class PurchaseDownloadInstallCallback {

    /**
     * Not synchronized. The manager reads it only on the main thread.
     */
    private final Set<String> mEans = new HashSet<String>();

    /**
     * In your callback implementation, onStateChanged will be called for every state change for the EANs
     * that you're interested in.
     *
     * @param ean book id
     * @param newState the new state for that
     */
    public abstract void onStateChanged(String ean, PdiState newState);

    /**
     * The current progress (percent) complete for an ean that is DOWNLOADING.
     *
     * @param ean book id
     * @param percent percentage done, for example 68
     */
    public void onDownloadProgress(String ean, int percent) {
        // not necessary for implementation
    }

    /**
     * Indicate which book ids to be interested in changes for. Set must have at least one to work.
     * @param eans book ids; null entries are skipped
     */
    public final void setInterested(String...eans) {
        // Replaces the whole set rather than adding to it. Calling with no ids leaves the set
        // empty, so no events are delivered. A null array throws NullPointerException.
        mEans.clear();
        for (String ean: eans) {
            if (ean != null) {
                mEans.add(ean);
            }
        }
    }

    /**
     * Causes this callback to be uninterested, clears the set.
     */
    public final void clearInterested() {
        mEans.clear();
    }

    public final boolean isInterested(final String ean) {
        // A null ean is never stored, so it is never of interest.
        return mEans.contains(ean);
    }
}
