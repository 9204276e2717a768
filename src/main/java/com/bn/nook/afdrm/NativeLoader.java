/*
 * Loads the afdrm native library once, when the class initializes, and records whether that worked
 * so callers can check before using native methods.
 */
package com.bn.nook.afdrm;

/**
 * A loader used to load native code.
 *
 */
public class NativeLoader {
    private static boolean nativeLibraryLoaded = false;
    static{
        try {
            System.loadLibrary("afdrm");
            nativeLibraryLoaded = true;
        } catch (Throwable t) {
            nativeLibraryLoaded = false;
        }

    }
    public static boolean isNativeCodeLoaded() {
        return nativeLibraryLoaded;
    }
}
