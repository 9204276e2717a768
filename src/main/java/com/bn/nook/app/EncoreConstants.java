package com.bn.nook.app;

/**
 * The relayout action is built from the simple class name, so renaming this interface changes the
 * intent string that senders and receivers must agree on.
 */
public interface EncoreConstants {
    //Intent name used to request a relayout
    public static final String RELAYOUT_INTENT = EncoreConstants.class.getSimpleName() + "__AgileFusion_relayout";
}
