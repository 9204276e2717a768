/*
 * Shows apps from the library DAO in one of three modes chosen by launch extras: non-archived apps
 * in a grid, archived apps in a grid, or available updates in a detailed list. Each refresh posts
 * one shared runnable to a private background thread, which queries the DAO and then hands the
 * cursor to the adapter on the UI thread. A ConditionVariable is closed before the query and
 * reopened only after the adapter has taken the data, so one refresh cannot query while the
 * previous result is still being applied. Refreshes run on resume and, outside updates mode,
 * whenever an install or uninstall finishes. Taps and long-press menus turn list items into
 * launch, install, details, recommend, add-to-home, archive and metadata actions, most of them
 * sent as intents or broadcasts to other components.
 */
package com.bn.nook.library;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.graphics.PixelFormat;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewStub;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bn.nook.cloud.iface.CloudUtils;
import com.bn.nook.cloud.iface.SyncManagerIface;
import com.bn.nook.library.model.LibraryDao;
import com.bn.nook.library.model.LibraryItemCursor;
import com.bn.nook.library.widget.LibraryItemCursorAdapter;
import com.bn.nook.model.product.Product;
import com.bn.nook.model.product.Products;
import com.bn.nook.platform.PlatformIface;
import com.bn.nook.util.AppsUtils;
import com.bn.nook.util.ColorType;
import com.bn.nook.util.FileUtils;
import com.bn.nook.util.LaunchUtils;
import com.bn.nook.util.Usage;
import com.bn.nook.widget.ContextualMenuDialog;

import java.util.ArrayList;
import java.util.List;

public class LibraryAppsActivity extends Activity {
    private static final String TAG = LibraryAppsActivity.class.getSimpleName();

    /** for getting platform specific behavior and attributes */
    private static final PlatformIface spf = PlatformIface.getImpl();

    /**
     * Ids passed to showDialog and resolved in onCreateDialog; they only need to be distinct from
     * one another, because onCreateDialog switches on them.
     */
    private static final int DLG_TYPE_APP_UPDATE_PROGRESS = 0;

    private static final int DLG_TYPE_ADD_TO_HOME_FAILED = 2;
    private static final int DLG_TYPE_ADD_TO_HOME_FAILED_TOO_MUCH_ITEMS = 3;

    /** true iff we're showing available app updates */
    private boolean showingUpdates;

    private static final int DLG_TYPE_APP_DELETE = 1;

    /** true iff we're showing archived apps */
    private boolean showingArchived;

    /** saved view state for the apps view */
    SparseArray<Parcelable> appsViewState;
    /**
     * Looper of a dedicated HandlerThread started in onCreate and quit in onDestroy; both DAO
     * queries for the view run here, one refresh at a time.
     */
    private Handler bgHandler;
    /**
     * A single instance is kept so that removeCallbacks in refreshAppsView can drop a refresh that
     * is still queued before posting it again.
     */
    private Runnable appsContentUpdater;
    /**
     * Stays null in updates mode, and appUpdatesReceiver stays null outside the main mode, so
     * onStart and onStop must null-check both before registering or unregistering.
     */
    private BroadcastReceiver appStateReceiver;
    private BroadcastReceiver appUpdatesReceiver;
    private LibraryDao dao;
    private ProgressBar progressBar;
    /**
     * Posted to the UI thread at the start of every background refresh; the UI-side half of the
     * refresh hides the bar again.
     */
    private Runnable progressBarDisplayer;
    private IntentFilter appStateFilter;
    private IntentFilter appUpdatesFilter;

    /** isolates updates to the adapter */
    private ConditionVariable appsContentUpdateBarrier;
    private AbsListView appsView;
    private LibraryAppsItemListener appsItemListener;
    private LibraryItemCursorAdapter appsCursorAdapter;
    /**
     * Set while volume up is held and cleared on any key release, on resume, and after the
     * metadata option is added to a menu. It unlocks the metadata menu item and, in archived mode,
     * the logo's jump action.
     */
    private boolean volumeKeyPressed;

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();

        // get the DAO before anything else
        dao = LibraryApplication.getDao();

