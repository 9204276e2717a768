/*
 * Callback contract for storage state changes and USB mass storage connection changes.
 */
package com.bn.nook.platform;

public interface PlatformStorageEventListenerProxy {
    void onStorageStateChanged(String path, String oldState, String newState);
    void onUsbMassStorageConnectionChanged(boolean connected);
}
