/*
 * Defines three distinct int codes, 0 to 2: locker, sideloaded and in-store.
 */
package com.bn.nook.db;

public interface BookDnaInfo {
  /**
   * The BookDNA Information
   */
  public static final int LOCKER_BOOK = 0;
  public static final int SIDELOADED_BOOK = 1;
  public static final int INSTORE_BOOK = 2;
}