        // The mode flags are read only here, so a later intent delivered through onNewIntent does
        // not switch the mode of an existing instance.
        showingArchived = intent.getBooleanExtra("apps_show_archived", false);
        showingUpdates = intent.getBooleanExtra("apps_show_updates", false);

        // set content view

        if (showingUpdates) {
            // Updates mode binds to the list view; both other layouts bind to the grid view, so
            // every layout must provide the matching id or the cast and setAdapter fail.
            setContentView(R.layout.apps_updates);
            appsView = (AbsListView) findViewById(R.id.list_view);
        } else {
            if (showingArchived) {
                setContentView(R.layout.apps_archived);
            } else {
                setContentView(R.layout.apps);
            }
            appsView = (AbsListView) findViewById(R.id.grid_view);
        }

        // setup apps views
        appsCursorAdapter = new LibraryItemCursorAdapter(this);
        // The adapter starts without a cursor; the first refresh from onResume supplies the data.
        appsView.setAdapter(appsCursorAdapter);

        appsItemListener = new LibraryAppsItemListener();

        appsView.setOnItemClickListener(appsItemListener);
        appsView.setOnItemLongClickListener(appsItemListener);

        // Must exist in all three layouts, since both ProgressBarDisplayer and the refresh's
        // UI-side runnable use it without a null check.
        progressBar = (ProgressBar) findViewById(R.id.apps_progress_bar);
        progressBarDisplayer = new ProgressBarDisplayer();

        // setup actions
        setupHeaderActions(findViewById(R.id.apps_header));
        // The same setup serves all three layouts, so each wiring step first checks that its view
        // exists in the inflated layout.
        setupContentActions();

        // setup the app state change receiver
        if (!showingUpdates) {
            // Updates mode does not listen for install or uninstall events, so its list refreshes
            // only on resume or after an archive toggle.
            setupAppStateBroadcastReceiver();
        }

        // setup the app updates result receiver
        if (!showingUpdates && !showingArchived) {
            setupAppUpdatesBroadcastReceiver();
        }

