/*
 * Stand-in for the device's storage event callback (com.bn.os.storage.StorageEventListenerProxy),
 * which StorageManagerProxy calls.
 */
package com.bn.os.storage;

public abstract class StorageEventListenerProxy {
    public abstract void onStorageStateChanged(String path, String oldState, String newState);

    public abstract void onUsbMassStorageConnectionChanged(boolean connected);
}
