/*
 * A popup variant of LibraryAppsActivity that adds no behavior.
 */
package com.bn.nook.library;

public class LibraryAppsPopupActivity extends LibraryAppsActivity {
   public LibraryAppsPopupActivity() {}
}
