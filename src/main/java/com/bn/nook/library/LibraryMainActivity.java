/*
 * Runs the library screen, showing the user's items as grids, lists, shelf galleries or file views
 * for one media type. LibraryPreferences stores the current media type and, for each media type,
 * its sort and view choice. Every change of media, sort, view, storage or search goes through
 * postContentUpdater, which queues a query on a background HandlerThread and hands the result
 * cursors to updateMediaContentView on the UI thread. A ConditionVariable lets one query-and-apply
 * cycle run at a time, and media scanner broadcasts close and reopen it. Touches feed a
 * GestureDetector that finds the touched item, loads its product in the background, then opens it,
 * shows details or offers a context menu.
 */
package com.bn.nook.library;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ConditionVariable;
import com.bn.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AbsSpinner;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewAnimator;

import com.bn.nook.app.AbstractEncoreActivity;
import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.core.Constants;
import com.bn.nook.library.LibraryConstants.MediaType;
import com.bn.nook.library.LibraryConstants.SortType;
import com.bn.nook.library.LibraryConstants.StorageType;
import com.bn.nook.library.LibraryConstants.UpdateType;
import com.bn.nook.library.LibraryConstants.ViewType;
import com.bn.nook.library.model.ItemKey;
import com.bn.nook.library.model.LibraryDao;
import com.bn.nook.library.model.LibraryItemCursor;
import com.bn.nook.library.model.ShelfKey;
import com.bn.nook.library.model.StackKey;
import com.bn.nook.library.widget.FileGridView;
import com.bn.nook.library.widget.FileListAdapter;
import com.bn.nook.library.widget.FileStructureView;
import com.bn.nook.library.widget.LibraryItemCursorAdapter;
import com.bn.nook.library.widget.LibraryMediaContentAdapter;
import com.bn.nook.library.widget.OnFilePositionClickListener;
import com.bn.nook.library.widget.ShelfNamesAdapter;
import com.bn.nook.model.PdiState;
import com.bn.nook.model.PurchaseDownloadInstallManager;
import com.bn.nook.model.product.ParcelableProduct;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.AnimationUtilities;
import com.bn.nook.util.AppsUtils;
import com.bn.nook.util.ColorType;
import com.bn.nook.util.FileUtils;
import com.bn.nook.util.FileViewHelper;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.ReaderUtils;
import com.bn.nook.util.SystemUtils;
import com.bn.nook.util.ThumbCache;
import com.bn.nook.util.Usage;
import com.bn.nook.widget.ContextualMenuDialog;
import com.bn.nook.widget.ContextualMenuDialog.MenuItem;
import com.bn.nook.widget.ContextualMenuDialog.OnContextualMenuItemClick;
import com.bn.nook.widget.ProductView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The activity itself is the OnTouchListener set on every content view and on the gallery adapter.
 * onTouch records which view was touched and passes the event to one shared GestureDetector, so a
 * gesture is always resolved against the view it started on.
 */
