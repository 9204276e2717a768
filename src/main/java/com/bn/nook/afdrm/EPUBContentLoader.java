package com.bn.nook.afdrm;

/**
 * Native access to EPUB content.
 */
public class EPUBContentLoader {

    static {
        // Referencing NativeLoader runs its static initializer, so the library load is attempted
        // before any native method here is called. If the load failed, this class still
        // initializes, and calling a native method then throws UnsatisfiedLinkError.
        if (!NativeLoader.isNativeCodeLoaded()) {
        }
    }

	/**
	 * open files
	 * @param  filename - file to open.
	 * @return status code from the native layer
	 */
	public static native int open(String filename);

	/**
	 * get file content for a given file entry
	 * @param  contentPath - path to open.
	 * @param  contentKey - decryption key for the content
	 * @return byte data for the file entry
	 */
	public static native byte[] get(String contentPath, byte[] contentKey);

	/**
	 * get file content for a given file entry
	 * @param  contentPath - path to open.
	 * @return byte data for the file entry
	 */
	public static native byte[] getNoDecrypt(String contentPath);

	/**
	 * Close files
	 * @return status code from the native layer
	 */
	public static native int close();

	
	/**
	 * Reports the lock state.
	 * @return status code from the native layer
	 */
	public static native int isLocked();

}
