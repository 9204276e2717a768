package com.bn.nook.afdrm;

/**
 * Constants for the afdrm package.
 */
public final class Constants {

	/** Flag indicating whether debug logging is enabled. */
	public static final boolean DBG = false;
}