public class LibraryMainActivity extends AbstractEncoreActivity implements
    OnTouchListener {
  private static final String TAG = LibraryMainActivity.class.getSimpleName();
  /**
   * Shared platform implementation, used here for the download and install broadcast action names
   * and for the USB mass storage check in the media receiver.
   */
  private static final PlatformIface platform = PlatformIface.getImpl();

  /**
   * The show-spinner runnable is posted with this delay, and bgHideLoadingSpinnerRunnable cancels
   * it when the background task finishes. A query that takes 400 ms therefore never shows a
   * spinner, while one that takes 3 s shows it after the first second.
   */
  private static final int LOADING_SPINNER_DELAY = 1000; // Show loading spinner
  // if BG thread
  // takes longer
  // than 1s

  private LibraryPreferences preferences;
  /**
   * All library queries and shelf changes go through this object, both from the background
   * HandlerThread and from AsyncTask workers, so its calls run off the UI thread.
   */
  private LibraryDao dao;

  /**
   * Set at the end of onCreate and cleared at the end of the first onResume. onResume uses it to
   * tell a fresh start (pick the media type from the intent or the default, register the sync
   * receiver) from a return to the screen. postContentUpdater also uses it to refresh the My Stuff
   * drop down on the first update.
   */
  private boolean created;
  private boolean activityStopped = true; // true while the activity is stopped
  private boolean intentChanged; // true after a new Intent arrived
  private IntentFilter downloadIntentFilter;
  private BroadcastReceiver downloadReceiver;
  private boolean volumeKeyPressed; // true if volume key pressed
  /**
   * Supplies the per-EAN download and install state that onUnarchiveAndDownload checks, so an item
   * already being downloaded or installed is not requested again.
   */
  private PurchaseDownloadInstallManager pdiManager = PurchaseDownloadInstallManager.getInstance();
  /**
   * Created lazily on the first add-to-shelf or remove-from-shelf request. Both shelf selection
   * dialogs share it, and it is refreshed for the chosen item before either dialog is shown.
   */
  private ShelfNamesAdapter shelfNamesAdapter;

  // Search stuff
  private int lastSearchResultsCount = -1;
  /**
   * Kept as a field so clearSearchField can detach it while emptying the box. Without that,
   * clearing the text would call onSearch and post another search.
   */
  private TextWatcher searchTextWatcher;
  /**
   * The query text of the results on screen. Refreshes pass it to queryMediaContent so that a
   * SEARCH refresh re-runs the same query, and the search performer compares against it. It is
   * reset to null when the user leaves search mode.
   */
  private String lastSearchString;
  /**
   * Media type that the back button returns to. updateBackBtn records it when the user enters a
   * stack or shelf item set from a regular view, and it is left unchanged while moving between
   * item sets.
   */
  private MediaType backMediaType;
  private StorageType currentStorageType = StorageType.INTERNAL;
  /**
   * First visible position saved when entering a stack or shelf. The next MEDIA update that is not
   * itself an item set scrolls to it and resets it to -1, so it is used at most once.
   */
  private int backViewPosition = -1;
  /**
   * Folder currently browsed on each storage. A value of null means the storage root; the folders
   * are reset to null when their storage is mounted again, or when the card becomes unreadable.
   */
  private File currentInternalDocsFolder, currentExternalDocsFolder;
  private ImageView backBtn;

  // Broadcast receivers
  private LibrarySyncReceiver syncReceiver;
  /**
   * The sync receiver is registered on the first onResume and unregistered in onDestroy, so it
   * also hears sync events while the activity is stopped. The other four receivers are registered
   * only between onStart and onStop.
   */
  private IntentFilter syncIntentFilter;
  private BroadcastReceiver mediaReceiver;
  private IntentFilter mediaIntentFilter;
  private BroadcastReceiver appStateReceiver;
  private IntentFilter appStateFilter;
  private BroadcastReceiver appUpdatesReceiver;
  private IntentFilter appUpdatesFilter;

  // THE Library views
  private View contentView, blankContentView, mediaView;
  private TextView viewsToggle;
  private PopupWindow viewsPopup, myStuffPopup;
  private LinearLayout mediaTypeTabs, myStuffDropDown, viewTypeDropDown, sortTypeDropDown, galleryViewLayout,
      gridViewLayout, descListViewLayout, simpleListViewLayout, fsLayout;
  private View myStuffToggle;
  private TextView sortTypeToggle;
  private PopupWindow sortTypePopup;
  private ProgressBar loadingSpinnerBlank, loadingSpinnerHeader;
  /**
   * Single-cursor adapter reused by the grid, detailed list and simple list views; setData swaps
   * its cursor and mode for each update.
   */
  private LibraryItemCursorAdapter mediaCursorAdapter;
  /**
   * Adapter over the whole list of cursors, one row per group, used for the SHELVES gallery view.
   */
  private LibraryMediaContentAdapter mediaGroupsAdapter;
  /**
   * The list view currently showing items. It is used to save and restore the scroll position
   * across updates, and it is null while the file structure view is shown.
   */
  private AbsListView mediaContentView;
  /**
   * Either the file grid or the file structure view. A tap on a folder is passed to it, and the
   * docs context menu asks it whether a position can be deleted.
   */
  private OnFilePositionClickListener fileView;
  private FileListAdapter fileListAdapter;
  /**
   * Stack or shelf key of the item set on screen. Sort, view and refresh updates pass it again so
   * they re-query the same set rather than the parent view.
   */
  private ItemKey lastQueriedItemKey;

  private GestureDetector gestureDetector;
  /**
   * Item resolved by the last gesture, or by the last context menu action. The delete warning and
   * shelf selection dialogs read it when their buttons are pressed, so it must still name that
   * item when the dialog closes.
   */
  private ItemKey lastTouchedItemKey;
  private View lastTouchedMediaContentView;
  /**
   * Cover image view of the touched row, used by onOpen as the origin of the open-book animation.
   * It is null when the row is not on screen or the item is a file.
   */
  private ProductView lastTouchedProductView;
  /**
   * True from the moment a product gesture is queued until its result reaches the UI thread.
   * During that time new gestures are dropped, so one tap cannot start two actions on a stale
   * item.
   */
  private boolean ignoreMediaContentGestures;

  /**
   * Cursors now bound to the views. This activity owns them: they are closed when the next update
   * replaces them and in onDestroy.
   */
  private List<LibraryItemCursor> mediaContentCursors;
  private LinearLayout storageBar;
  private EditText searchField;
  private ImageView syncBtn;
  private View mediaGroupHeader, mediaAppUpdatesButton;
  private ViewAnimator mediaBannerBar;

  /**
   * The updater posted most recently. Posting a new one removes it from the background queue if it
   * has not started, so fast changes run only the latest query.
   */
  private Runnable lastPostedMediaContentUpdater;
  /**
   * Open when no update cycle is in progress. Each background updater blocks on it, then closes
   * it, and its UI half opens it again after the views are updated. This keeps query and display
   * in pairs, one cycle at a time.
   */
  private ConditionVariable mediaContentUpdateBarrier;
  /**
   * bgHandler runs on one HandlerThread, so queued queries run one after another in post order.
   * uiHandler belongs to the main looper and applies results to the views.
   */
  private Handler bgHandler, uiHandler;

  // Animations for "open book"
  private AnimationNotification animationNotification;

  /**
   * Product waiting to be placed on a shelf that is still being created. The shelf selection
   * footer sets it, and the create-shelf dialog consumes or clears it.
   */
  private ProductKey itemKeyToAddToShelf;

  // INTERNAL CLASSES //
  private enum GestureType {
    SINGLE_TAP, DOUBLE_TAP, LONG_PRESS
  }

  /**
   * Copies the library item id, title and EAN out of a Product as Strings. The key therefore stays
   * usable after the product and its cursor are closed.
   */
  private static class ProductKey implements ItemKey {
    final String id, title, ean;

    ProductKey(Product product) {
      id = product.getLibraryItemId();
      title = product.getTitle();
      ean = product.getEan();
    }

    public String getId() {
      return id;
    }

    @Override
    public String getTitle() {
      return title;
    }

    public String getEan() {
      return ean;
    }
  }

  /**
   * Identifies a file by path together with its position in the file adapter. The position is
   * later used to open a folder in place or to ask the file view whether the entry can be deleted.
   */
  private static class FileKey implements ItemKey {
    final String filePath, fileName;
    final int adapterPosition;

    FileKey(String path, int position) {
      filePath = path;
      fileName = FileUtils.getFileName(path);
      adapterPosition = position;
    }

    public String getFilePath() {
      return filePath;
    }

    @Override
    public String getTitle() {
      return fileName;
    }

    public int getAdapterPosition() {
      return adapterPosition;
    }
  }

  /**
   * Every sync event first stops the sync animation. Only events for all categories or the library
   * category go further: success triggers a refresh, but only while the activity is started, and a
   * running sync restarts the animation.
   */
  private class LibrarySyncReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      stopSyncAnimation();
      // Without the category extra the event counts as covering all categories; without a status
      // it matches neither branch below, so only the animation stops.
      int syncCategory = intent.getIntExtra("com.bn.intent.extra.do.sync.category", SyncManagerIface.SYNC_ALL_CATEGORIES);
      int syncStatus = intent.getIntExtra("com.bn.intent.extra.sync.event.status", 0);
      if (syncCategory == SyncManagerIface.SYNC_ALL_CATEGORIES || syncCategory == SyncManagerIface.SYNC_CATEGORY_LIBRARY) {
        if (syncStatus == SyncManagerIface.SYNC_STATUS_SUCCEEDED) {
          if (!activityStopped) {
            // Only refresh if not redundant
            refreshMediaContentView();
          }
        } else if (syncStatus == SyncManagerIface.SYNC_STATUS_RUNNING) {
          Log.d(TAG, "Sync running, starting animation");
          startSyncAnimation();
        }
      }
    }
  }

  /**
   * Background half of a media, sort, view or refresh update. It queries the cursors off the UI
   * thread, then posts a runnable that binds them and keeps the scroll position where that makes
   * sense.
   */
  private class LibraryMediaContentUpdater implements Runnable {
    private final MediaType mediaType;
    private final SortType sortType;
    private final ViewType viewType;
    private final ViewType oldViewType;
    private final ItemKey itemKey;
    private final UpdateType updateType;

    public LibraryMediaContentUpdater(
        MediaType mediaType, SortType sortType,
        ViewType viewType, ItemKey itemKey,
        UpdateType updateType) {
      this.mediaType = mediaType;
      this.sortType = sortType;
      this.viewType = viewType;
      // Read at construction on the UI thread, before postContentUpdater saves the new view type.
      // A read inside run() would already see the new value, and the shelf-view check below would
      // lose the previous view.
      oldViewType = getViewType(getMediaType());
      this.itemKey = itemKey;
      this.updateType = updateType;
    }

    @Override
    public void run() {
      // Wait for any earlier cycle to finish applying its results, or for a media scan to end,
      // then close the barrier so the next updater waits for this one.
      mediaContentUpdateBarrier.block();
      mediaContentUpdateBarrier.close();
      final List<LibraryItemCursor> results =
          queryMediaContent(mediaType, sortType,
              viewType, itemKey, updateType, lastSearchString);

      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          // REFRESH always keeps the position. Other updates keep it only when neither the old nor
          // the new view is SHELVES and the media type is not DOCS, and MEDIA and SORT updates
          // never keep it. For example, switching a book grid to a list (VIEW) keeps the first
          // visible row, while changing sort starts at the top.
          boolean doSyncPosition = updateType == UpdateType.REFRESH ||
              !(updateType == UpdateType.MEDIA
                  || updateType == UpdateType.SORT || oldViewType == ViewType.SHELVES
                  || viewType == ViewType.SHELVES || mediaType == MediaType.DOCS);
          int syncPosition = -1;
          SparseArray<Parcelable> syncHierarchyState = null;
          // Coming back out of a stack or shelf restores the position saved on entry, and the
          // saved value is cleared so it is used once.
          if (updateType == UpdateType.MEDIA
              && backViewPosition >= 0
              && mediaType != MediaType.SHELF_ITEM_SET
              && mediaType != MediaType.STACK_ITEM_SET) {
            syncPosition = backViewPosition;
            backViewPosition = -1;
          } else if (doSyncPosition && mediaContentView != null) {
            // A refresh saves the whole view hierarchy state, because the same layout is rebound.
            // A view change only carries over the first visible index, since the target is a
            // different widget.
            if (updateType == UpdateType.REFRESH) {
              syncHierarchyState = new SparseArray<Parcelable>();
              mediaContentView.saveHierarchyState(syncHierarchyState);
            } else {
              syncPosition = mediaContentView.getFirstVisiblePosition();
            }
          }

          updateMediaContentView(mediaType, sortType, viewType,
              itemKey, updateType, results);

          if (mediaContentView != null) {
            // setSelection takes priority; the hierarchy state is restored only for refreshes,
            // which never set syncPosition.
            if (syncPosition >= 0) {
              mediaContentView.setSelection(syncPosition);
            } else if (syncHierarchyState != null) {
              mediaContentView.restoreHierarchyState(syncHierarchyState);
            }
          }

          // Reopened only after the views are bound, so the next queued query cannot start while
          // these cursors are being attached.
          mediaContentUpdateBarrier.open();
        }
      });
    }
  }

  /**
   * Background half of a search while already in SEARCH mode. It uses the same barrier as the
   * updater, and it skips rebinding when the new results would not change the screen.
   */
  private class LibrarySearchPerformer implements Runnable {
    final SortType sortType;
    final ViewType viewType;

    private LibrarySearchPerformer(
        SortType sortType, ViewType viewType) {
      this.sortType = sortType;
      this.viewType = viewType;
    }

    @Override
    public void run() {
      mediaContentUpdateBarrier.block();
      mediaContentUpdateBarrier.close();
      // The text is read when the task runs, not when it was posted. Together with removal of the
      // earlier pending task, typing several characters quickly leads to a single query for the
      // final text.
      final String searchString = getSearchString();
      final List<LibraryItemCursor> results =
          queryMediaContent(
              MediaType.SEARCH, sortType, viewType,
              null, UpdateType.MEDIA, searchString);
      // A search yields at most one cursor here, and an empty list counts as zero results.
      final LibraryItemCursor resultCursor = (results.size() > 0) ? results.get(0) : null;
      final int searchResultsCount = (resultCursor != null) ? resultCursor.getCount() : 0;

      uiHandler.post(new Runnable() {
        public void run() {
          // When this test fails, the fresh cursor is closed right away and the cursor already
          // bound stays on screen.
          if (searchResultsCount != lastSearchResultsCount
              || (lastSearchString != null && searchString != null
              && !lastSearchString.contains(searchString))
              && !searchString.contains(lastSearchString)) {
            updateMediaContentView(MediaType.SEARCH, sortType, viewType,
                null, UpdateType.MEDIA, results);
          } else if (resultCursor != null) {
            resultCursor.close();
          }
          // The count and text are stored whether or not the view was rebound, so the next
          // keystroke is compared against the latest query.
          lastSearchResultsCount = searchResultsCount;
          lastSearchString = searchString;

          mediaContentUpdateBarrier.open();
        }
      });
    }
  }

  /**
   * Runs a tap, double tap or long press on a product or file. The product is loaded from the
   * database in the background, and for long presses its shelf membership is checked too. The
   * chosen action then runs on the UI thread.
   */
  private class LibraryProductGestureHandler implements Runnable {
    ItemKey itemKey;
    GestureType gestureType;

    private LibraryProductGestureHandler(
        ItemKey itemKey, GestureType gestureType) {
      this.itemKey = itemKey;
      this.gestureType = gestureType;
      // Set on the UI thread as the task is created and cleared first thing in the posted UI
      // runnable, so gestures are ignored while this one is pending.
      ignoreMediaContentGestures = true;
    }

    public void run() {
      final Product product = getProductAndPopulateKeyFields(itemKey);
      if (product != null) {
        // When a file path matches a library row, the key becomes a ProductKey. The product branch
        // below, and any dialogs that cast lastTouchedItemKey, then treat it as a product.
        itemKey = new ProductKey(product);
      }
      Cursor shelvesWithItemCursor = null;
      // Shelf headers are queried only for long presses, to decide whether the menu offers removal
      // from a shelf. The cursor is closed at once and only the boolean is kept.
      if (product != null && gestureType == GestureType.LONG_PRESS) {
        shelvesWithItemCursor = dao.queryShelfHeaders(
            LibraryMainActivity.this, SortType.SHELF_NAME, product.getId());
      }
      final boolean hasShelves = shelvesWithItemCursor != null && shelvesWithItemCursor.getCount() > 0;
      if (shelvesWithItemCursor != null) {
        shelvesWithItemCursor.close();
      }

      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          ignoreMediaContentGestures = false;
          try {
            // No library row: only DOCS files get a menu or an action. A supported format opens in
            // the reader, a folder is entered through the file view, and anything else shows the
            // unsupported-format dialog titled with the file name.
            if (product == null) {
              if (gestureType == GestureType.LONG_PRESS) {
                if (getMediaType() == MediaType.DOCS) {
                  List<MenuItem> contextMenuItems = getContextMenuItems((FileKey) itemKey);
                  if (contextMenuItems.size() > 0) {
                    onShowContextMenu(contextMenuItems, itemKey);
                  }
                }
              } else {
                if (getMediaType() == MediaType.DOCS) {
                  String filePath = ((FileKey) itemKey).getFilePath();
                  if (ReaderUtils.isSupportedFormat(filePath)) {
                    onOpen(filePath);
                    return;
                  } else if (new File(filePath).isDirectory()) {
                    fileView.onFilePositionClick(((FileKey) itemKey).getAdapterPosition());
                    return;
                  }
                }
                String fileName = itemKey.getTitle();
                showUnsupportedContentDialog(fileName, R.string.error_format_unsupported_or_corrupt_message);
              }
              return;
            }
            // Unsupported content always goes to the details screen. A locker item without an EAN
            // cannot be acted on, so it shows a toast instead.
            if (!product.isContentSupported()) {
              onShowDetails(product, false);
              return;
            } else if (product.isInLocker() && product.getEan() == null) {
              Toast.makeText(LibraryMainActivity.this, R.string.error_item_details, Toast.LENGTH_LONG).show();
              return;
            }
            switch (gestureType) {
              case SINGLE_TAP:
                // The checks run in order. In the LEND_ME view a lendable or pending-borrow item
                // opens lending. Otherwise an openable item opens, a downloadable one is
                // unarchived and downloaded, and anything else shows details.
                if (getMediaType() == MediaType.LEND_ME &&
                    (product.isAvailableForLending() || product.isAwaitingConfirmationForBorrowing())) {
                  onLendMe(product);
                } else if (product.isUserOpenable()) {
                  onOpen(product, product.isPurchasable());
                } else if (product.isUserDownloadable()) {
                  onUnarchiveAndDownload(product);
                } else {
                  onShowDetails(product, false);
                }
                break;
              case DOUBLE_TAP:
                onShowDetails(product, false);
                break;
              case LONG_PRESS:
                List<MenuItem> contextMenuItems = getContextMenuItems(product, hasShelves);
                if (contextMenuItems.size() > 0) {
                  onShowContextMenu(contextMenuItems, itemKey);
                }
                break;
              default:
                // Do nothing
            }
          } finally {
            // The product holds an open cursor, so it is closed here however the branches above
            // exit, including the early returns.
            if (product != null) {
              product.close();
            }
          }
        }
      });
    }
  }

  /**
   * Callback for AnimationUtilities.openBookWithAnimation. It disables the content view while the
   * open-book animation plays and enables it afterwards; no sound is played.
   */
  private class AnimationNotification implements AnimationUtilities.IUserNotification {

    @Override
    public void playOpenBookSound() {
    }

    @Override
    public void disableOriginActivity() {
      contentView.setEnabled(false);
    }

    @Override
    public void enableOriginActivity() {
      contentView.setEnabled(true);
    }
  }

  /**
   * Ids passed to showDialog. onCreateDialog builds each dialog once and the activity reuses it;
   * onPrepareDialog resets the create-shelf input before every showing.
   */
  private static final int DLG_TYPE_CREATE_SHELF = 1;
  private static final int DLG_TYPE_ADD_TO_SHELF = 2;
  private static final int DLG_TYPE_REMOVE_FROM_SHELF = 3;
  private static final int DLG_TYPE_ADD_TO_HOME_FAILED = 4;
  private static final int DLG_TYPE_ADD_TO_HOME_FAILED_TOO_MUCH_ITEMS = 5;
  private static final int DLG_TYPE_DELETE_LOCKER_ITEM_WARNING = 6;
  private static final int DLG_TYPE_DELETE_SIDELOAD_ITEM_WARNING = 7;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    preferences = LibraryApplication.getPreferences();
    dao = LibraryApplication.getDao();

    setContentView(R.layout.main);
    contentView = findViewById(R.id.main_content);
    blankContentView = findViewById(R.id.blank_content);
    mediaGroupHeader = findViewById(R.id.media_group_header);

    // Starts open, so the first updater posted from onResume does not block.
    mediaContentUpdateBarrier = new ConditionVariable(true);
    // Runs before the other setup steps because it chooses the initial mediaView and creates the
    // adapters that later updates rebind.
    setupMediaContentView();

    fileListAdapter = new FileListAdapter(this);
    setupMediaTypeTabs();
    setupMyStuffDropDown();
    setupViewsDropDown();
    setupSortTypeDropDown();

    loadingSpinnerBlank = (ProgressBar) findViewById(R.id.media_content_spinner);
    loadingSpinnerHeader = (ProgressBar) findViewById(R.id.header_spinner);

    storageBar = setupStorageBar();
    syncBtn = setupSyncButton();
    searchField = setupSearchBox();
    // The back button and the apps updates button are looked up inside mediaGroupHeader, so that
    // header must be found before these setup calls.
    backBtn = setupBackButton();
    mediaBannerBar = (ViewAnimator) findViewById(R.id.media_banner_bar);
    setupLendmeBanner();
    setupAppsBanner();
    setupMyShelvesBanner();

    // A single background thread, so queries, shelf writes and the drop-down refresher run
    // strictly one after another.
    HandlerThread bgHandlerThread = new HandlerThread(TAG + " - BG");
    bgHandlerThread.start();
    bgHandler = new Handler(bgHandlerThread.getLooper());
    uiHandler = new Handler();

    syncReceiver = new LibrarySyncReceiver();
    syncIntentFilter =
        new IntentFilter("com.bn.nook.intent.action.sync.event");
    setupDownloadBroadcastReceiver();
    setupMediaBroadcastReceiver();
    setupAppStateBroadcastReceiver();
    setupAppUpdatesBroadcastReceiver();

    setupGestureListener();
    setupLibraryHeaderActions();
    animationNotification = new AnimationNotification();

    created = true;
  }

  @Override
  protected void onDestroy() {
    // Quitting the looper drops any queued background tasks. The cursors still bound are then
    // closed, and the sync receiver registered on the first onResume is unregistered.
    bgHandler.getLooper().quit();
    closeMediaContentCursors();
    unregisterReceiver(syncReceiver);
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();
  }


  @Override
  protected void onStop() {
    super.onStop();

    // Makes the sync receiver skip refreshes while nothing is visible; onStart and onResume bring
    // the content up to date.
    activityStopped = true;
    unregisterReceiver(mediaReceiver);
    unregisterReceiver(downloadReceiver);
    unregisterReceiver(appStateReceiver);
    unregisterReceiver(appUpdatesReceiver);

    if (sortTypePopup != null && sortTypePopup.isShowing()) {
      sortTypePopup.dismiss();
    }
    if (viewsPopup != null && viewsPopup.isShowing()) {
      viewsPopup.dismiss();
    }

    // Records the end of a library session; onStart records the matching start.
    Usage.log(this, Usage.Library__end, null);

  }

  @Override
  protected void onRestart() {
    super.onRestart();
  }

  @Override
  protected void onStart() {
    super.onStart();

    activityStopped = false;
    // The media receiver is not registered while stopped, so a scanner-finished broadcast missed
    // during that time would leave the barrier closed and block every background update. Reopening
    // it here prevents that.
    mediaContentUpdateBarrier.open();
    registerReceiver(mediaReceiver, mediaIntentFilter);
    registerReceiver(downloadReceiver, downloadIntentFilter);
    registerReceiver(appStateReceiver, appStateFilter);
    registerReceiver(appUpdatesReceiver, appUpdatesFilter);
    Usage.log(this, Usage.Library__start, null);
  }

  @Override
  protected void onResume() {
    super.onResume();

    Intent intent = getIntent();
    // A fresh start or a newly delivered intent is read for a search query or a media type; a
    // plain return to the screen only refreshes the current content.
    if (created || intentChanged) {
      String searchString = intent.getStringExtra("user_query");
      // Setting the text fires the TextWatcher, which switches to SEARCH through onSearch. Storage
      // is reset to internal first so the view state is consistent.
      if (searchString != null) {
        setCurrentStorageType(StorageType.INTERNAL);
        searchField.setText(searchString);
      } else {
        String mediaTypeStr = intent.getStringExtra("media.type");
        MediaType mediaType = null;
        if (mediaTypeStr != null) {
          try {
            // The extra is upper-cased before the enum lookup, so for example "docs" selects DOCS.
            // Unknown names throw IllegalArgumentException, which is ignored, leaving mediaType
            // null.
            mediaType = LibraryConstants.MediaType.valueOf(mediaTypeStr.toUpperCase());
          } catch (IllegalArgumentException ignored) {
          }
        }
        if (mediaType != null) {
          onSelectMediaType(mediaType);
        } else if ("media.type.memory_card".equals(mediaTypeStr)) {
          setCurrentStorageType(StorageType.EXTERNAL);
          onSelectMediaType(MediaType.DOCS);
        } else if (created) {
          onSelectMediaType(preferences.getDefaultMediaType());
        } else if (getMediaType() != MediaType.DOCS) {
          refreshMediaContentView();
        }
      }

      if (created) {
        // Registered only on the first resume, matching the single unregister in onDestroy.
        registerReceiver(syncReceiver, syncIntentFilter);
      }
    } else {
      refreshMediaContentView();
    }
    // Cleared on every resume so the next resume without a new intent takes the plain refresh
    // branch.
    created = false;
    intentChanged = false;
    volumeKeyPressed = false;
  }

  @Override
  protected void onNewIntent(Intent intent) {
    super.onNewIntent(intent);
    // Replaces the stored intent so onResume reads the new extras; intentChanged makes onResume
    // act on them.
    setIntent(intent);
    intentChanged = true;
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // volumeKeyPressed is true only while volume-up is held. It enables the logo shortcut in APPS
    // and adds a metadata item to the next context menu.
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
      volumeKeyPressed = true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onKeyUp(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
      volumeKeyPressed = false;
    }
    return super.onKeyUp(keyCode, event);
  }

  private void setupDownloadBroadcastReceiver() {
    // Refreshes the current view after each post-download broadcast so new items appear.
    downloadReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        refreshMediaContentView();
      }
    };
    downloadIntentFilter =
        new IntentFilter(platform.DownloadConsts.ACTION_POST_DOWNLOAD_BROADCAST);
  }

  private void setupMediaBroadcastReceiver() {
    // While the media scanner runs, the barrier stays closed so no query reads a half-scanned
    // library. The finished event reopens it and refreshes every view except DOCS. Mount and
    // removal events change the docs folders and storage selection only when USB mass storage is
    // not connected.
    mediaReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        boolean umsConnected = platform.isUsbMassStorageConnected(context);

        if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
          mediaContentUpdateBarrier.close();
        } else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
          mediaContentUpdateBarrier.open();

          if (getMediaType() != MediaType.DOCS) {
            refreshMediaContentView();
          }
        } else if (!umsConnected) {
          String data = intent.getDataString();
          // A data URI ending in "/sdcard" means the external card; any other URI is treated as
          // internal storage.
          boolean isExternalCard = data != null && data.endsWith("/sdcard");
          if (Intent.ACTION_MEDIA_MOUNTED.equals(action)) {
            if (isExternalCard) {
              // A newly mounted storage starts again at its root, since the folder held before may
              // no longer exist.
              currentExternalDocsFolder = null;
            } else {
              currentInternalDocsFolder = null;
            }
            if (getMediaType() == MediaType.DOCS) {
              refreshMediaContentView();
            }
          } else if (Intent.ACTION_MEDIA_REMOVED.equals(action) ||
              Intent.ACTION_MEDIA_BAD_REMOVAL.equals(action)) {
            if (isExternalCard) {
              currentExternalDocsFolder = null;
              // Losing the card moves the view back to internal storage. onSelectStorageType also
              // refreshes the content.
              onSelectStorageType(StorageType.INTERNAL);
            } else {
              Log.w(TAG, "Unexpected MEDIA_REMOVED for " + data);
            }
          }
        }
      }
    };
    mediaIntentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
    mediaIntentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);
    mediaIntentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
    mediaIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);
    mediaIntentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
    // These media broadcasts carry file URIs. A filter without the file scheme would not match
    // them, so none of these actions would arrive.
    mediaIntentFilter.addDataScheme(ContentResolver.SCHEME_FILE);
  }

  private void setupAppStateBroadcastReceiver() {
    // Refreshes the view after an app install or uninstall finishes, so the APPS view shows the
    // change.
    appStateReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        refreshMediaContentView();
      }
    };
    appStateFilter = new IntentFilter();
    appStateFilter.addAction(platform.DownloadConsts.ACTION_INSTALLATION_FINISHED);
    appStateFilter.addAction(platform.DownloadConsts.ACTION_UNINSTALLATION_FINISHED);
  }

  private void setupAppUpdatesBroadcastReceiver() {
    // Answers the check-for-updates broadcast sent by the updates button. The sync animation stops
    // either way; on failure a toast appears, otherwise the apps popup opens in its updates mode.
    appUpdatesReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        stopSyncAnimation();
        if (intent.getBooleanExtra(
            "com.bn.nook.intent.extra.do.check.forupdates.failed", false)) {

          Toast.makeText(LibraryMainActivity.this, R.string.apps_check_for_updates_failed,
              Toast.LENGTH_SHORT).show();
        } else {
          Intent updatesIntent = new Intent(getApplicationContext(),
              LibraryAppsPopupActivity.class);
          updatesIntent.putExtra("apps_show_updates", true);
          startActivity(updatesIntent);
        }
      }
    };
    appUpdatesFilter = new IntentFilter("com.bn.nook.intent.action.do.check.forupdates.done");
  }

  private void setupGestureListener() {
    // Each callback first resolves the touched item through handleMediaContentGesture and returns
    // early if none is found. Single taps wait for confirmation, so a double tap never also fires
    // as a single tap.
    SimpleOnGestureListener gestureListener = new SimpleOnGestureListener() {
      /** Single tap - open **/
      @Override
      public boolean onSingleTapConfirmed(MotionEvent e) {
        if (handleMediaContentGesture(e)) {
          logSingleTap(LibraryMainActivity.this, lastTouchedItemKey);
          handleItemGesture(lastTouchedItemKey, GestureType.SINGLE_TAP);
        }
        return false; // Important: we've already handled the single tap
      }

      /** Double Tap - show details **/
      @Override
      public boolean onDoubleTap(MotionEvent e) {
        if (handleMediaContentGesture(e)) {
          handleItemGesture(lastTouchedItemKey, GestureType.DOUBLE_TAP);
        }
        return false; // Important: we've already handled the double tap
      }

      @Override
      public void onLongPress(MotionEvent e) {
        if (handleMediaContentGesture(e)) {
            handleItemGesture(lastTouchedItemKey, GestureType.LONG_PRESS);
        }
      }
    };
    gestureDetector = new GestureDetector(this, gestureListener);
    // Needed so the confirmed single tap and the double tap callbacks are delivered to the same
    // listener.
    gestureDetector.setOnDoubleTapListener(gestureListener);
  }

  private static void logSingleTap(Context context, ItemKey itemKey) {
    // Logs the EAN for products and the path for files. Stack and shelf keys produce no log entry.
    String logdata = null;
    if (itemKey instanceof ProductKey) {
      logdata = ((ProductKey) itemKey).getEan();
    } else if (itemKey instanceof FileKey) {
      logdata = ((FileKey) itemKey).getFilePath();
    }
    if (logdata != null) {
      Usage.log(context, Usage.Library__prod_single_tapped, logdata);
    }
  }

  /**
   * Loads the library row for a ProductKey by id, or for any other key by file path, and builds a
   * Product from its first row. The cursor is left open on success, and the caller must close the
   * returned Product. When no row matches, the cursor is closed and null is returned. Stack and
   * shelf keys must not be passed in, because the path branch casts to FileKey.
   */
  private Product getProductAndPopulateKeyFields(ItemKey itemKey) {
    if (itemKey != null) {
      boolean isProduct = itemKey instanceof ProductKey;
      LibraryItemCursor cursor;
      if (isProduct) {
        String itemId = ((ProductKey) itemKey).getId();
        cursor = dao.queryLibraryItem(this, itemId);
      } else {
        String filePath = ((FileKey) itemKey).filePath;
        cursor = dao.queryLibraryItemByFilePath(this, filePath);
      }
      int resultCount = 0;
      try {
        resultCount = (cursor != null) ? cursor.getCount() : 0;
        if (resultCount > 0) {
          return Products.newLockerProductFromCursorAtPosition(cursor, 0);
        }
      } finally {
        if (resultCount == 0 && cursor != null) {
          cursor.close();
        }
      }
    }
    return null;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    lastTouchedMediaContentView = v;
    // Returning the detector's result lets an unhandled touch still reach the view, so scrolling
    // keeps working.
    return gestureDetector.onTouchEvent(event);
  }

  /**
   * @return true if item could be identified
   */
  private boolean handleMediaContentGesture(MotionEvent event) {
    if (ignoreMediaContentGestures) {
      return false;
    }

    if (lastTouchedMediaContentView == null) {
      return false;
    }

    int x = (int) event.getX();
    int y = (int) event.getY();

    // Cleared first so a touch that hits no item cannot reuse the previous gesture's key.
    lastTouchedItemKey = null;
    lastTouchedProductView = null;
    View mediaContentView = lastTouchedMediaContentView;

    int selectedPosition = -1;

    // AbsSpinner and AbsListView map the point to an adapter position. The file structure view has
    // its own index and gives the file path directly.
    if (mediaContentView instanceof AbsSpinner) {
      selectedPosition = ((AbsSpinner) mediaContentView).pointToPosition(x, y);
    } else if (mediaContentView instanceof AbsListView) {
      selectedPosition = ((AbsListView) mediaContentView).pointToPosition(x, y);
    } else if (mediaContentView instanceof FileStructureView) {
      int adapterPosition = ((FileStructureView) mediaContentView).indexOfPoint(x, y);
      if (adapterPosition >= 0) {
        String filePath =
            ((FileStructureView) mediaContentView).indexToFilePath(adapterPosition);
        if (filePath != null) {
          lastTouchedItemKey = new FileKey(filePath, adapterPosition);
        }
      }
    }

    // Only adapter-backed views reach here. A cursor row becomes a ShelfKey, a StackKey or a
    // ProductKey, depending on whether it is a shelf stack, another stack or a single item.
    if (selectedPosition > -1 && mediaContentView instanceof AdapterView) {
      MediaType mediaType = getMediaType();
      SortType sortType = getSortType(mediaType);
      Adapter adapter = ((AdapterView) mediaContentView).getAdapter();
      if (adapter instanceof LibraryItemCursorAdapter) {
        LibraryItemCursor cursor =
            (LibraryItemCursor) ((LibraryItemCursorAdapter) adapter).getCursor();
        if (cursor != null) {
          Product product = Products.newLockerProductFromCursorAtPosition(cursor, selectedPosition);
          if (product.isStack()) {
            if (product.isShelfStack()) {
              lastTouchedItemKey = new ShelfKey(this, product.getId(), product.getShelfName());
            } else {
              lastTouchedItemKey = new StackKey(product, sortType, mediaType);
            }
          } else {
            lastTouchedItemKey = new ProductKey(product);
          }
          // Child views exist only for visible rows, so the adapter position is turned into a
          // child index. For example, a touch on position 12 while position 10 is first visible
          // reads child 2.
          int childViewPos = selectedPosition - ((AdapterView) mediaContentView).getFirstVisiblePosition();
          View productLayout = ((AdapterView) mediaContentView).getChildAt(childViewPos);
          if (productLayout != null) {
            lastTouchedProductView = (ProductView) productLayout.findViewById(R.id.cover_img);
          }

          // In search mode the log records the chosen position, its EAN, the result count and the
          // query.
          if (mediaType == MediaType.SEARCH) {
            Usage.log(this, Usage.Library__select_search_result,
                selectedPosition + ";" + product.getEan() + ";" +
                    lastSearchResultsCount + ";" + lastSearchString);
          }
        }
      } else if (adapter instanceof FileListAdapter) {
        // In the file grid the adapter supplies the File, and its position goes into the FileKey
        // for later folder navigation and delete checks.
        File file = ((FileListAdapter) adapter).getItem(selectedPosition);
        if (file != null) {
          lastTouchedItemKey = new FileKey(file.getPath(), selectedPosition);
        }
      }
    }
    return lastTouchedItemKey != null;
  }

  private LinearLayout setupStorageBar() {
    LinearLayout storageBar = (LinearLayout) findViewById(R.id.storage_bar);
    View storageInternal = storageBar.findViewById(R.id.storage_internal);
    View storageExternal = storageBar.findViewById(R.id.storage_external);
    // Each storage view carries its StorageType as a tag, so one listener serves both.
    OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        StorageType storageType = (StorageType) v.getTag();
        onSelectStorageType(storageType);
      }
    };
    storageInternal.setOnClickListener(listener);
    storageInternal.setTag(StorageType.INTERNAL);
    storageExternal.setOnClickListener(listener);
    storageExternal.setTag(StorageType.EXTERNAL);
    return storageBar;
  }

  private void setupMediaTypeTabs() {
    mediaTypeTabs = (LinearLayout) findViewById(R.id.tabs);
    OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        MediaType mediaType = (MediaType) v.getTag();
        Usage.log(LibraryMainActivity.this, mediaType.getUsageId());
        onSelectMediaType(mediaType);
      }
    };
    int childCount = mediaTypeTabs.getChildCount();
    // Every tab except My Stuff gets its MediaType as a tag. The shared listener reads that tag,
    // and selectChildWithMediaTypeAsTag finds the tab with findViewWithTag.
    for (int i = 0; i < childCount; ++i) {
      View tab = mediaTypeTabs.getChildAt(i);
      // "My Stuff" opens its own drop down instead of selecting a media type
      if (tab.getId() != R.id.media_type_my_stuff) {
        tab.setTag(MediaType.findMediaTypeFromViewId(tab.getId()));
        tab.setOnClickListener(listener);
      }
    }
  }

  private void setupMyStuffDropDown() {
    myStuffDropDown = (LinearLayout) View.inflate(getApplicationContext(), R.layout.my_stuff_dropdown, null);
    OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        MediaType mediaType = (MediaType) v.getTag();
        Usage.log(LibraryMainActivity.this, mediaType.getUsageId());
        onSelectMediaType(mediaType);
        // updateMediaTypeTabs clears the selection of every tab, including My Stuff, so it is
        // selected again here after an entry from its drop down is chosen.
        myStuffToggle.setSelected(true);
      }
    };
    int childCount = myStuffDropDown.getChildCount();
    for (int i = 0; i < childCount; ++i) {
      View item = myStuffDropDown.getChildAt(i);
      int id = item.getId();
      // Children without an id get no tag or listener.
      if (id != View.NO_ID) {
        item.setTag(MediaType.findMediaTypeFromViewId(id));
        item.setOnClickListener(listener);
      }
    }
    Pair<PopupWindow, View> popupAndToggle = setupDropDownPopupWindowAndToggle(myStuffDropDown,
        R.drawable.l_dropdown_mystuff, R.id.media_type_my_stuff);
    myStuffPopup = popupAndToggle.first;
    myStuffToggle = popupAndToggle.second;
  }

  private void setupViewsDropDown() {
    viewTypeDropDown = (LinearLayout) View.inflate(getApplicationContext(), R.layout.views_dropdown, null);
    OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        ViewType viewType = (ViewType) v.getTag();
        onSelectViewType(viewType);
        Usage.log(LibraryMainActivity.this, Usage.Library__viewtype, viewType.toString());
      }
    };
    int childCount = viewTypeDropDown.getChildCount();
    for (int i = 0; i < childCount; ++i) {
      View item = viewTypeDropDown.getChildAt(i);
      // Each entry is tagged with its ViewType, which updateViewTypeDropDown later finds with
      // findViewWithTag.
      item.setTag(ViewType.findViewTypeFromViewId(item.getId()));
      item.setOnClickListener(listener);
    }
    Pair<PopupWindow, View> popupAndToggle = setupDropDownPopupWindowAndToggle(viewTypeDropDown,
        R.drawable.bg_view_type_dropdown, R.id.views_dropdown);
    viewsPopup = popupAndToggle.first;
    viewsToggle = (TextView) popupAndToggle.second;
  }

  private void setupSortTypeDropDown() {
    sortTypeDropDown = (LinearLayout) View.inflate(getApplicationContext(), R.layout.sort_dropdown, null);
    OnClickListener listener = new OnClickListener() {
      @Override
      public void onClick(View v) {
        SortType sortType = (SortType) v.getTag();
        onSelectSortType(sortType);
        Usage.log(LibraryMainActivity.this, Usage.Library__sorttype, sortType.toString());
      }
    };
    int childCount = sortTypeDropDown.getChildCount();
    for (int i = 0; i < childCount; ++i) {
      View item = sortTypeDropDown.getChildAt(i);
      // Each entry is tagged with its SortType, which updateSortTypeDropDown later finds with
      // findViewWithTag.
      item.setTag(SortType.findSortTypeFromViewId(item.getId()));
      item.setOnClickListener(listener);
    }
    Pair<PopupWindow, View> popupAndToggle = setupDropDownPopupWindowAndToggle(sortTypeDropDown,
        R.drawable.bg_sort_type_dropdown, R.id.sort_dropdown);
    sortTypePopup = popupAndToggle.first;
    sortTypeToggle = (TextView) popupAndToggle.second;
  }

  /**
   * Wraps the content in a focusable popup that drops down from the toggle view when it is clicked.
   */
  private Pair<PopupWindow, View> setupDropDownPopupWindowAndToggle(View popupContent, int bgDrawableId,
      int toggleViewId) {
    // The popup is focusable and has a background drawable, so touching outside it dismisses it.
    // The returned toggle view opens it below itself when clicked.
    final PopupWindow popupWindow = new PopupWindow(popupContent);
    popupWindow.setBackgroundDrawable(getResources().getDrawable(bgDrawableId));
    popupWindow.setFocusable(true);
    popupWindow.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    View toggleView = findViewById(toggleViewId);
    toggleView.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        popupWindow.showAsDropDown(v);
      }
    });
    return new Pair<PopupWindow, View>(popupWindow, toggleView);
  }

  private void setupMediaContentView() {
    View mediaContentFrame = findViewById(R.id.media_content);

    gridViewLayout =
        (LinearLayout) mediaContentFrame.findViewById(R.id.grid_view_layout);
    descListViewLayout =
        (LinearLayout) mediaContentFrame.findViewById(R.id.desc_list_view_layout);
    simpleListViewLayout =
        (LinearLayout) mediaContentFrame.findViewById(R.id.simple_list_view_layout);
    galleryViewLayout =
        (LinearLayout) mediaContentFrame.findViewById(R.id.gallery_view_layout);
    fsLayout = (LinearLayout) mediaContentFrame.findViewById(R.id.fs_layout);
    // The grid layout starts as the shown layout, so the first updateMediaContentView has an
    // outgoing view to hide.
    mediaView = gridViewLayout;
    mediaGroupsAdapter = new LibraryMediaContentAdapter(this);
    mediaGroupsAdapter.setOnTouchListener(this);

    mediaCursorAdapter = new LibraryItemCursorAdapter(this);
  }

  private void setupLibraryHeaderActions() {
    // Click on Library logo while volume up is held in Apps - launch the jump activity
    View logo = findViewById(R.id.library_logo);
    logo.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View view) {
        // The jump activity is started by explicit class name, and only while volume-up is held in
        // APPS.
        if (volumeKeyPressed && getMediaType() == MediaType.APPS) {
          Intent intent = new Intent();
          intent.setClassName("com.bn.nook.applauncher", "com.bn.nook.applauncher.jump.JumpActivity");
          startActivity(intent);
        }
      }
    });
  }


  /******************************************************
   * ---------- Header & Tab Views set up ------------- *
   ******************************************************/
  private void setupLendmeBanner() {
    View lendMeBanner = findViewById(R.id.banner_lend_me);
    lendMeBanner.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        onDiscoverLendMe();
      }
    });
  }

  private void setupMyShelvesBanner() {
    View createShelfBtn = findViewById(R.id.create_shelf_btn);
    createShelfBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Shows the managed create-shelf dialog; itemKeyToAddToShelf is normally null on this
        // path, so no item is added to the new shelf.
        showDialog(DLG_TYPE_CREATE_SHELF);
      }
    });
  }

  private void setupAppsBanner() {
    mediaAppUpdatesButton = mediaGroupHeader.findViewById(R.id.media_apps_updates);
    mediaAppUpdatesButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // The animation keeps running until appUpdatesReceiver gets the matching done broadcast.
        startSyncAnimation();
        sendBroadcast(new Intent("com.bn.nook.intent.action.do.check.forupdates"));
      }
    });
    View appsBanner = findViewById(R.id.banner_apps);
    appsBanner.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        onShopNow();
      }
    });
  }

  private ImageView setupSyncButton() {
    ImageView syncBtn = (ImageView) findViewById(R.id.sync_btn);
    syncBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        try {
          // A user-initiated full sync request; LibrarySyncReceiver later stops the animation and
          // refreshes. Any exception while sending is ignored.
          Intent syncIntent = new Intent("com.bn.nook.intent.action.do.sync");
          syncIntent.putExtra("com.bn.intent.extra.do.sync.user.initiated", true);
          sendBroadcast(syncIntent);
          Usage.log(LibraryMainActivity.this, Usage.Library__sync);
          startSyncAnimation();
        } catch (Exception e) {
        }
      }
    });
    return syncBtn;
  }

  private ImageView setupBackButton() {
    ImageView backBtn = (ImageView) mediaGroupHeader.findViewById(R.id.back_btn);
    backBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // Returns to the media type recorded by updateBackBtn; the saved scroll position is
        // applied by the next updater.
        onSelectMediaType(backMediaType);
      }
    });
    return backBtn;
  }

  private void updateBackBtn(MediaType oldMediaType, MediaType newMediaType) {
    boolean visible;
    // The back button shows only inside stack and shelf item sets. For example, going from BOOKS
    // into a stack records BOOKS and its first visible row, and moving from that stack into
    // another item set keeps the BOOKS entry.
    switch (newMediaType) {
      case STACK_ITEM_SET:
      case SHELF_ITEM_SET:
        visible = true;
        break;
      default:
        visible = false;
        break;
    }
    backBtn.setVisibility(visible ? View.VISIBLE : View.GONE);
    // Remember where to return to when entering a stack or shelf from a regular view
    if (visible && oldMediaType != MediaType.STACK_ITEM_SET
        && oldMediaType != MediaType.SHELF_ITEM_SET) {
      backMediaType = oldMediaType;
      if (mediaContentView != null) {
        backViewPosition = mediaContentView.getFirstVisiblePosition();
      }
    }
  }

  private void startSyncAnimation() {
    // Setting the animation resource replaces the drawable, which is then started.
    // stopSyncAnimation swaps the static icon back the same way.
    syncBtn.setImageResource(R.drawable.icon_sync_animation);
    AnimationDrawable animation = (AnimationDrawable) syncBtn.getDrawable();
    animation.start();
  }

  private void stopSyncAnimation() {
    Drawable img = syncBtn.getDrawable();
    if (img instanceof AnimationDrawable) {
      ((AnimationDrawable) img).stop();
    }
    syncBtn.setImageResource(R.drawable.icon_sync_stateful);
  }

  private void syncLibraryCategory() {
    // Requests a sync of only the library category after an archive or unarchive changes the
    // locker.
    Intent intent = new Intent("com.bn.nook.intent.action.do.sync");
    intent.putExtra("com.bn.intent.extra.do.sync.category", SyncManagerIface.SYNC_CATEGORY_LIBRARY);
    sendBroadcast(intent);
  }

  private EditText setupSearchBox() {
    final EditText searchField = (EditText) findViewById(R.id.search_field);
    // Index 2 of the compound drawables is the right-hand one. It is kept as the clear button and
    // removed until the box holds text.
    final Drawable clearBtn = searchField.getCompoundDrawables()[2];
    searchField.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);

    searchField.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        Usage.log(LibraryMainActivity.this, Usage.Library__search_box_pressed);
      }
    });

    searchTextWatcher = new TextWatcher() {
      @Override
      public void beforeTextChanged(
          CharSequence s,
          int start, int count, int after) {
      }

      @Override
      public void onTextChanged(
          CharSequence s,
          int start, int before, int count) {
        // Every change of text, including setText from an intent, runs onSearch. Queued searches
        // collapse to the latest one because each new one replaces the previous pending task.
        onSearch();
      }

      @Override
      public void afterTextChanged(Editable s) {
        boolean clearBtnVisible = s.length() > 0;
        searchField.setCompoundDrawablesWithIntrinsicBounds(
            null, null, clearBtnVisible ? clearBtn : null, null);
      }
    };

    searchField.addTextChangedListener(searchTextWatcher);
    searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      public boolean onEditorAction(TextView textField, int actionId, KeyEvent event) {
        hideKeyboard(searchField);
        // onSearch always returns false, so the editor action also gets its default handling after
        // the keyboard is hidden.
        return onSearch();
      }
    });
    searchField.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent event) {
        // A touch within 75 pixels of the right edge while the box has text clears it, which the
        // TextWatcher then handles. Returning false lets the EditText handle the touch as well.
        if (v.getWidth() - event.getX() < 75
            && !TextUtils.isEmpty(getSearchString())) {
          searchField.setText(null);
        }
        return false;
      }
    });
    return searchField;
  }

  private boolean onSearch() {
    String searchFor = getSearchString();
    MediaType mediaType = getMediaType();

    // Outside search mode, the first non-blank text switches to SEARCH, which posts the search
    // itself. Inside search mode, each change posts a MEDIA update, and postContentUpdater turns
    // it into a LibrarySearchPerformer.
    if (mediaType != MediaType.SEARCH) {
      if (searchFor != null && searchFor.length() > 0) {
        onSelectMediaType(MediaType.SEARCH, searchFor);
        lastSearchString = searchFor;
      }
    } else {
      SortType sortType = getSortType(mediaType);
      ViewType viewType = getViewType(mediaType);
      postContentUpdater(mediaType, sortType,
          viewType, null, UpdateType.MEDIA);
    }
    return false;
  }

  private String getSearchString() {
    // Trimmed, so text of only spaces counts as empty and does not start a search.
    return searchField.getText().toString().trim();
  }

  private void clearSearchField() {
    // The watcher is detached while clearing so that clearing does not start another search.
    searchField.removeTextChangedListener(searchTextWatcher);
    searchField.getText().clear();
    searchField.addTextChangedListener(searchTextWatcher);
  }

  private void hideKeyboard(View textField) {
    // Looked up once and cached in the field below.
    if (inputManager == null) {
      inputManager = (InputMethodManager) getSystemService(
          INPUT_METHOD_SERVICE);
    }
    inputManager.hideSoftInputFromWindow(textField.getWindowToken(), 0);
  }

  private InputMethodManager inputManager;

  private void onSelectStorageType(StorageType storageType) {
    setCurrentStorageType(storageType);
    refreshMediaContentView();
  }

  public void onSelectDocsFolder(File docsFolder) {
    // Called by the file views when the user enters a folder. The folder is stored for the current
    // storage, then a VIEW update with the unchanged view type reloads the file list.
    if (currentStorageType == StorageType.EXTERNAL) {
      currentExternalDocsFolder = docsFolder;
    } else {
      currentInternalDocsFolder = docsFolder;
    }
    onSelectViewType(getViewType(getMediaType()));
  }

  private void onSelectMediaType(MediaType mediaType) {
    onSelectMediaType(mediaType, null, null);
  }

  private void onSelectMediaType(MediaType mediaType, String searchFor) {
    onSelectMediaType(mediaType, null, searchFor);
  }

  public void onSelectMediaType(MediaType mediaType, ItemKey itemKey) {
    onSelectMediaType(mediaType, itemKey, null);
  }

  private void onSelectMediaType(MediaType mediaType, ItemKey itemKey, String searchFor) {
    // Sort and view are read for the new media type before anything is saved. oldMediaType is
    // captured before postContentUpdater saves the new type.
    SortType sortType = getSortType(mediaType);
    ViewType viewType = getViewType(mediaType);
    MediaType oldMediaType = getMediaType();
    updateMediaTypeTabs(mediaType);
    updateMyStuffDropDown(mediaType);
    updateBackBtn(oldMediaType, mediaType);
    updateMediaHeader(mediaType, viewType, itemKey);
    updateMediaBanner(mediaType);
    // The My Stuff popup is dismissed whichever control started the change.
    myStuffPopup.dismiss();
    updateViewOptions(mediaType);
    updateViewTypeDropDown(viewType);
    updateSortOptions(mediaType);
    updateSortTypeDropDown(sortType);
    // Kept so later sort, view and refresh updates re-query the same stack or shelf; other media
    // types store null.
    lastQueriedItemKey = itemKey;

    // Leaving search empties the box without triggering a search and resets the stored query and
    // count, so a later search starts from scratch.
    if (oldMediaType == MediaType.SEARCH && mediaType != MediaType.SEARCH) {
      clearSearchField();
      lastSearchString = null;
      lastSearchResultsCount = -1;
    }
    if (mediaType == MediaType.SEARCH) {
      lastSearchString = searchFor;
    }
    postContentUpdater(mediaType, sortType, viewType, itemKey, UpdateType.MEDIA);
  }

  private void postContentUpdater(
      MediaType mediaType,
      SortType sortType,
      ViewType viewType,
      ItemKey itemKey,
      UpdateType updateType) {
    // Media, sort and view changes cover the old content with the blank view, while refreshes and
    // searches leave the current items visible. The delayed spinner checks this visibility to
    // choose the full-screen or the header spinner.
    if (updateType != UpdateType.REFRESH && mediaType != MediaType.SEARCH) {
      blankContentView.setVisibility(View.VISIBLE);
    }

    // Post a background task for querying and updating the list content.
    Runnable newUpdater;
    // Only a new search text uses the comparing search performer. A SEARCH refresh goes through
    // the regular updater with lastSearchString.
    if (mediaType == MediaType.SEARCH &&
        updateType == UpdateType.MEDIA) {
      newUpdater = new LibrarySearchPerformer(sortType, viewType);
    } else {
      newUpdater = new LibraryMediaContentUpdater(
          mediaType, sortType, viewType, itemKey, updateType);
    }

    removeAndPostBackgroundTask(lastPostedMediaContentUpdater, newUpdater);
    lastPostedMediaContentUpdater = newUpdater;
    // The media type must be saved first, because saveSortType and saveViewType store their values
    // under whatever getMediaType returns at the time.
    saveMediaType(mediaType);
    saveSortType(sortType);
    saveViewType(viewType);

    // The My Stuff drop down visibility check runs on the first update after creation and on every
    // refresh.
    if (created || updateType == UpdateType.REFRESH) {
      refreshMediaDropDown();
    }
  }

  private void postBackgroundTask(Runnable postRunnable) {
    removeAndPostBackgroundTask(null, postRunnable);
  }

  /**
   * The old task is removed only if it has not started. The show-spinner runnable goes to the UI
   * thread after the delay, and the hide runnable is queued right after the new task. For example,
   * a query that takes 2 s shows the spinner at 1 s and hides it when the query ends.
   */
  private void removeAndPostBackgroundTask(Runnable removeRunnable, Runnable postRunnable) {
    if (removeRunnable != null) {
      bgHandler.removeCallbacks(removeRunnable);
    }
    uiHandler.postDelayed(uiShowLoadingSpinnerRunnable, LOADING_SPINNER_DELAY);
    if (postRunnable != null) {
      bgHandler.post(postRunnable);
      bgHandler.post(bgHideLoadingSpinnerRunnable);
    }
  }

  /**
   * Runs on the background thread and returns the cursors for one update. DOCS returns null and
   * stages its file list in fileListAdapter. A grouped view is checked before shelf and stack item
   * sets. Any failure is logged, shown as a toast and turned into an empty list, so the UI half
   * still runs and reopens the barrier.
   */
  private List<LibraryItemCursor> queryMediaContent(
      MediaType mediaType, SortType sortType,
      ViewType viewType, ItemKey selectedItemKey,
      UpdateType updateType, String searchFor) {
    try {
      LibraryItemCursor mediaContentCursor = null;
      if (mediaType == MediaType.DOCS) {
        // The adapter holds the new file list until applyChangedData runs on the UI thread in
        // updateMediaContentView.
        fileListAdapter.changeData(
            currentStorageType, getCurrentDocsFolder(),
            viewType, updateType);
        return null;
      } else if (mediaType == MediaType.LEND_ME) {
        return queryLendMeGroups();
      } else if (mediaType == MediaType.MY_SHELVES) {
        if (viewType == ViewType.SHELVES) {
          return queryShelves(sortType);
        } else {
          mediaContentCursor = dao.queryShelvesAsStacks(this, sortType);
        }
      } else if (LibraryViewHelper.isGroupedView(mediaType, sortType, viewType)) {
        return dao.queryGroups(this, mediaType, sortType);
      } else if (mediaType == MediaType.SHELF_ITEM_SET) {
        // The caller guarantees that a SHELF_ITEM_SET update carries a ShelfKey and a
        // STACK_ITEM_SET update a StackKey; any other key makes the cast fail and ends in the
        // catch below.
        ShelfKey selectedKey = (ShelfKey) selectedItemKey;
        mediaContentCursor = queryShelfItems(sortType, selectedKey);
      } else if (mediaType == MediaType.STACK_ITEM_SET) {
        StackKey stackKey = (StackKey) selectedItemKey;
        mediaContentCursor = dao.queryStackItemSet(this,
            stackKey.getMediaType(), stackKey.getSortType(),
            stackKey.getStackSelector(), sortType);
      } else if (mediaType == MediaType.SEARCH) {
        mediaContentCursor = dao.search(this, mediaType, sortType, searchFor);
      } else {
        mediaContentCursor = dao.query(this, mediaType, sortType);
      }
      List<LibraryItemCursor> mediaContentCursors = new ArrayList<LibraryItemCursor>();
      if (mediaContentCursor != null) {
        mediaContentCursors.add(mediaContentCursor);
      }
      return mediaContentCursors;
    } catch (final Throwable t) {
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          Toast.makeText(LibraryMainActivity.this, "Database query failed", Toast.LENGTH_LONG).show();
        }
      });
      Log.e(TAG, "Database query failed", t);
      return new ArrayList<LibraryItemCursor>();
    }
  }

  private LibraryItemCursor queryShelfItems(SortType sortType, ShelfKey selectedKey) {
    // An empty result may mean an empty shelf or a deleted one, so the name is looked up
    // separately. A missing shelf posts a switch back to MY_SHELVES. A non-empty result reads the
    // name from its first row. In both cases the key is given the name and the shelf options are
    // attached to the cursor.
    LibraryItemCursor cursor = dao.queryShelfItems(this, selectedKey.getId(), sortType);
    boolean shelfExists = true;
    // If the shelf is empty, make sure it exists
    boolean isEmpty = cursor.getCount() <= 0;
    String shelfName;
    if (isEmpty) {
      shelfName = dao.getShelfName(this, selectedKey.getId());
      shelfExists = shelfName != null;
      if (!shelfExists) {
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            onSelectMediaType(MediaType.MY_SHELVES);
          }
        });
      }
    } else {
      cursor.moveToFirst();
      shelfName = dao.getShelfName(cursor);
    }
    if (shelfExists) {
      ShelfKey shelfKey = selectedKey.setName(shelfName);
      cursor.setOptions(R.layout.shelf_options, shelfKey.hideSeeAllButton());
    }
    return cursor;
  }

  private List<LibraryItemCursor> queryLendMeGroups() {
    // Groups are added in this order: borrowable, borrowed, lendable, lent. Empty groups are
    // closed and left out, so the list can be empty.
    List<LibraryItemCursor> groups = new ArrayList<LibraryItemCursor>();
    addLendMeGroupIfNotEmpty(groups, LibraryConstants.LendGroup.BORROWABLE);
    addLendMeGroupIfNotEmpty(groups, LibraryConstants.LendGroup.BORROWED);
    addLendMeGroupIfNotEmpty(groups, LibraryConstants.LendGroup.LENDABLE);
    addLendMeGroupIfNotEmpty(groups, LibraryConstants.LendGroup.LENT);
    return groups;
  }

  private void addLendMeGroupIfNotEmpty(List<LibraryItemCursor> groups,
                                        LibraryConstants.LendGroup lendGroup) {
    LibraryItemCursor mediaContentCursor = dao.queryLendMe(this, lendGroup);
    if (mediaContentCursor != null) {
      if (mediaContentCursor.getCount() > 0) {
        groups.add(mediaContentCursor.setGroupTitle(lendGroup.getTitleId()));
      } else {
        mediaContentCursor.close();
      }
    }
  }

  private List<LibraryItemCursor> queryShelves(SortType sortType) {
    // The first time the shelf list is empty and default shelves have not been created, a
    // Favorites shelf is inserted and the list queried again. The flag is set only when the insert
    // returns an id, so a failed insert is retried on the next query.
    List<LibraryItemCursor> mediaContentCursors = dao.queryShelves(this, sortType);

    // Populate "Favorites" shelf for first time user
    // Only bother to check if default shelves have been created (not if "Favorites" shelf exists)
    // if list of shelves is empty
    if ((mediaContentCursors == null || mediaContentCursors.size() == 0)
        && !preferences.getDefaultShelvesCreated()) {

      String shelfId = dao.insertShelf(this,
          getResources().getString(R.string.my_shelves_favorites_shelf_name));
      if (shelfId != null) {
        preferences.setDefaultShelvesCreated(true);
        mediaContentCursors = dao.queryShelves(this, sortType);
      }
    }

    if (mediaContentCursors != null) {
      for (LibraryItemCursor cursor : mediaContentCursors) {
        // Each shelf cursor gets the shelf options layout and a ShelfKey made from its group id
        // and title, for the per-shelf controls.
        cursor.setOptions(R.layout.shelf_options,
            new ShelfKey(this, cursor.getGroupId(), (String) cursor.getGroupTitle()));
      }
    } else {
      mediaContentCursors = new ArrayList<LibraryItemCursor>();
    }

    return mediaContentCursors;
  }

  private void closeMediaContentCursors() {
    // Closes only; the field is overwritten by the next update. Callers must detach adapters first
    // so no view reads a closed cursor.
    if (mediaContentCursors != null) {
      for (Cursor mediaContentCursor : mediaContentCursors) {
        mediaContentCursor.close();
      }
    }
  }

  private File getCurrentDocsFolder() {
    return (currentStorageType == StorageType.EXTERNAL) ?
        currentExternalDocsFolder : currentInternalDocsFolder;
  }

  private String getCurrentStorageRootAlias() {
    return getString(currentStorageType == StorageType.EXTERNAL ?
        R.string.storage_external_title : R.string.storage_internal_title);
  }

  private void updateMediaTypeTabs(MediaType mediaType) {
    selectChildWithMediaTypeAsTag(mediaTypeTabs, mediaType);
  }

  private void updateMyStuffDropDown(MediaType mediaType) {
    selectChildWithMediaTypeAsTag(myStuffDropDown, mediaType);
  }

  private static void selectChildWithMediaTypeAsTag(ViewGroup parent, MediaType mediaType) {
    // Entering a stack or shelf leaves the selection alone, so the tab the user came from stays
    // highlighted.
    if (mediaType != MediaType.SHELF_ITEM_SET && mediaType != MediaType.STACK_ITEM_SET) {
      int childCount = parent.getChildCount();
      for (int i = 0; i < childCount; ++i) {
        parent.getChildAt(i).setSelected(false);
      }
      View mediaTypeView = parent.findViewWithTag(mediaType);
      if (mediaTypeView != null) {
        mediaTypeView.setSelected(true);
      }
    }
  }

  private void setCurrentStorageType(StorageType storageType) {
    currentStorageType = storageType;
    reconcileCurrentStorageTypeAndUpdateStorageBar();
  }

  private void updateStorageBar(StorageType storageType) {
    View storageInternal = storageBar.findViewById(R.id.storage_internal);
    View storageExternal = storageBar.findViewById(R.id.storage_external);
    boolean isInternal = storageType == StorageType.INTERNAL;
    storageInternal.setSelected(isInternal);
    storageExternal.setSelected(!isInternal);
  }

  private void reconcileCurrentStorageTypeAndUpdateStorageBar() {
    // Only DOCS shows the storage bar. When the card is neither mounted nor mounted read-only, the
    // bar hides and internal storage is forced with its folder reset. For example, removing the
    // card while browsing external docs leads to the internal root.
    if (getMediaType() == MediaType.DOCS) {
      String sdCardState = Environment.getExternalStorageState();
      boolean sdCardReadable =
          Environment.MEDIA_MOUNTED.equals(sdCardState)
              || Environment.MEDIA_MOUNTED_READ_ONLY.equals(sdCardState);
      if (!sdCardReadable) {
        storageBar.setVisibility(View.GONE);
        currentStorageType = StorageType.INTERNAL;
        currentExternalDocsFolder = null;
      } else if (storageBar.getVisibility() != View.VISIBLE) {
        storageBar.setVisibility(View.VISIBLE);
      }
      updateStorageBar(currentStorageType);
    } else {
      storageBar.setVisibility(View.GONE);
    }
  }

  private void updateViewOptions(MediaType mediaType) {
    // All view options are hidden first, then those allowed for the media type are shown. With no
    // view types the toggle itself is hidden.
    int childCount = viewTypeDropDown.getChildCount();
    for (int i = 0; i < childCount; ++i) {
      viewTypeDropDown.getChildAt(i).setVisibility(View.GONE);
    }
    ViewType[] viewTypes = mediaType.getViewTypes();
    if (viewTypes == null || viewTypes.length == 0) {
      viewsToggle.setVisibility(View.GONE);
    } else {
      if (viewsToggle.getVisibility() != View.VISIBLE) {
        viewsToggle.setVisibility(View.VISIBLE);
      }
      for (ViewType viewType : viewTypes) {
        int viewOptionViewId = viewType.getViewId();
        View viewOptionView = viewTypeDropDown.findViewById(viewOptionViewId);
        viewOptionView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void updateViewTypeDropDown(ViewType viewType) {
    int childCount = viewTypeDropDown.getChildCount();
    for (int i = 0; i < childCount; ++i) {
      viewTypeDropDown.getChildAt(i).setSelected(false);
    }
    // The toggle shows the icon of the selected view type with a down arrow. If no entry carries
    // that tag, the toggle is left unchanged.
    ImageView img = (ImageView) viewTypeDropDown.findViewWithTag(viewType);
    if (img != null) {
      img.setSelected(true);
      viewsToggle.setTag(viewType);
      int viewTypeIcon = viewType.getIconId();
      int arrowIcon = R.drawable.l_down_arrow;
      viewsToggle.setCompoundDrawablesWithIntrinsicBounds(viewTypeIcon, 0, arrowIcon, 0);
    }
  }

  private void updateSortOptions(MediaType mediaType) {
    int childCount = sortTypeDropDown.getChildCount();
    for (int i = 0; i < childCount; ++i) {
      sortTypeDropDown.getChildAt(i).setVisibility(View.GONE);
    }
    SortType[] sortTypes = mediaType.getSortTypes();
    if (sortTypes == null || sortTypes.length == 0) {
      sortTypeToggle.setVisibility(View.GONE);
    } else {
      if (sortTypeToggle.getVisibility() != View.VISIBLE) {
        sortTypeToggle.setVisibility(View.VISIBLE);
      }
      for (SortType sortType : sortTypes) {
        int sortOptionViewId = sortType.getViewId();
        TextView sortOptionView = (TextView) sortTypeDropDown.findViewById(sortOptionViewId);
        // Some sort types are labelled per media type. A return of -1 keeps the label from the
        // layout.
        int strId = sortType.getStringIdForMediaType(mediaType);
        if (strId != -1) {
          sortOptionView.setText(strId);
        }
        sortOptionView.setVisibility(View.VISIBLE);
      }
    }
  }

  private void updateSortTypeDropDown(SortType sortType) {
    int childCount = sortTypeDropDown.getChildCount();
    for (int i = 0; i < childCount; ++i) {
      sortTypeDropDown.getChildAt(i).setSelected(false);
    }
    TextView sortOption = (TextView) sortTypeDropDown.findViewWithTag(sortType);
    if (sortOption != null) {
      sortOption.setSelected(true);
      sortTypeToggle.setTag(sortType);
      // The toggle copies the selected entry's label, which updateSortOptions may have set for the
      // current media type.
      sortTypeToggle.setText(sortOption.getText());
    }
  }

  private void onSelectViewType(ViewType viewType) {
    updateViewTypeDropDown(viewType);
    viewsPopup.dismiss();

    MediaType mediaType = getMediaType();
    SortType sortType = getSortType(mediaType);
    // A VIEW update keeps the previous scroll position unless shelves or DOCS are involved, as
    // decided in the updater.
    postContentUpdater(mediaType, sortType,
        viewType, lastQueriedItemKey, UpdateType.VIEW);
  }

  /**
   * Checks on the background thread whether any unsupported items exist. It then shows or hides
   * that My Stuff entry, and leaves the UNSUPPORTED view for the default media type once none
   * remain.
   */
  private Runnable mediaItemVisibilityRefresher = new Runnable() {
    public void run() {
      final boolean hasUnsupportedItems = dao.hasUnsupportedItems(LibraryMainActivity.this);

      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          View mediaTypeUnsupported = myStuffDropDown.findViewById(R.id.media_type_unsupported);
          mediaTypeUnsupported.setVisibility(hasUnsupportedItems ? View.VISIBLE : View.GONE);
          boolean setDefaultMediaType = false;
          switch (getMediaType()) {
            case UNSUPPORTED:
              setDefaultMediaType = !hasUnsupportedItems;
              break;
          }
          if (setDefaultMediaType) {
            onSelectMediaType(preferences.getDefaultMediaType());
          }
        }
      });
    }
  };

  private void refreshMediaDropDown() {
    // The refresher removes its own pending copy before posting, so several requests close
    // together run it once.
    removeAndPostBackgroundTask(
        mediaItemVisibilityRefresher, mediaItemVisibilityRefresher);
  }

  private void updateMediaContentView(MediaType mediaType, SortType sortType,
                                      ViewType viewType, ItemKey itemKey,
                                      UpdateType updateType, List<LibraryItemCursor> mediaContentCursors) {
    View outView = mediaView;
    // The adapter is detached before the old cursors are closed, so the view never reads from a
    // closed cursor.
    if (mediaContentView != null) {
      mediaContentView.setAdapter(null);
    }
    closeMediaContentCursors();
    this.mediaContentCursors = mediaContentCursors;
    LibraryItemCursor mediaContentCursor = mediaContentCursors != null &&
        mediaContentCursors.size() > 0 ? mediaContentCursors.get(0) : null;

    // Storage may have changed since the query was posted, so the bar and storage type are checked
    // again before choosing the file root.
    reconcileCurrentStorageTypeAndUpdateStorageBar();

    int headerCount = -1;
    View inView;
    switch (viewType) {
      case GRID:
      case DETAILED_LIST:
      case LIST: {
        mediaCursorAdapter.setData(mediaContentCursor,
            mediaType, sortType, viewType);
        if (viewType == ViewType.GRID) {
          GridView gridView = (GridView) gridViewLayout
              .findViewById(R.id.grid_view);

          gridView.setAdapter(mediaCursorAdapter);
          gridView.setOnTouchListener(this);
          mediaContentView = gridView;
          inView = this.gridViewLayout;
        } else if (viewType == ViewType.DETAILED_LIST) {
          ListView descListView = (ListView) descListViewLayout
              .findViewById(R.id.desc_list_view);

          descListView.setAdapter(mediaCursorAdapter);
          descListView.setOnTouchListener(this);
          mediaContentView = descListView;
          inView = this.descListViewLayout;
        } else {
          ListView simpleListView = (ListView) simpleListViewLayout
              .findViewById(R.id.simple_list_view);
          simpleListView.setAdapter(mediaCursorAdapter);
          simpleListView.setOnTouchListener(this);
          mediaContentView = simpleListView;
          inView = this.simpleListViewLayout;
        }
        // Attaches thumbnail caching to the list, with the logging scroll listener passed through,
        // for the three cursor-based views.
        ThumbCache.getInstance(this)
            .attachCachingListenersTo(
                mediaContentView,
                ThumbCache.CursorType.LOCKER,
                loggingScrollListener);
        // The header count shows only for sort types that ask for it; otherwise it stays -1 and no
        // count is added.
        if (sortType.showItemCount()) {
          headerCount = mediaCursorAdapter.getCount();
        }
        break;
      }

      case SHELVES:
        mediaGroupsAdapter.setData(mediaContentCursors,
            mediaType, sortType, viewType);
        ListView listView = (ListView) galleryViewLayout
            .findViewById(R.id.gallery_view_list);
        listView.setAdapter(mediaGroupsAdapter);
        listView.setOnScrollListener(loggingScrollListener);
        mediaContentView = listView;
        inView = this.galleryViewLayout;
        break;

      case FILE_STRUCTURE:
      case FILE_GRID: {
        File rootFolder = currentStorageType == StorageType.EXTERNAL ?
            Environment.getExternalStorageDirectory() : Environment.getInternalStorageDirectory();
        View fgContainer = fsLayout.findViewById(R.id.file_grid);
        View fsContainer = fsLayout
            .findViewById(R.id.file_structure_container);
        if (viewType == ViewType.FILE_GRID) {
          // Applies the file list staged by queryMediaContent on the background thread.
          fileListAdapter.applyChangedData();
          fsContainer.setVisibility(View.GONE);
          fgContainer.setVisibility(View.VISIBLE);
          FileGridView fgView = (FileGridView) fgContainer.findViewById(R.id.file_grid);
          fgView.initalize(this);
          fgView.setOnTouchListener(this);
          fgView.setAdapter(fileListAdapter);
          headerCount = fileListAdapter.getFileCount();
          fileView = fgView;
          mediaContentView = fgView;
        } else {
          fgContainer.setVisibility(View.GONE);
          fsContainer.setVisibility(View.VISIBLE);
          FileStructureView fsView = (FileStructureView) fsContainer
              .findViewById(R.id.file_structure);
          fsView.setRootFolder(rootFolder, currentStorageType == StorageType.EXTERNAL);
          fsView.setOnTouchListener(this);
          fileView = fsView;
          // The file structure view is not an AbsListView, so no scroll position is kept or
          // restored while it is shown.
          mediaContentView = null;
        }
        inView = this.fsLayout;
        break;
      }

      default:
        throw new IllegalArgumentException();
    }
    // Only the layout for the new view type stays visible; nothing changes when the type keeps the
    // same layout.
    if (outView != inView) {
      if (outView != null) {
        outView.setVisibility(View.GONE);
      }
      if (inView != null) {
        inView.setVisibility(View.VISIBLE);
      }
    }
    mediaView = inView;
    updateEmptyMediaView(mediaType, inView, mediaContentCursor);
    updateMediaHeader(mediaType, viewType, itemKey, headerCount);
    // Shelf-level options apply only inside a shelf item set; other views pass null.
    LibraryViewHelper.updateMediaGroupOptions(mediaGroupHeader,
        (mediaType == MediaType.SHELF_ITEM_SET) ? mediaContentCursor : null);
    Usage.log(this, Usage.Library__update_finished, String.valueOf(headerCount));
  }

  private void updateMediaHeader(
      MediaType mediaType, ViewType viewType,
      ItemKey itemKey) {
    // Used before a query finishes, when no count is known yet.
    updateMediaHeader(mediaType, viewType, itemKey, -1);
  }

  private void updateMediaHeader(
      MediaType mediaType, ViewType viewType,
      ItemKey itemKey, int headerCount) {
    TextView mediaTitle =
        (TextView) mediaGroupHeader.findViewById(R.id.media_group_title);
    // For FILE_GRID the header shows the storage name at the root and the folder name deeper down.
    // Stacks and shelves show their key's title, and other media types their own title. A count of
    // 12 in a grid adds " (12)" in smaller text, except in SHELVES.
    if (viewType.showMediaGroupHeader()) {
      CharSequence headerTxt;
      if (viewType == ViewType.FILE_GRID) {
        File currentDocsFolder = getCurrentDocsFolder();
        File rootFolder = currentStorageType == StorageType.EXTERNAL ?
            Environment.getExternalStorageDirectory() : Environment.getInternalStorageDirectory();
        if (currentDocsFolder == null || currentDocsFolder.equals(rootFolder)) {
          headerTxt = getCurrentStorageRootAlias();
        } else {
          headerTxt = currentDocsFolder.getName();
        }
      } else if (mediaType == MediaType.SHELF_ITEM_SET
          || mediaType == MediaType.STACK_ITEM_SET) {
        headerTxt = itemKey.getTitle();
      } else {
        headerTxt = getText(mediaType.getTitleId());
      }
      if (headerCount >= 0 && viewType != ViewType.SHELVES) {
        StringBuilder countText = new StringBuilder(" (")
            .append(headerCount).append(")");
        headerTxt =
            LibraryViewHelper.appendSmallerText(headerTxt, countText);
      }
      mediaTitle.setText(headerTxt);
      mediaGroupHeader.setVisibility(View.VISIBLE);
    } else {
      mediaGroupHeader.setVisibility(View.GONE);
    }

    // The apps updates button appears only in the APPS view.
    if (mediaType == MediaType.APPS) {
      mediaAppUpdatesButton.setVisibility(View.VISIBLE);
    } else {
      mediaAppUpdatesButton.setVisibility(View.GONE);
    }
  }

  private void updateEmptyMediaView(MediaType mediaType,
                                    View viewLayout, Cursor cursor) {
    // A media type with an empty view and no rows shows it. The stub is inflated once, on first
    // use; later lookups return the inflated view. A title or message id of -1 shows blank text.
    boolean hasEmptyView = mediaType.hasEmptyView();
    int count = (cursor != null) ? cursor.getCount() : 0;
    View emptyView = viewLayout.findViewById(R.id.empty_media_view);

    if (hasEmptyView && count <= 0) {
      if (emptyView instanceof ViewStub) {
        emptyView = ((ViewStub) emptyView).inflate();
        View shopNowBtn = emptyView.findViewById(R.id.shop_now_btn);
        shopNowBtn.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            onShopNow();
          }
        });
        mediaContentView.setEmptyView(emptyView);
      }
      TextView emptyTitle = (TextView) emptyView
          .findViewById(R.id.empty_title);
      TextView emptyMsg = (TextView) emptyView
          .findViewById(R.id.empty_msg);
      ImageView emptyImg = (ImageView) emptyView
          .findViewById(R.id.empty_img);
      int emptyTitleId = mediaType.getEmptyTitle();
      int emptyMsgId = mediaType.getEmptyMsg();
      if (emptyTitleId == -1) {
        emptyTitle.setText("");
      } else {
        emptyTitle.setText(emptyTitleId);
      }
      if (emptyMsgId == -1) {
        emptyMsg.setText("");
      } else {
        emptyMsg.setText(emptyMsgId);
      }
      emptyImg.setImageResource(mediaType.getEmptyImage());
      Button shopNowButton = (Button) emptyView.findViewById(R.id.shop_now_btn);
      shopNowButton.setVisibility(mediaType.hasEmptyShopButton()
          ? View.VISIBLE : View.INVISIBLE);
    } else if (emptyView != null) {
      emptyView.setVisibility(View.GONE);
    }
  }

  private void updateMediaBanner(MediaType mediaType) {
    // Banner children are indexed 0 to 3 for APPS, MY_SHELVES, LEND_ME and DOCS; any other media
    // type hides the banner.
    int childId = -1;
    switch (mediaType) {
      case APPS:
        childId = 0;
        break;
      case MY_SHELVES:
        childId = 1;
        break;
      case LEND_ME:
        childId = 2;
        break;
      case DOCS:
        childId = 3;
        break;
    }
    if (childId >= 0) {
      mediaBannerBar.setVisibility(View.VISIBLE);
      mediaBannerBar.setDisplayedChild(childId);
    } else {
      mediaBannerBar.setVisibility(View.GONE);
    }
  }

  private void refreshMediaContentView() {
    // Re-runs the current media, sort, view and item set as a REFRESH, which keeps the content
    // visible and restores the scroll state.
    MediaType mediaType = getMediaType();
    postContentUpdater(mediaType, getSortType(mediaType),
        getViewType(mediaType), lastQueriedItemKey, UpdateType.REFRESH);
  }


  //--------------------------------------
  // ---------- IO operations ------------
  //--------------------------------------

  private void onArchive(Product cursorProduct) {
    // A parcelable copy is taken now, because the caller closes the cursor-backed product as soon
    // as this method returns.
    final ParcelableProduct product = ParcelableProduct.createFromProduct(cursorProduct);
    final String ean = product.getEan();
    AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... voids) {
        return Products.updateArchived(LibraryMainActivity.this, ean, true);
      }

      @Override
      protected void onPostExecute(Boolean archived) {
        // After a successful archive, an app is sent an uninstall intent and any other item has
        // its local file deleted. The view is refreshed and a library sync requested.
        if (archived) {
          Usage.log(LibraryMainActivity.this, Usage.Library__item_archive, ean);

          String filePath = product.getLocalFilePath();
          if (product.isApp()) {
            String appPackage = product.getAppPackageName();
            AppsUtils.sendUninstallIntent(getApplicationContext(), appPackage, true);
          } else {
            FileUtils.deleteFile(filePath);
          }
          refreshMediaContentView();
          syncLibraryCategory();
        } else {
          Toast.makeText(LibraryMainActivity.this, "Failed to archive", Toast.LENGTH_LONG).show();
        }
      }
    };
    asyncTask.execute();
  }

  private void onDelete(final ItemKey itemKey) {
    // For products in the library, sideloaded ones lose their file, then their cover and their
    // database row, each step only if the previous one worked. Locker items are deleted by EAN.
    // Plain files are just deleted. A refresh is requested after any attempt, and only success
    // shows a toast.
    final String logName = itemKey.getTitle();
    AsyncTask<Void, Void, Boolean> asyncTask = new AsyncTask<Void, Void, Boolean>() {
      @Override
      protected Boolean doInBackground(Void... voids) {
        Product product = null;
        boolean succeeded;
        try {
          succeeded = false;
          if (itemKey instanceof ProductKey) {
            product = getProductAndPopulateKeyFields(itemKey);
            if (product != null) {
              if (product.isSideloaded()) {
                String filePath = product.getLocalFilePathRaw();
                succeeded = FileUtils.deleteFile(filePath);
                if (succeeded) {
                  FileUtils.deleteFile(product.getCoverImageUri());
                  succeeded = Products.deleteSideloadItem(LibraryMainActivity.this, product.getId());
                }
              } else {
                succeeded = Products.deleteLockerItem(LibraryMainActivity.this, product.getEan());
                if (succeeded) {
                  Usage.log(LibraryMainActivity.this, Usage.Library__item_delete, product.getEan());
                }
              }
            }
          } else if (itemKey instanceof FileKey) {
            String filePath = ((FileKey) itemKey).getFilePath();
            succeeded = FileUtils.deleteFile(filePath);
          }
          refreshMediaContentView();
        } finally {
          if (product != null) {
            product.close();
          }
        }
        return succeeded;
      }

      @Override
      protected void onPostExecute(Boolean succeeded) {
        if (succeeded) {
          Toast.makeText(LibraryMainActivity.this, R.string.delete_success, Toast.LENGTH_LONG).show();
        }
      }
    };
    asyncTask.execute();
  }

  private void onUnarchiveAndDownload(Product cursorProduct) {
    // Without a connection nothing is attempted. Items already downloading, requested or
    // installing are skipped, so repeated taps do not queue duplicate downloads.
    if (SystemUtils.isConnectedHandleReconnect(this)) {
      final ParcelableProduct product = ParcelableProduct.createFromProduct(cursorProduct);
      final String ean = product.getEan();
      PdiState pdiState = pdiManager.getState(ean);
      // Skip items that are already on their way
      if (pdiState != PdiState.DOWNLOADING && pdiState != PdiState.DOWNLOAD_REQUESTED
          && pdiState != PdiState.APP_INSTALLING) {
        // Result: -1 = unarchive failed, 0 = not archived, 1 = unarchived
        AsyncTask<Void, Void, Integer> asyncTask = new AsyncTask<Void, Void, Integer>() {
          @Override
          protected Integer doInBackground(Void... voids) {
            // Returns 0 for items that are not archived, -1 when unarchiving fails, and 1 after
            // unarchiving and a library sync request.
            if (!product.isArchived()) {
              return 0;
            }
            if (!Products.updateArchived(LibraryMainActivity.this, ean, false)) {
              return -1;
            }
            syncLibraryCategory();
            Usage.log(LibraryMainActivity.this, Usage.Library__item_unarchive, ean);
            return 1;
          }

          @Override
          protected void onPostExecute(Integer status) {
            switch (status) {
              case -1:
                Toast.makeText(LibraryMainActivity.this, "Failed to unarchive", Toast.LENGTH_LONG).show();
                break;
              case 1:
                refreshMediaContentView();
                // fall through to start the download
              case 0:
                // Without an EAN there is nothing to request, so a toast is shown instead of a
                // download.
                if (ean != null) {
                  try {
                    Usage.log(LibraryMainActivity.this, Usage.Library__item_download, ean);
                    CloudUtils.sendDownloadIntent(getApplicationContext(), ean, product.getProductType());
                  } catch (Exception e) {
                  }
                } else {
                  Toast.makeText(LibraryMainActivity.this, "EAN not available, unable to download",
                      Toast.LENGTH_LONG).show();
                }
                break;
              default:
                break;
            }
          }
        };
        asyncTask.execute();
      }
    }
  }

  private void onOpen(String filePath) {
    // Wraps a bare file path in a minimal sideloaded, non-locker product, so files open through
    // the same reader path as library items.
    Product product = new ParcelableProduct.ManualBuilder()
        .setEan(null)
        .setLocalFilePathRaw(filePath)
        .setLauncherType(null)
        .setCoverImageUri(null)
        .setProductType(Product.TYPE_UNKNOWN)
        .setAuthor(null)
        .setTitle(null)
        .setPublicationDate(0)
        .isSideloaded(true)
        .isInLocker(false)
        .create();
    onOpen(product, false);
  }

  private void onOpen(Product product, boolean isPurchasable) {
    // Apps are launched by package name; all others open in the reader.
    if (product.getProductType() == Product.TYPE_APP) {
      String appPackage = product.getAppPackageName();
      String appTitle = product.getTitle();
      Usage.log(this, Usage.Library__app_launched, appTitle);
      if (!LaunchUtils.launchApp(this, appPackage)) {
        createAlertDialog(
          "Cannot find application " + appTitle,
            "Error launching app").show();
      }
    } else {
      // Only locker items log their EAN. The log line also probes the file's MIME type and length,
      // and any failure there is only logged so it cannot stop the open.
      String readEAN = product.isInLocker() ? product.getEan() : null;
      String localFilePath = product.getLocalFilePath();

      try {
        Usage.log(this, Usage.Library__item_read, readEAN + ";" +
            ReaderUtils.getMimeType(localFilePath) + ";" + new File(
            localFilePath).length());
      } catch (Throwable t) {
        Log.w(TAG, t);
      }
      try {
        String filePath = product.getLocalFilePath();
        if (FileUtils.doesFileExist(filePath)) {
          // The animation starts from the touched cover when there is one, otherwise from the
          // whole content layout.
          View view = lastTouchedProductView != null ? lastTouchedProductView : mediaView;
          AnimationUtilities.openBookWithAnimation(this, animationNotification, view, product, isPurchasable, false);
        } else {
          Toast.makeText(this, "File not downloaded", Toast.LENGTH_LONG).show();
        }
      } catch (Exception e) {
        Toast.makeText(this, "Failed to launch reader: " + e.getMessage(), Toast.LENGTH_LONG)
            .show();
        Log.w(TAG, e);
      }
    }
  }

  private void onSelectSortType(SortType sortType) {
    // A SORT update starts the list at the top, since the updater does not carry the position
    // across.
    updateSortTypeDropDown(sortType);
    sortTypePopup.dismiss();

    MediaType mediaType = getMediaType();
    postContentUpdater(mediaType, sortType,
        getViewType(mediaType), lastQueriedItemKey, UpdateType.SORT);
  }

  private void saveMediaType(MediaType mediaType) {
    preferences.setMediaType(mediaType);
  }

  private void saveSortType(SortType sortType) {
    // Stored under whatever getMediaType returns now, which is why postContentUpdater saves the
    // media type first.
    preferences.setSortType(getMediaType(), sortType);
  }

  private void saveViewType(ViewType viewType) {
    preferences.setViewType(getMediaType(), viewType);
  }

  private MediaType getMediaType() {
    // The current media type lives only in preferences, so it survives restarts and every read
    // goes through them.
    return preferences.getMediaType();
  }

  private SortType getSortType(MediaType mediaType) {
    return preferences.getSortType(mediaType);
  }

  private ViewType getViewType(MediaType mediaType) {
    return preferences.getViewType(mediaType);
  }

  private void handleItemGesture(ItemKey itemKey, GestureType gestureType) {
    // Tapping a stack or shelf enters its item set, while a long press on one does nothing.
    // Products and files go to the background gesture handler.
    boolean isStack = itemKey instanceof StackKey;
    boolean isShelf = itemKey instanceof ShelfKey;
    if (isStack) {
      if (gestureType != GestureType.LONG_PRESS) {
        onSelectMediaType(MediaType.STACK_ITEM_SET, itemKey);
      }
    } else if (isShelf) {
      if (gestureType != GestureType.LONG_PRESS) {
        onSelectMediaType(MediaType.SHELF_ITEM_SET, itemKey);
      }
    } else {
      postBackgroundTask(new LibraryProductGestureHandler(itemKey, gestureType));
    }
  }

  private void onShowDetails(Product product, boolean forFullVersion) {
    // Only locker items pass an EAN. The full-version request uses the product EAN instead of the
    // item EAN.
    String eanForDetails = product.isInLocker() ?
        (forFullVersion ? product.getProductEan() : product.getEan())
        : null;
    onShowDetails(product.getId(), eanForDetails, product.getProductType());
  }

  private void onShowDetails(String id, String ean, int productType) {
    Uri uri = (id != null) ? Uri.parse(id) : null;
    Usage.log(this, Usage.Library__item_details, ean + ";" + id);
    LaunchUtils.launchDetailsActivity(
        this, ean, uri, productType,
        ColorType.BLUE, false);
  }

  private void onShopNow() {
    // Media types with a known product type open the shop browse screen for that type; otherwise
    // the shop is launched generally. FLAG_ACTIVITY_CLEAR_TOP is set on both intents.
    int productType = getMediaType().getProductType();
    Intent intent = new Intent();
    if (productType == Product.TYPE_UNKNOWN) {
      intent.setAction(Constants.INTENT_LAUNCH_SHOP);
    } else {
      intent.setAction("com.bn.nook.shop.action.prompt.browse");
      intent.putExtra("user_product_type", productType);
    }
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  private void onDiscoverLendMe() {
    Intent intent = new Intent("com.encore.intent.action.community.lendme");
    startActivity(intent);
    Usage.log(this, Usage.Social__lendme_app, null);
  }

  private void onLendMe(Product product) {
    // An item available for lending opens the lending screen, and one awaiting borrow confirmation
    // opens the receiver screen; any other item does nothing.
    if (product.isAvailableForLending()) {
      LaunchUtils.launchLendingActivity(this,
          product.getEan(), ColorType.BLUE, "library");
    } else if (product.isAwaitingConfirmationForBorrowing()) {
      LaunchUtils.launchLendMeReceiverActivity(this,
          product.getEan(), ColorType.BLUE);
    }
  }

  private void showUnsupportedContentDialog(String name, int msg) {
    // When the file name is empty, a generic error title is used instead.
    createAlertDialog(
        TextUtils.isEmpty(name) ? getString(R.string.error_form_title) : name,
        msg).show();
  }

  /**
   * Builds a message dialog with no buttons that closes when touched outside. Not to be confused
   * with the String, String overload, which takes the text first and the title second and adds an
   * OK button.
   */
  private Dialog createAlertDialog(String title, int msg) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setTitle(title).setMessage(msg);
    Dialog dialog = builder.create();
    dialog.setCanceledOnTouchOutside(true);
    return dialog;
  }

  private void onShowMetadata(Product product) {
    createAlertDialog(
        (product != null) ? product.toString() : "null",
        "Item Metadata:").show();
  }

  private void onAddToHome(String itemId) {
    // Sends an ordered broadcast starting with RESULT_OK and reads the result extras back. A
    // result of 100 shows the too-many-items dialog, any other value except the default -1 shows
    // the general failure dialog, and -1 shows nothing.
    Intent intent = new Intent("com.bn.nook.home.ADD_ITEM");
    intent.setDataAndType(Uri.parse(itemId), "text/plain");
    BroadcastReceiver resultReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        int result = getResultExtras(true).getInt(
            "add_to_home_result", -1);
        if (result == 100) {
          showDialog(DLG_TYPE_ADD_TO_HOME_FAILED_TOO_MUCH_ITEMS);
        } else if (result != -1) {
          showDialog(DLG_TYPE_ADD_TO_HOME_FAILED);
        }
      }
    };
    sendOrderedBroadcast(intent, null, resultReceiver, null, RESULT_OK, null, null);
    Usage.log(this, Usage.Library__item_addtohome, itemId);
  }

  private void onAddToShelf(String itemId) {
    if (shelfNamesAdapter == null) {
      shelfNamesAdapter = new ShelfNamesAdapter();
    }

    // The adapter reloads the shelf list for this item and calls back on the UI thread, so the
    // dialog opens only once its list is ready.
    shelfNamesAdapter.refreshAndCallbackOnUiThread(this, itemId, true, new Runnable() {
      @Override
      public void run() {
        showDialog(DLG_TYPE_ADD_TO_SHELF);
      }
    });
  }

  private void onRemoveFromShelf(String itemId) {
    if (shelfNamesAdapter == null) {
      shelfNamesAdapter = new ShelfNamesAdapter();
    }
    shelfNamesAdapter.refreshAndCallbackOnUiThread(this, itemId, false, new Runnable() {
      @Override
      public void run() {
        showDialog(DLG_TYPE_REMOVE_FROM_SHELF);
      }
    });
  }

  private List<MenuItem> getContextMenuItems(FileKey fileKey) {
    // A supported file gets Open for media or Read for documents, plus Clear defaults. Delete is
    // offered only where the file view allows it, so the list can be empty, and then no menu is
    // shown.
    List<MenuItem> contextMenuItems = new ArrayList<MenuItem>();
    String filePath = fileKey.getFilePath();
    boolean isSupportedFormat = ReaderUtils.isSupportedFormat(filePath);
    if (isSupportedFormat) {
      if (FileViewHelper.isMediaFile(filePath)) {
        contextMenuItems.add(new MenuItem(R.string.open));
      } else if (FileViewHelper.isDocFile(filePath)) {
        contextMenuItems.add(new MenuItem(R.string.read));
      }
      contextMenuItems.add(new MenuItem(R.string.clear_defaults));
    }
    if (fileView.isPositionDeletable(fileKey.getAdapterPosition())) {
      contextMenuItems.add(new MenuItem(R.string.delete));
    }
    return contextMenuItems;
  }

  private List<MenuItem> getContextMenuItems(Product product, boolean isShelved) {
    // Items are added in a fixed order: the open, read or download action, then Details, then
    // options for samples, recommendation, home, shelves, archive, lending, unarchive, defaults
    // and delete. The shown menu follows this order.
    List<MenuItem> contextMenuItems = new ArrayList<MenuItem>();
    if (product != null) {
      boolean isInLocker = product.isInLocker();
      boolean archived = isInLocker && product.isArchived();
      String filePath = product.getLocalFilePath();
      if (product.isUserOpenable()) {
        if (product.isApp() || FileViewHelper.isMediaFile(filePath)) {
          contextMenuItems.add(new MenuItem(R.string.open));
        } else if (FileViewHelper.isDocFile(filePath)) {
          contextMenuItems.add(new MenuItem(R.string.read));
        }
      } else if (product.isUserDownloadable()) {
        contextMenuItems.add(new MenuItem(R.string.download));
      }
      contextMenuItems.add(new MenuItem(R.string.view_details));
      if (product.isSample()) {
        contextMenuItems.add(new MenuItem(R.string.full_version_available));
      }
      if (isInLocker && !product.isBundledApp()) {
        contextMenuItems.add(new MenuItem(R.string.recommend_me));
      }
      if (!archived) {
        contextMenuItems.add(new MenuItem(R.string.add_to_home));
      }

      // Locker items can be shelved unless archived; other items only when they are documents.
      // Remove from shelf appears only when the item is already on a shelf.
      boolean canAddToShelf = isInLocker ? !archived : FileViewHelper.isDocFile(filePath);
      if (canAddToShelf) {
        contextMenuItems.add(new MenuItem(R.string.my_shelves_add_to_shelf));
        if (isShelved) {
          contextMenuItems.add(new MenuItem(R.string.my_shelves_remove_from_shelf));
        }
      }

      // Archivable items offer Archive, and Lend when not archived and lending applies. Archived
      // items that cannot be archived again offer Unarchive.
      if (product.isArchivable()) {
        contextMenuItems.add(new MenuItem(R.string.archive));
        if (!archived
            && (product.isAvailableForLending() || product.isAwaitingConfirmationForBorrowing())) {
          contextMenuItems.add(new MenuItem(R.string.lend_me));
        }
      } else if (archived) {
        contextMenuItems.add(new MenuItem(R.string.unarchive));
      }
      if (product.isUserOpenable() && !product.isApp()) {
        boolean openableWithSpecificReaderOnly =
            ReaderUtils.isOpenableWithSpecificReaderOnly(product.getLauncherType(), filePath, isInLocker);

        if (!openableWithSpecificReaderOnly) {
          contextMenuItems.add(new MenuItem(R.string.clear_defaults));
        }
      }

      if (product.isUserDeletable()) {
        contextMenuItems.add(new MenuItem(R.string.delete));
      }
      // The metadata entry appears once per volume-up press and resets the flag, so the next long
      // press needs another press.
      if (volumeKeyPressed) {
        contextMenuItems.add(new MenuItem(R.string.show_metadata));
        volumeKeyPressed = false;
      }
    }
    return contextMenuItems;

  }

  private void onShowContextMenu(List<MenuItem> menuItems, final ItemKey itemKey) {
    ContextualMenuDialog d = new ContextualMenuDialog(this, menuItems,
        new OnContextualMenuItemClick() {

          @Override
          public void onItemClick(View v, final int id) {
            // The product is loaded again in the background when an entry is chosen, so the action
            // uses current data rather than the state when the menu opened.
            AsyncTask<Void, Void, Product> actionHandler = new AsyncTask<Void, Void, Product>() {

              @Override
              protected Product doInBackground(Void... voids) {
                return getProductAndPopulateKeyFields(itemKey);
              }

              @Override
              protected void onPostExecute(Product product) {
                // Set before any dialog is shown, because the delete warning reads
                // lastTouchedItemKey when its button is pressed.
                lastTouchedItemKey = itemKey;
                if (product == null) {
                  // File-only items support delete, clear defaults and open. Any other choice
                  // opens the file. A product key whose row is gone shows a toast.
                  if (itemKey instanceof FileKey) {
                    if (id == R.string.delete) {
                      showDialog(DLG_TYPE_DELETE_SIDELOAD_ITEM_WARNING);
                    } else if (id == R.string.clear_defaults) {
                      onClearDefaults(((FileKey) itemKey).filePath, null);
                    } else {
                      onOpen(((FileKey) itemKey).filePath);
                    }
                  } else {
                    Toast.makeText(LibraryMainActivity.this,
                        "Failed to obtain the item details", Toast.LENGTH_LONG).show();
                  }
                } else {
                  try {
                    switch (id) {
                      case R.string.download:
                        if (FileUtils.doesFileExist(product.getLocalFilePath())) {
                          Toast.makeText(LibraryMainActivity.this,
                              "File already downloaded: " + product.getLocalFilePath(), Toast.LENGTH_LONG)
                              .show();
                        } else {
                          onUnarchiveAndDownload(product);
                        }
                        break;
                      case R.string.view_details:
                        onShowDetails(product, false);
                        break;
                      case R.string.open:
                      case R.string.read:
                        onOpen(product, product.isPurchasable());
                        break;
                      case R.string.full_version_available:
                        onShowDetails(product, true);
                        break;
                      case R.string.lend_me:
                        onLendMe(product);
                        break;
                      case R.string.recommend_me:
                        String ean = product.getEan();
                        LaunchUtils.launchRecommendationActivity(
                            LibraryMainActivity.this,
                            ean, ColorType.BLUE,
                            "library");
                        break;
                      case R.string.show_metadata:
                        onShowMetadata(product);
                        break;
                      case R.string.clear_defaults:
                        onClearDefaults(product.getLocalFilePath(), product.getLauncherType());
                        break;
                      case R.string.add_to_home:
                        onAddToHome(product.getId());
                        break;
                      case R.string.my_shelves_add_to_shelf:
                        onAddToShelf(product.getId());
                        break;
                      case R.string.my_shelves_remove_from_shelf:
                        onRemoveFromShelf(product.getId());
                        break;
                      case R.string.unarchive:
                        onUnarchiveAndDownload(product);
                        break;
                      case R.string.archive:
                        onArchive(product);
                        break;
                      case R.string.delete:
                        showDialog(
                            product.isSideloaded() ? DLG_TYPE_DELETE_SIDELOAD_ITEM_WARNING
                                : DLG_TYPE_DELETE_LOCKER_ITEM_WARNING);
                    }
                  } finally {
                    // Actions that keep using the product (archive, unarchive, download) copy it
                    // first, because it is closed here right after the switch.
                    if (product != null) {
                      product.close();
                    }
                  }
                }
              }
            };
            actionHandler.execute();
          }
        });
    d.setColorType(ColorType.BLUE);
    d.show();
  }

  private void onClearDefaults(String filePath, String launcherType) {
    LaunchUtils.clearDefaultLauncher(this, filePath, launcherType);
  }

  @Override
  public void onAttachedToWindow() {
    // Use a 32-bit window format.
    getWindow().setFormat(PixelFormat.RGBA_8888);
    // A new user gets one tip after 2 s, and showing it marks all three tips as seen. Otherwise
    // the apps tip shows after 2 s and the shelves tip after 7 s, each only if not yet seen. A
    // flag is set only when its bubble was actually shown.
    if (!preferences.getFirstTimeUserMessageDisplayed()) {
      Runnable bubbler = new Runnable() {
        @Override
        public void run() {
          if (onShowTipBubble(
              R.string.first_time_user_msg,
              R.id.library_logo, 100, -20, true, 50)) {
            preferences.setFirstTimeUserMessageDisplayed(true);
            preferences.setAppsInLibraryMessageDisplayed(true);
            preferences.setShelvesUnderMyStuffMessageDisplayed(true);
          }
        }
      };
      uiHandler.postDelayed(bubbler, 2000);

    } else {
      if (!preferences.getAppsInLibraryMessageDisplayed()) {
        Runnable bubbler = new Runnable() {
          @Override
          public void run() {
            if (onShowTipBubble(
                R.string.one_time_user_msg_apps_in_library,
                R.id.media_type_apps, -175, 0, false, 175)) {
              preferences.setAppsInLibraryMessageDisplayed(true);
            }
          }
        };
        uiHandler.postDelayed(bubbler, 2000);
      }
      if (!preferences.getShelvesUnderMyStuffMessageDisplayed()) {
        Runnable bubbler = new Runnable() {
          @Override
          public void run() {
            if (onShowTipBubble(
                R.string.one_time_user_msg_shelves_under_my_stuff,
                R.id.media_type_my_stuff, 0, 0, false, 175)) {
              preferences.setShelvesUnderMyStuffMessageDisplayed(true);
            }
          }
        };
        uiHandler.postDelayed(bubbler, 7000);
      }
    }
  }

  private boolean onShowTipBubble(int msgId, int anchorViewId,
      int xoff, int yoff, boolean useLeftPointer, int pointerXOff) {
    boolean shown = false;
    // Checked again just before showing, since the delayed runnable can run while the activity is
    // finishing, when no popup should appear.
    if (!isFinishing()) {
      View view = getLayoutInflater().inflate(R.layout.tip_bubble_first_time, null);
      TextView tipBubble = (TextView) view.findViewById(R.id.bubble);
      tipBubble.setText(msgId);
      PopupWindow tipBubblePopup = new PopupWindow(view);
      tipBubblePopup.setWindowLayoutMode(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
      tipBubblePopup.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_transparent));
      tipBubblePopup.setFocusable(true);
      ImageView pointerLeft = (ImageView) view.findViewById(R.id.pointer_left);
      ImageView pointerRight = (ImageView) view.findViewById(R.id.pointer_right);
      // Only one pointer image is visible, padded by pointerXOff from the left.
      if (useLeftPointer) {
        pointerLeft.setVisibility(View.VISIBLE);
        pointerLeft.setPadding(pointerXOff, 0, 0, 0);
        pointerRight.setVisibility(View.GONE);
      } else {
        pointerRight.setVisibility(View.VISIBLE);
        pointerRight.setPadding(pointerXOff, 0, 0, 0);
        pointerLeft.setVisibility(View.GONE);
      }
      View anchorView = findViewById(anchorViewId);
      if (!isFinishing()) {
        tipBubblePopup.showAsDropDown(anchorView, xoff, yoff);
        shown = true;
      }
    }
    return shown;
  }

  @Override
  protected Dialog onCreateDialog(int type) {
    // Called once per dialog id by showDialog; any unknown id is rejected.
    switch (type) {
      case DLG_TYPE_CREATE_SHELF:
        return createShelfNameInputDialog(type);
      case DLG_TYPE_ADD_TO_SHELF:
      case DLG_TYPE_REMOVE_FROM_SHELF:
        return createShelfSelectionDialog(type);
      case DLG_TYPE_DELETE_LOCKER_ITEM_WARNING:
      case DLG_TYPE_DELETE_SIDELOAD_ITEM_WARNING:
        return createDeleteWarningDialog(type);
      case DLG_TYPE_ADD_TO_HOME_FAILED:
        return createAlertDialog(
            getString(R.string.adding_to_home_failed),
            getString(R.string.adding_to_home_failed)
        );
      case DLG_TYPE_ADD_TO_HOME_FAILED_TOO_MUCH_ITEMS:
        return createAlertDialog(
            getString(R.string.too_many_items_on_panel_txt),
            getString(R.string.too_many_items_on_panel)
        );
      default:
        throw new IllegalArgumentException("Unsupported dialog type " + type);
    }
  }

  /**
   * The first argument is the message and the second the title; the dialog has a single OK button.
   */
  private Dialog createAlertDialog(String txt, String title) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title);
    builder.setMessage(txt);
    builder.setNeutralButton(R.string.action_ok, null);
    return builder.create();
  }

  private Dialog createImageDialog(String title, int imgId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(title);
    ImageView imgView = new ImageView(this);
    imgView.setImageResource(imgId);
    builder.setView(imgView);
    builder.setNeutralButton(R.string.action_ok, null);
    return builder.create();
  }

  private Dialog createDeleteWarningDialog(final int dlgId) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.warning_title);
    // The message depends on whether the item is sideloaded. Confirming deletes
    // lastTouchedItemKey, which the context menu set before showing this dialog.
    builder.setMessage(
        dlgId == DLG_TYPE_DELETE_SIDELOAD_ITEM_WARNING ?
            R.string.delete_sideload_item_warning_txt :
            R.string.delete_locker_item_warning_txt);
    builder.setPositiveButton(R.string.action_delete, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        onDelete(lastTouchedItemKey);
      }
    });
    builder.setNegativeButton(R.string.action_cancel, null);
    return builder.create();
  }

  private Dialog createShelfNameInputDialog(final int type) {
    final Dialog dialog = new Dialog(this, R.style.lib_input_dialog);
    dialog.setContentView(R.layout.shelf_name_input);
    // Shown 200 from the top, leaving room for the keyboard, as
    // LibraryViewHelper.forceWindowPosition applies it.
    LibraryViewHelper.forceWindowPosition(dialog.getWindow(), 200);
    Button okBtn = (Button) dialog.findViewById(R.id.manage_shelf_ok_btn);
    Button cancelBtn = (Button) dialog.findViewById(R.id.manage_shelf_cancel_btn);
    final EditText inputField =
        (EditText) dialog.findViewById(R.id.shelf_name_input);
    okBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        // A blank name shows a toast and keeps the dialog open. A failed create also keeps it
        // open, after onCreateShelf has shown the name-exists alert.
        String shelfName = getShelfNameInput(dialog);
        if (shelfName != null) {
          if (onCreateShelf(shelfName, itemKeyToAddToShelf)) {
            hideKeyboard(inputField);
            dismissDialog(type);
            itemKeyToAddToShelf = null;
          }
        } else {
          Toast.makeText(LibraryMainActivity.this, "Null shelf name", Toast.LENGTH_LONG).show();
        }
      }
    });
    cancelBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        itemKeyToAddToShelf = null;
        hideKeyboard(inputField);
        dismissDialog(type);
      }
    });
    inputField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView textField, int actionId, KeyEvent event) {
        hideKeyboard(textField);
        return false;
      }
    });
    return dialog;
  }

  private Dialog createShelfSelectionDialog(final int type) {
    Dialog dialog = new Dialog(this, R.style.popupStyle);
    dialog.setContentView(R.layout.select_shelf);
    ListView shelvesList = (ListView) dialog.findViewById(R.id.shelf_name_list);
    // Only the add dialog gets a footer for a new shelf. The footer closes this dialog, remembers
    // the product and opens the create dialog, which then adds the product to the new shelf.
    if (type == DLG_TYPE_ADD_TO_SHELF) {
      TextView footer = (TextView) View.inflate(this, R.layout.shelf_name_select, null);
      footer.setText(R.string.my_shelves_add_to_new_shelf);
      footer.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          dismissDialog(type);
          // The shelf menu entries exist only for products, so lastTouchedItemKey is a ProductKey
          // here.
          itemKeyToAddToShelf = (ProductKey) lastTouchedItemKey;
          showDialog(DLG_TYPE_CREATE_SHELF);
        }
      });
      footer.setBackgroundColor(LibraryViewHelper.LIST_FOOTER_BG_COLOR);
      shelvesList.addFooterView(footer);
      shelvesList.setFooterDividersEnabled(false);
    }

    shelvesList.setAdapter(shelfNamesAdapter);
    shelvesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped row gives the shelf id and name. The add or remove then runs in the
        // background, and the dialog closes at once.
        String shelfId = shelfNamesAdapter.getShelfId(position);
        String shelfName = shelfNamesAdapter.getShelfName(position);
        ShelfKey shelfKey = new ShelfKey(LibraryMainActivity.this, shelfId, shelfName);
        ProductKey productKey = (ProductKey) lastTouchedItemKey;
        if (type == DLG_TYPE_ADD_TO_SHELF) {
          onAddToShelf(shelfKey, productKey);
        } else {
          onRemoveFromShelf(shelfKey, productKey);
        }
        dismissDialog(type);
      }
    });
    Button cancelBtn = (Button) dialog.findViewById(R.id.select_shelf_cancel_btn);
    cancelBtn.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        dismissDialog(type);
      }
    });
    return dialog;
  }

  private boolean onCreateShelf(String shelfName, ProductKey itemKey) {
    // The shelf counts as created only when insertShelf returns an id. A null id or a constraint
    // exception leaves inserted false, and the finally block then shows the name-exists alert. A
    // pending product is added to the new shelf.
    boolean inserted = false;
    try {
      String shelfId = dao.insertShelf(this, shelfName);
      inserted = shelfId != null;
      if (shelfId != null && itemKey != null) {
        onAddToShelf(new ShelfKey(this, shelfId, shelfName), itemKey);
      }
      if (inserted) {
        showSpecialDialogIfApplicable(shelfName);
        Usage.log(this, Usage.Library__shelf_create, shelfId + ";" + shelfName);
        if (getMediaType() == MediaType.MY_SHELVES) {
          refreshMediaContentView();
        }
      }
    } catch (SQLiteConstraintException sqlice) {
    } finally {
      if (!inserted) {
        createAlertDialog(
            getString(R.string.shelf_name_exists_msg, shelfName),
            getString(R.string.shelf_name_exists_title)
        ).show();
      }
    }
    return inserted;
  }

  private void showSpecialDialogIfApplicable(String shelfName) {
    try {
      // Looks for a drawable whose resource name is the prefix plus the shelf name, and shows it
      // in an image dialog when one exists. A result of 0 means none; names that are not valid
      // resource names end up in the catch.
      int imgId = getResources()
          .getIdentifier("ee_" + shelfName, "drawable", getPackageName());
      if (imgId != 0) {
        createImageDialog("Cheers!", imgId).show();
      }
    } catch (Throwable t) {
    }
  }

  private void onAddToShelf(final ShelfKey shelfKey, final ProductKey productKey) {
    // Runs on the background thread after any pending queries. A successful insert refreshes
    // MY_SHELVES when it is shown and is logged; failures are only logged.
    postBackgroundTask(new Runnable() {
      @Override
      public void run() {
        String shelfId = shelfKey.getId();
        String shelfName = shelfKey.getTitle();
        String libraryItemId = productKey.getId();
        String ean = productKey.getEan();
        try {
          boolean inserted = dao.insertShelfItem(LibraryMainActivity.this, shelfId, libraryItemId);
          if (inserted) {
            if (getMediaType() == MediaType.MY_SHELVES) {
              refreshMediaContentView();
            }
            Usage.log(LibraryMainActivity.this, Usage.Library__item_addtoshelf, shelfName + ";" + ean);
          }
        } catch (Exception e) {
          Log.e(TAG, "Failed to add item " + libraryItemId + " to shelf " + shelfId, e);
        }
      }
    });
  }

  private void onRemoveFromShelf(final ShelfKey shelfKey, final ProductKey productKey) {
    // Runs in the background. A successful delete refreshes the view when the shelf list or a
    // shelf's items are shown, so a removed item disappears from the open shelf.
    postBackgroundTask(new Runnable() {
      @Override
      public void run() {
        String shelfId = shelfKey.getId();
        String shelfName = shelfKey.getTitle();
        String libraryItemId = productKey.getId();
        String ean = productKey.getEan();
        try {
          boolean deleted =
              dao.deleteShelfItem(LibraryMainActivity.this,
                  shelfId, libraryItemId);
          if (deleted) {
            MediaType mediaType = getMediaType();
            if (mediaType == MediaType.MY_SHELVES
                || mediaType == MediaType.SHELF_ITEM_SET) {
              refreshMediaContentView();
            }
            Usage.log(LibraryMainActivity.this, Usage.Library__item_removefromshelf, shelfName + ";" + ean);
          }
        } catch (Exception e) {
          Log.e(TAG, "Failed to remove item " + libraryItemId + " from shelf " + shelfId, e);
        }
      }
    });
  }

  private static String getShelfNameInput(DialogInterface shelfNameInputDialog) {
    // Returns the trimmed input, or null when it is empty or only spaces.
    String shelfName = ((EditText) ((Dialog) shelfNameInputDialog)
        .findViewById(R.id.shelf_name_input)).getText().toString();
    if (shelfName == null) {
      shelfName = null;
    } else {
      shelfName = shelfName.trim();
      if (TextUtils.isEmpty(shelfName)) {
        shelfName = null;
      }
    }
    return shelfName;
  }

  @Override
  protected void onPrepareDialog(int type, Dialog dialog) {
    switch (type) {
      case DLG_TYPE_CREATE_SHELF:
        // Managed dialogs are reused, so the name box is cleared on every showing rather than
        // keeping the previous name.
        EditText input = (EditText) dialog.findViewById(R.id.shelf_name_input);
        input.getText().clear();
        break;
      case DLG_TYPE_ADD_TO_SHELF:
      case DLG_TYPE_REMOVE_FROM_SHELF:
      default:
        break;
    }
    super.onPrepareDialog(type, dialog);
  }


  private Runnable uiShowLoadingSpinnerRunnable = new Runnable() {
    @Override
    public void run() {
      // The full-screen spinner shows when the blank view covers the content, after a media, sort
      // or view change. Otherwise the small header spinner shows.
      if (blankContentView.getVisibility() ==  View.VISIBLE) {
        loadingSpinnerBlank.setVisibility(View.VISIBLE);
      } else {
        loadingSpinnerHeader.setVisibility(View.VISIBLE);
      }
    }
  };

  private Runnable bgHideLoadingSpinnerRunnable = new Runnable() {
    // Runs on the background thread after each queued task. It cancels the delayed show if that
    // has not run yet and posts the hiding of the blank view and both spinners.
    public void run() {
      uiHandler.removeCallbacks(uiShowLoadingSpinnerRunnable);
      uiHandler.post(new Runnable() {
        @Override
        public void run() {
          blankContentView.setVisibility(View.GONE);
          loadingSpinnerBlank.setVisibility(View.GONE);
          loadingSpinnerHeader.setVisibility(View.GONE);
        }
      });
    }
  };

  private final OnScrollListener loggingScrollListener =
      new OnScrollListener() {
        // Logs only the start of a scroll gesture: a change from idle to a moving state, not every
        // state change.
        private int lastScrollState = SCROLL_STATE_IDLE;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
          if (scrollState != SCROLL_STATE_IDLE
              && lastScrollState == SCROLL_STATE_IDLE) {
            Usage.log(LibraryMainActivity.this,
                Usage.Library__list_scrolled, Integer.toString(scrollState));
          }
          lastScrollState = scrollState;
        }

        @Override
        public void onScroll(
            AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount) {
        }
      };

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    // The result is passed to ReaderUtils to handle; this activity does nothing further with it.
    if (ReaderUtils.onActivityResult(this, requestCode, resultCode, data)) {

    }

  }

}
