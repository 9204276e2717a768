/*
 * Declares how library display settings are read and written. It covers flags for one-time
 * messages and default shelf creation, the current media type, and a sort and view choice for each
 * media type. DefaultLibraryPreferences implements it, and LibraryApplication makes one shared
 * instance available.
 */
package com.bn.nook.library;

public abstract interface LibraryPreferences
{
  public abstract boolean getAppsInLibraryMessageDisplayed();

  public abstract LibraryConstants.MediaType getDefaultMediaType();

  public abstract boolean getDefaultShelvesCreated();

  public abstract boolean getFirstTimeUserMessageDisplayed();

  /**
   * The implementation returns an in-memory value first and falls back to the stored or default
   * type.
   */
  public abstract LibraryConstants.MediaType getMediaType();

  public abstract boolean getShelvesUnderMyStuffMessageDisplayed();

  /**
   * When nothing is stored for this media type, the implementation returns that type's default
   * sort.
   */
  public abstract LibraryConstants.SortType getSortType(LibraryConstants.MediaType mediaType);

  public abstract LibraryConstants.ViewType getViewType(LibraryConstants.MediaType mediaType);

  public abstract void setAppsInLibraryMessageDisplayed(boolean displayed);

  public abstract void setDefaultShelvesCreated(boolean created);

  public abstract void setFirstTimeUserMessageDisplayed(boolean displayed);

  /**
   * The implementation does not store types that are not persistable.
   */
  public abstract void setMediaType(LibraryConstants.MediaType type);

  public abstract void setShelvesUnderMyStuffMessageDisplayed(boolean displayed);

  public abstract void setSortType(LibraryConstants.MediaType type, LibraryConstants.SortType sortType);

  public abstract void setViewType(LibraryConstants.MediaType type, LibraryConstants.ViewType viewType);
}