        // Created after the views so it is ready before onResume calls refreshAppsView for the
        // first time.
        HandlerThread bgHandlerThread = new HandlerThread(TAG + " - BG");
        bgHandlerThread.start();
        bgHandler = new Handler(bgHandlerThread.getLooper());
        appsContentUpdater = new LibraryAppsContentUpdater();
        // Starts open so that the first refresh's block() returns at once.
        appsContentUpdateBarrier = new ConditionVariable(true);
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        // Only replaces what getIntent returns; the mode flags were fixed in onCreate.
        setIntent(intent);
    }

    /** {@inheritDoc} */
    @Override
    protected void onStart() {
        super.onStart();

        // Receivers are active only between onStart and onStop, so broadcasts that arrive while
        // the activity is stopped are not delivered to it.
        if (appStateReceiver != null) {
            registerReceiver(appStateReceiver, appStateFilter);
        }

        if (appUpdatesReceiver != null) {
            registerReceiver(appUpdatesReceiver, appUpdatesFilter);
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onStop() {
        super.onStop();

        if (appStateReceiver != null) {
            unregisterReceiver(appStateReceiver);
        }

        if (appUpdatesReceiver != null) {
            unregisterReceiver(appUpdatesReceiver);
        }

        // close the cursor
        Cursor cursor = appsCursorAdapter.getCursor();
        // The adapter's cursor is closed when the activity is no longer visible; the refresh in
        // onResume loads a fresh one before the list is shown again.
        if (cursor != null) {
            cursor.close();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        // Stops the background looper; a refresh still queued there is dropped without running.
        bgHandler.getLooper().quit();
        super.onDestroy();
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        super.onPause();

        // Captured on every pause and restored once, after the next data load, so the scroll
        // position survives the cursor being replaced.
        appsViewState = new SparseArray<Parcelable>();
        appsView.saveHierarchyState(appsViewState);
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();

        // Clears a volume-up press whose key release went to another window while this one was
        // paused.
        volumeKeyPressed = false;
        // Reloads on every resume, which also replaces the cursor closed in onStop.
        refreshAppsView();
    }

    /** {@inheritDoc} */
    @Override
    public void onAttachedToWindow() {
        // use a 32-bit window format
        getWindow().setFormat(PixelFormat.RGBA_8888);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only volume up sets the flag; it stays set until any key is released.
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            volumeKeyPressed = true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key release clears the flag, so the metadata option and logo jump work only while
        // volume up is held.
        volumeKeyPressed = false;

        return super.onKeyUp(keyCode, event);
    }

    /**
     * Wires each header control only if the current layout contains it: update check and archived
     * button in the main header, close button in the popups, logo only in archived mode, and
     * update-all in the updates list.
     */
    private void setupHeaderActions(View header) {

        // apps icon is a check for updates action

        View update = header.findViewById(R.id.apps_update_btn);
        if (update != null) {
            update.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // The animation is stopped by appUpdatesReceiver when the check-done broadcast
                    // arrives, which only happens in the main mode where that receiver exists.
                    startUpdateAnimation();

                    // initiate an explicit updates check
                    Intent intent = new Intent("com.bn.nook.intent.action.do.check.forupdates");

                    // Fire-and-forget; the result arrives separately as the done broadcast handled
                    // in setupAppUpdatesBroadcastReceiver.
                    sendBroadcast(intent);
                }
            });
        }

        // If is the archived button
        View archived = header.findViewById(R.id.apps_archived_btn);
        // Opens the popup activity with the archived flag, so it runs this class's code in
        // archived mode.
        if (archived != null) {
            archived.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    Intent intent = new Intent(getApplicationContext(), LibraryAppsPopupActivity.class);
                    intent.putExtra("apps_show_archived", true);

                    startActivity(intent);
                }
            });
        }

        // header close button on updates popup closes itself
        View closePopup = header.findViewById(R.id.apps_popup_close_btn);
        if (closePopup != null) {
            closePopup.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    finish();
                }
            });
        }

        View logo = header.findViewById(R.id.apps_logo);
        // Attached only in archived mode, and the click does nothing unless volume up is currently
        // held.
        if (logo != null && showingArchived) {
            logo.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    // start the jump activity if the volume key is pressed

                    if (volumeKeyPressed) {
                        Intent intent = new Intent();
                        intent.setClassName("com.bn.nook.applauncher",
                        "com.bn.nook.applauncher.jump.JumpActivity");
                        startActivity(intent);
                    }
                }
            });
        }

        // update all
        View updateAll = header.findViewById(R.id.apps_update_all_btn);
        if (updateAll != null) {
            updateAll.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    onUpdateAll();
                }
            });
        }
    }

    private void setupContentActions() {

        // discover apps

        View discoverApps = findViewById(R.id.discover_apps_banner);
        // The shop is opened filtered to app products.
        if (discoverApps != null) {
            discoverApps.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    final Intent intent = new Intent("com.bn.nook.shop.action.show.results");
                    intent.putExtra("user_product_type", Product.TYPE_APP);

                    startActivity(intent);
                }
            });
        }
    }

    private void setupAppStateBroadcastReceiver() {
        appStateReceiver = new BroadcastReceiver() {
            /** {@inheritDoc} */
            public void onReceive(Context context, Intent intent) {
                // Any install or uninstall completion reloads the whole list instead of patching
                // one row.
                refreshAppsView();
            }
        };

        // Both action names come from the platform implementation, so the exact broadcast strings
        // depend on the device platform.
        appStateFilter = new IntentFilter();
        appStateFilter.addAction(spf.DownloadConsts.ACTION_INSTALLATION_FINISHED);
        appStateFilter.addAction(spf.DownloadConsts.ACTION_UNINSTALLATION_FINISHED);
    }

    private void setupAppUpdatesBroadcastReceiver() {

        // setup the app update check finished receiver

        appUpdatesReceiver = new BroadcastReceiver() {

            /** {@inheritDoc} */
            public void onReceive(Context context, Intent intent) {

                // remove the animation

                stopUpdateAnimation();

                // either report the failure or show the updates

                boolean updateFailed = intent.getBooleanExtra("com.bn.nook.intent.extra.do.check.forupdates.failed",
                false);
                // A missing failure extra counts as success, so any done broadcast without it
                // opens the updates popup.
                if (updateFailed) {
                    showToast(R.string.apps_check_for_updates_failed);
                } else {

                    // show the updates popup

                    Intent updatesIntent = new Intent(getApplicationContext(),
                            LibraryAppsPopupActivity.class);

                    // The popup reads this flag in onCreate and starts in updates mode with a list
                    // layout.
                    updatesIntent.putExtra("apps_show_updates", true);

                    startActivity(updatesIntent);
                }
            }
        };

        // Filter for the check-done broadcast that pairs with the request sent by the update
        // button.
        appUpdatesFilter = new IntentFilter("com.bn.nook.intent.action.do.check.forupdates.done");
    }

    private LibraryItemCursor queryApps(boolean archived) {
        return dao.queryApps(this, archived);
    }

    private LibraryItemCursor queryUpdates() {
        return dao.queryAppUpdates(this);
    }

    /**
     * Coalesces refreshes: for example, two install broadcasts in quick succession leave at most
     * one queued run, although a run already in progress still completes.
     */
    private void refreshAppsView() {
        bgHandler.removeCallbacks(appsContentUpdater);
        bgHandler.post(appsContentUpdater);
    }

    private void startUpdateAnimation() {
        // Assumes the layout has the update button; callers reach this only from the main header
        // or its receiver.
        ImageView updateBtn = ((ImageView) findViewById(R.id.apps_update_btn));
        updateBtn.setImageResource(R.drawable.apps_icon_update_animation);

        AnimationDrawable animation = (AnimationDrawable) updateBtn.getDrawable();
        animation.start();
    }

    private void stopUpdateAnimation() {
        ImageView updateBtn = ((ImageView) findViewById(R.id.apps_update_btn));
        Drawable img = updateBtn.getDrawable();

        // The drawable is an AnimationDrawable only after startUpdateAnimation ran, so the check
        // avoids a cast failure when no animation is running.
        if (img instanceof AnimationDrawable) {
            ((AnimationDrawable) img).stop();
        }

        updateBtn.setImageResource(R.drawable.apps_icon_update);
    }

    /**
     * Shows the empty view only when the adapter's cursor has no rows; a null cursor counts as
     * zero rows.
     */
    private void updateEmptyView() {

        // do not inflate this more than once

        Cursor cursor = appsCursorAdapter.getCursor();
        int cursorCount = (cursor != null) ? cursor.getCount() : 0;

        View emptyView = findViewById(R.id.apps_empty_view);
        if (emptyView != null) {

            // if it needs inflation, do so

            if (emptyView instanceof ViewStub) {
                // While the view is still a stub and there are rows, nothing is inflated, so the
                // stub costs nothing until the list is actually empty.
                if (cursorCount > 0)
                    return;
                emptyView = ((ViewStub) emptyView).inflate();
                // Once registered, the AbsListView itself also toggles the empty view as the
                // adapter's contents change.
                appsView.setEmptyView(emptyView);
            }

            // set the correct visibility based on the data

            if (cursorCount > 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);

                TextView emptyMsg = (TextView) emptyView.findViewById(R.id.apps_empty_msg);
                // Only updates mode gets the no-updates text; both grid modes show the
                // no-archived-apps text.
                emptyMsg.setText((showingUpdates)
                        ? R.string.apps_check_for_updates_none
                        : R.string.apps_archived_none);
            }
        }
    }

    /**
     * Runs on bgHandler. It shows the progress bar, waits for the previous refresh to finish on
     * the UI thread, queries on this thread, then hands the result to the UI thread.
     */
    private class LibraryAppsContentUpdater implements Runnable {
        /** {@inheritDoc} */
        public void run() {
            runOnUiThread(progressBarDisplayer);
            // Waits until the previous refresh's UI runnable has reopened the barrier, then closes
            // it again so the next run waits for this one.
            appsContentUpdateBarrier.block();
            appsContentUpdateBarrier.close();

            // Query chosen by mode: updates, or apps filtered by the archived flag.
            final LibraryItemCursor appsCursor = (showingUpdates)
            ? queryUpdates()
            : queryApps(showingArchived);

            // Adapter and view changes must happen on the UI thread; the barrier stays closed
            // until this runnable finishes.
            runOnUiThread(new Runnable() {
                /** {@inheritDoc} */
                public void run() {
                    appsCursorAdapter.setData(appsCursor,
                            LibraryConstants.MediaType.APPS,
                            LibraryConstants.SortType.TITLE,
                            (showingUpdates)
                            ? LibraryConstants.ViewType.DETAILED_LIST
                                    : LibraryConstants.ViewType.GRID);

                    updateEmptyView();

                    // Restores the state saved in onPause only once, then clears it so later
                    // refreshes in the same resume do not reset the scroll position.
                    if (appsViewState != null) {
                        appsView.restoreHierarchyState(appsViewState);
                        appsViewState = null;
                    }

                    // manage Update All (not always shown)

                    if (showingUpdates) {
                        View updateAllBtn = findViewById(R.id.apps_update_all_btn);
                        // Update All is shown only when the updates cursor has at least one row; a
                        // null cursor hides it.
                        updateAllBtn.setVisibility((appsCursor != null && appsCursor.getCount() > 0)
                                ? View.VISIBLE
                                        : View.GONE);
                    }

                    // Reopening here releases the next queued refresh on the background thread.
                    appsContentUpdateBarrier.open();
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    private class ProgressBarDisplayer implements Runnable {
        /** {@inheritDoc} */
        public void run() {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /** {@inheritDoc} */
    @Override

    protected Dialog onCreateDialog(int id) {
        // Invoked through showDialog, which keeps the created dialog for reuse; an unknown id
        // throws.
        Dialog dialog;
        switch (id) {
            case DLG_TYPE_APP_UPDATE_PROGRESS:
                dialog = createProgressDialog("Requesting Updates ...", null);
                break;
            case DLG_TYPE_APP_DELETE:
                dialog = createDeleteAppConfirmationDialog();
                break;
            case DLG_TYPE_ADD_TO_HOME_FAILED: {
                dialog = createAlertDialog(
                        getResources().getString(R.string.adding_to_home_failed),
                        getResources().getString(R.string.adding_to_home_failed));
                break;
            }
            case DLG_TYPE_ADD_TO_HOME_FAILED_TOO_MUCH_ITEMS: {
                dialog = createAlertDialog(
                        getResources().getString(R.string.too_many_items_on_panel_txt),
                        getResources().getString(R.string.too_many_items_on_panel));
                break;
            }
            default:
                throw new IllegalArgumentException("Invalid dialog type: " + id);
        }

        return dialog;
    }

    /**
     * The dialog is not cancelable and shows an indeterminate spinner; the title is set only when
     * one is given.
     */
    private Dialog createProgressDialog(String message, String title) {
        ProgressDialog dlg = new ProgressDialog(this);
        dlg.setCancelable(false);
        dlg.setIndeterminate(true);
        dlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dlg.setMessage(message);
        if (title != null) {
            dlg.setTitle(title);
        }
        return dlg;
    }

    private Dialog createDeleteAppConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.apps_action_delete);
        builder.setMessage(R.string.apps_confirm_delete);
        builder.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
            /** {@inheritDoc} */
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            /** {@inheritDoc} */
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        return builder.create();
    }

    /**
     * Generic one-button alert; the OK button has no listener, so it only closes the dialog.
     */
    private Dialog createAlertDialog(String txt, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(txt);
        builder.setNeutralButton("OK", null);
        return builder.create();
    }

    /**
     * Launches by package name alone; LaunchUtils chooses how to start it.
     */
    private void onLaunchApp(Product product) {
        String appPackage = product.getAppPackageName();
        LaunchUtils.launchApp(this, appPackage);
    }

    private void onAddToHome(Product product) {
        // URI for the add item will be the product "id" (not ean)
        String uri = product.getId();

        // broadcast the add to home request
        Intent intent = new Intent("com.bn.nook.home.ADD_ITEM");
        intent.setDataAndType(Uri.parse(uri), "text/plain");

        // setup the result receiver for the add to home request
        BroadcastReceiver resultReceiver = new BroadcastReceiver() {
            /** {@inheritDoc} */
            public void onReceive(Context context, Intent intent) {
                // check the result
                int result = getResultExtras(true).getInt("add_to_home_result", -1);

                // getResultExtras(true) yields an empty bundle when no receiver set extras, so the
                // default of -1 means nothing to report and no dialog is shown.
                if (result != -1) {
                    // A result of 100 selects the too-many-items dialog; any other result other
                    // than -1 shows the generic failure dialog.
                    int dlgType = (result == 100)
                    ? DLG_TYPE_ADD_TO_HOME_FAILED_TOO_MUCH_ITEMS
                    : DLG_TYPE_ADD_TO_HOME_FAILED;
                    showDialog(dlgType);
                }
            }
        };

        // The local receiver runs last in the ordered chain, after the home handler, starting from
        // RESULT_OK with no initial data.
        sendOrderedBroadcast(intent, null, resultReceiver, null, Activity.RESULT_OK,
                null, null);
    }

    private void onViewDetails(Product product, boolean forFullVersion) {
        // For the full version, the product EAN is used and no item URI is passed; otherwise the
        // item's own EAN and its id as a URI are used.
        String ean = (forFullVersion) ? product.getProductEan() : product.getEan();
        String uri = (forFullVersion) ? null : product.getId();

        // Launch details, reusing the details activity

        com.bn.nook.util.LaunchUtils.launchDetailsActivity(this,
                ean,
                (uri != null)
                ? Uri.parse(uri)
                : null,
                        Product.TYPE_APP,
                        ColorType.RED,
                        false);
    }

    /**
     * Dumps every column of the cursor's current row into an alert for inspection.
     */
    private void onShowMetadata(Cursor cursor, int position) {
        createAlertDialog(DatabaseUtils.dumpCurrentRowToString(cursor),
                "Item " + position + " Metadata:").show();
    }

    private void onRecommend(Product product) {
        // Samples are recommended by the product EAN and other items by their own EAN.
        String ean = (product.isSample()) ? product.getProductEan() : product.getEan();

        com.bn.nook.util.LaunchUtils.launchRecommendationActivity(this,
                ean,
                ColorType.RED,
                "library");
    }

    private void onInstall(Product product) {
        String ean = product.getEan();
        onInstall(ean);
    }

    /**
     * The showingUpdates flag is passed through, so installs started from the updates list are
     * marked as updates.
     */
    private void onInstall(String ean) {

        // send the sync-based download intent

        CloudUtils.sendDownloadIntent(getApplicationContext(),
                ean,
                Product.TYPE_APP,
                showingUpdates);
    }

    /**
     * Resolves the package from the cursor's current row before asking for the uninstall.
     */
    private void onUninstall(LibraryItemCursor cursor) {
        Product product = Products.newLockerProductFromCursor(cursor);
        String appPackage = product.getAppPackageName();

        onUninstall(appPackage);
    }

    private void onUninstall(String appPackage) {
        AppsUtils.sendUninstallIntent(getApplicationContext(), appPackage, true);
    }

    /**
     * Sends one download intent for every row of the current updates cursor, starting from the
     * first row.
     */
    private void onUpdateAll() {
        LibraryItemCursor cursor = (LibraryItemCursor) appsCursorAdapter.getCursor();

        // loop through each item, and send the download intent

        if (cursor != null && cursor.moveToFirst()) {
            // The dialog is shown and dismissed around the loop; a null or empty cursor skips
            // both.
            showDialog(DLG_TYPE_APP_UPDATE_PROGRESS);

            do {
                Product product = Products.newLockerProductFromCursor(cursor);
                onInstall(product);
            }
            while (cursor.moveToNext());

            dismissDialog(DLG_TYPE_APP_UPDATE_PROGRESS);
        }
    }

    /**
     * Flips the archived flag for the row's item in the background, then on the UI thread
     * uninstalls (archive) or reinstalls (unarchive), triggers a library sync, logs the action and
     * refreshes the list.
     */
    private void onToggleArchived(LibraryItemCursor cursor, final boolean archive) {
        Product product = Products.newLockerProductFromCursor(cursor);
        // EAN and package are captured before the task starts, because the cursor may be replaced
        // by a refresh before onPostExecute runs.
        final String ean = product.getEan();
        final String appPackage = product.getAppPackageName();

        // toggle archived asynchronously, then refresh the view

        AsyncTask<Void, Void, Boolean> archiveTask = new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPostExecute(Boolean toggled) {
                // When the update reports false, nothing is installed, uninstalled, synced or
                // refreshed.
                if (toggled) {

                    if (archive) {
                        onUninstall(appPackage);
                    } else {
                        onInstall(ean);
                    }

                    // sync archive status to reflect what we just did here on the client
                    syncLibraryCategory();

                    // Log this user action
                    Usage.log(LibraryAppsActivity.this, Usage.Library__item_archive, ean);

                    refreshAppsView();
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Runs off the UI thread since it writes to the product store.
                return Products.updateArchived(LibraryAppsActivity.this, ean, archive);
            }
        };

        archiveTask.execute();
    }

    /**
     * Requests a sync limited to the library category, so the server reflects the archive change
     * made on the device.
     */
    private void syncLibraryCategory() {
        Intent intent = new Intent("com.bn.nook.intent.action.do.sync");
        intent.putExtra("com.bn.intent.extra.do.sync.category", SyncManagerIface.SYNC_CATEGORY_LIBRARY);
        sendBroadcast(intent);
    }

    /**
     * Bundled products always count as installed; any other product needs a non-null package and
     * class name plus an existing file at its local path. For example, a product with both names
     * set but no file at its path counts as not installed.
     */
    private boolean isAppInstalled(Product product) {
        String appDirPath = product.getLocalFilePath();
        String appPackageName = product.getAppPackageName();
        String appClassName = product.getAppClassName();
        return (isBundledApp(product) ||
                ((appPackageName != null) && (appClassName != null)
                && FileUtils.doesFileExist(appDirPath)));
    }

    /**
     * A product is treated as bundled when its subtype code equals the literal checked here; a
     * null code is never bundled.
     */
    private boolean isBundledApp(Product product) {
        String productSubTypeCode = product.getProductSubTypeCode();
        return "B0".equals(productSubTypeCode);
    }

    /**
     * Builds the long-press menu for the item at position. Updates mode offers only update,
     * details and possibly metadata, while other modes add open or install, full version,
     * recommend, add to home and archive toggles depending on item state.
     */
    private List<ContextualMenuDialog.MenuItem> getContextMenuItems(int position) {
        // build the list of actions. items are different based on the app state

        List<ContextualMenuDialog.MenuItem> menuItems = new ArrayList<ContextualMenuDialog.MenuItem>();

        LibraryItemCursor cursor = (LibraryItemCursor) appsView.getItemAtPosition(position);
        Product product = Products.newLockerProductFromCursor(cursor);

        boolean isArchived = product.isArchived();
        boolean isBundled = isBundledApp(product);
        boolean isSample = product.isSample();

        // each item gets an open/install/update action

        if (showingUpdates) {
            menuItems.add(new ContextualMenuDialog.MenuItem(R.string.update));
        } else {
            // An archived app that is not installed gets neither open nor install.
            if (isAppInstalled(product)) {
                menuItems.add(new ContextualMenuDialog.MenuItem(R.string.open));
            } else if (!isArchived) {
                menuItems.add(new ContextualMenuDialog.MenuItem(R.string.install));
            }
        }

        // each item gets a details option

        menuItems.add(new ContextualMenuDialog.MenuItem(R.string.view_details));

        // but the other options just get setup based on the current state

        if (!showingUpdates) {
            // show the purchase option

            if (isSample) {
                menuItems.add(new ContextualMenuDialog.MenuItem(R.string.full_version_available));
            }

            // recommend

            if (!isBundled) { // bundled items can not be recommended
                menuItems.add(new ContextualMenuDialog.MenuItem(R.string.recommend_me));
            }

            // add to home

            if (!isArchived) {
                menuItems.add(new ContextualMenuDialog.MenuItem(R.string.add_to_home));
            }

            // archive

            if (!isBundled) { // bundled items can not be archived
                menuItems.add(new ContextualMenuDialog.MenuItem((isArchived)
                ? R.string.unarchive
                : R.string.archive));
            }
        }

        // show metadata option

        if (volumeKeyPressed) {
            // The flag is cleared after one use, so each long press while volume up is held adds
            // the metadata option only once.
            menuItems.add(new ContextualMenuDialog.MenuItem(R.string.show_metadata));
            volumeKeyPressed = false;
        }

        return menuItems;
    }

    private void onShowContextMenu(List<ContextualMenuDialog.MenuItem> menuItems, final int position) {
        // Records the product id at menu creation, so the click handler can check that the row at
        // position still holds the same product.
        final String menuProductId = Products.newLockerProductFromCursor(
                (LibraryItemCursor) appsView.getItemAtPosition(position)).getId();
        ContextualMenuDialog menu = new ContextualMenuDialog(this, menuItems,
                new ContextualMenuDialog.OnContextualMenuItemClick() {
                    /** {@inheritDoc} */
                    public void onItemClick(View view, int id) {

                        // The row is fetched again when the menu item is clicked, not when the
                        // menu was built. If the list was refreshed meanwhile and the position
                        // no longer holds the same item, the action is dropped.
                        if (position >= appsView.getCount()) {
                            return;
                        }
                        LibraryItemCursor cursor = (LibraryItemCursor) appsView.getItemAtPosition(position);
                        Product product = Products.newLockerProductFromCursor(cursor);
                        if (!TextUtils.equals(menuProductId, product.getId())) {
                            return;
                        }

                        // Ids match the string resources used when the menu was built in
                        // getContextMenuItems.
                        switch (id) {
                            case R.string.recommend_me:
                                onRecommend(product);
                                break;
                            case R.string.add_to_home:
                                onAddToHome(product);
                                break;
                            case R.string.view_details:
                                onViewDetails(product, false);
                                break;
                            case R.string.open:
                                onLaunchApp(product);
                                break;
                            case R.string.install:
                            case R.string.update:
                                onInstall(product);
                                break;
                            case R.string.archive:
                                // Passes the freshly read cursor row; onToggleArchived copies the
                                // values it needs before the list can change.
                                onToggleArchived(cursor, true);
                                break;
                            case R.string.unarchive:
                                onToggleArchived(cursor, false);
                                break;
                            case R.string.full_version_available:
                                onViewDetails(product, true);
                                break;
                            case R.string.show_metadata:
                                onShowMetadata(cursor, position);
                                break;
                            default:
                                // Only reached if the menu contains an id that this switch does
                                // not handle.
                                throw new RuntimeException("Unexpected context menu item");
                        }
                    }
                });

        // set the menu color type

        menu.setColorType(ColorType.RED);

        // display the menu

        menu.show();
    }

    private void showToast(int resId) {
        Toast.makeText(this, resId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Routes list taps and long presses to actions, depending on the mode and on the tapped
     * product.
     */
    private class LibraryAppsItemListener implements AdapterView.OnItemClickListener,
    AdapterView.OnItemLongClickListener {
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            Cursor itemAtPosition = (Cursor) parent.getItemAtPosition(position);

            // The menu is shown only when at least one option was built.
            List<ContextualMenuDialog.MenuItem> menuItems = getContextMenuItems(position);
            if (menuItems.size() > 0) {
                // show the contextual menu
                onShowContextMenu(menuItems, position);
            }

            // Returning true consumes the long press, so a normal click does not also fire.
            return true;
        }

        /**
         * A tap installs in updates mode, opens details in archived mode, and otherwise launches
         * the app if it is installed or starts its install if not.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            LibraryItemCursor cursor = (LibraryItemCursor) parent.getItemAtPosition(position);
            Product product = Products.newLockerProductFromCursor(cursor);

            // if showing updates, clicking an item kicks off a download

            if (showingUpdates) {
                onInstall(product);
            } else {
                // if archived, the default action is view details
                // if not archived, the default action is to launch

                if (showingArchived) {
                    onViewDetails(product, false);
                } else {
                    if (isAppInstalled(product)) {
                        onLaunchApp(product);
                    } else {
                        onInstall(product);
                    }
                }
            }
        }

        /**
         * Copies every column of the row into ContentValues and writes them to the debug log.
         */
        private void logItem(Cursor cursor, int position) {
            ContentValues values = new ContentValues();
            DatabaseUtils.cursorRowToContentValues(cursor, values);
            Log.d(TAG, "Item " + position + " Metadata: [" + values.toString() + "]");
        }
    }
}
