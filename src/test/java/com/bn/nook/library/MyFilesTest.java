/*
 * Drives the Docs tab of LibraryMainActivity through the shared helpers of MainScreenActionsTest.
 * Each test creates files, starts the activity on a tab, acts by touches, popup clicks or
 * broadcasts, and then reads back grid names, the header title, tree paths, a dialog or a started
 * intent. Before every test the device.internal.storage property points at a temporary directory,
 * and after every test it is cleared. The local helpers read the grid and header, touch tree rows
 * by pixel position, and send media broadcasts followed by settle(), so receivers and reloads
 * finish before the next assertion.
 */
package com.bn.nook.library;

import static com.bn.nook.library.MainScreenActionsTest.app;
import static com.bn.nook.library.MainScreenActionsTest.book;
import static com.bn.nook.library.MainScreenActionsTest.choose;
import static com.bn.nook.library.MainScreenActionsTest.confirm;
import static com.bn.nook.library.MainScreenActionsTest.dialog;
import static com.bn.nook.library.MainScreenActionsTest.file;
import static com.bn.nook.library.MainScreenActionsTest.settle;
import static com.bn.nook.library.MainScreenActionsTest.start;
import static com.bn.nook.library.MainScreenActionsTest.text;
import static com.bn.nook.library.MainScreenActionsTest.touch;
import static com.bn.nook.library.MainScreenActionsTest.touchItem;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.widget.AbsListView;
import android.widget.TextView;

import com.bn.nook.library.widget.FileStructureView;
import com.bn.os.Environment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** My Files (the Docs tab): the storage roots, the file grid and tree, and the broadcasts that refresh them. */
@RunWith(RobolectricTestRunner.class)
public class MyFilesTest {
    @Before
    public void ownStorage() throws Exception {
        // Runs before every test, so each one starts with the property set; createIfNotExists
        // makes the directory on first use.
        System.setProperty("device.internal.storage",
                RuntimeEnvironment.getTempDirectory().createIfNotExists("internal-storage").toString());
    }

    @After
    public void dropStorage() {
        // Cleared after each test so the property does not carry over into other test classes run
        // in the same JVM.
        System.clearProperty("device.internal.storage");
    }

    private static List<String> names(LibraryMainActivity library) {
        // Only the children the grid has laid out are read, in grid order, so inside a folder the
        // list starts with Back.
        AbsListView grid = (AbsListView) library.findViewById(R.id.file_grid);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(text(grid.getChildAt(i), R.id.file_name));
        }
        return names;
    }

    private static String header(LibraryMainActivity library) {
        // The title carries the item count in parentheses, e.g. "Internal Storage (2)" at a root
        // holding one folder and one file.
        return ((TextView) library.findViewById(R.id.media_group_title)).getText().toString();
    }

    /** Touches a row of the file tree (its rows are 38 pixels under an 18 pixel margin). */
    private static void touchRow(LibraryMainActivity library, int row, boolean hold) throws Exception {
        // Worked: row 1 is touched at y = 18 + 1*38 + 19 = 75, the vertical middle of that row, at
        // a fixed x of 100; hold is passed on to touch for a long press.
        touch(library.findViewById(R.id.file_structure), 100, 18 + row * 38 + 19, hold);
    }

    private static void media(String action, File path) throws Exception {
        // The URI comes from the path given, such as the memory card root or internal storage;
        // settle() lets the receivers and any reload finish before the caller asserts.
        app().sendBroadcast(new Intent(action, Uri.fromFile(path)));
        settle();
    }

    @Test
    public void theGridEntersAFolderOpensAFileAndGoesBack() throws Exception {
        // The root lists the folder Papers, then zeta.xyz, and the header counts both.
        File pdf = file("Papers/report.pdf");
        file("zeta.xyz");
        LibraryMainActivity library = start("docs");
        assertEquals(Arrays.asList("Papers", "zeta.xyz"), names(library));
        assertEquals("Internal Storage (2)", header(library));

        // Position 0 is Papers; entering it puts Back at position 0, and the header count of 1
        // shows that Back is not counted.
        touchItem(library, R.id.file_grid, 0, false);
        assertEquals(Arrays.asList("Back", "report.pdf"), names(library));
        assertEquals("Papers (1)", header(library));

        // Position 1 is report.pdf; touching it starts an ACTION_VIEW intent carrying the file's
        // path and the application/pdf type, rather than changing the listing.
        touchItem(library, R.id.file_grid, 1, false);
        Intent reader = shadowOf(library).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, reader.getAction());
        assertEquals(pdf.getPath(), reader.getData().getPath());
        assertEquals("application/pdf", reader.getType());

        // Back at position 0 returns to the root listing.
        touchItem(library, R.id.file_grid, 0, false);
        assertEquals(Arrays.asList("Papers", "zeta.xyz"), names(library));
    }

    @Test
    public void theTreeExpandsAFolderAndAFileIsDeletedOrRefused() throws Exception {
        file("Papers/report.pdf");
        File odd = file("zeta.xyz");
        LibraryMainActivity library = start("docs");
        // The tree view is chosen through the views dropdown popup, and settle() lets it fill.
        library.findViewById(R.id.views_dropdown).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.view_type_file_structure).performClick();
        settle();
        FileStructureView tree = (FileStructureView) library.findViewById(R.id.file_structure);
        // Before any expansion, index 2 of the tree is zeta.xyz.
        assertTrue(tree.indexToFilePath(2).endsWith("/zeta.xyz"));

        // Touching row 1 (Papers) expands it, so report.pdf takes index 2 and zeta.xyz moves down
        // to row 3.
        touchRow(library, 1, false);
        assertTrue(tree.indexToFilePath(2).endsWith("/Papers/report.pdf"));

        // A short touch on zeta.xyz is refused with a dialog titled with the file name and showing
        // the unsupported-or-corrupt message.
        touchRow(library, 3, false);
        AlertDialog refused = (AlertDialog) dialog();
        assertEquals("zeta.xyz", shadowOf(refused).getTitle().toString());
        assertEquals(app().getString(R.string.error_format_unsupported_or_corrupt_message),
                shadowOf(refused).getMessage().toString());

        // A long press on the same row offers only Delete; choosing it and confirming removes the
        // file from disk.
        touchRow(library, 3, true);
        assertEquals(Arrays.asList(app().getString(R.string.delete)), MainScreenActionsTest.menu());
        choose(R.string.delete);
        confirm();
        assertFalse(odd.exists());
    }

    @Test
    public void theMemoryCardShowsOnlyWhileMounted() throws Exception {
        // inside.pdf is made through file(...) and outside.pdf in the external storage directory,
        // so each listing shows which root is selected.
        file("inside.pdf");
        File card = android.os.Environment.getExternalStorageDirectory();
        new File(card, "outside.pdf").createNewFile();
        LibraryMainActivity library = start("docs");
        View storageBar = library.findViewById(R.id.storage_bar);
        // Before any mount broadcast the storage bar is hidden.
        assertFalse(storageBar.isShown());

        // The state is set before the broadcast, so the environment already reports it when the
        // broadcast is handled.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        media(Intent.ACTION_MEDIA_MOUNTED, card);
        assertTrue(storageBar.isShown());
        // Choosing the card lists only outside.pdf, under the header "Memory Card (1)".
        library.findViewById(R.id.storage_external).performClick();
        settle();
        assertEquals(Arrays.asList("outside.pdf"), names(library));
        assertEquals("Memory Card (1)", header(library));

        // Removal hides the bar and the grid falls back to the internal listing.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_REMOVED);
        media(Intent.ACTION_MEDIA_REMOVED, card);
        assertFalse(storageBar.isShown());
        assertEquals(Arrays.asList("inside.pdf"), names(library));

        // After remounting, the card is selected again and the tree view chosen, so row 0 is
        // long-pressed with the card as the root, and its menu includes Delete.
        ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        media(Intent.ACTION_MEDIA_MOUNTED, card);
        library.findViewById(R.id.storage_external).performClick();
        library.findViewById(R.id.views_dropdown).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.view_type_file_structure).performClick();
        settle();
        touchRow(library, 0, true);
        assertTrue(MainScreenActionsTest.menu().contains(app().getString(R.string.delete)));
    }

    @Test
    public void updatesWaitForTheMediaScannerAndMountsRefresh() throws Exception {
        LibraryMainActivity library = start("books");
        // While scanning is under way, a newly inserted book stays out of the grid even after the
        // Books tab is clicked and the screen settles; the scanner-finished broadcast then brings
        // the count to 1.
        media(Intent.ACTION_MEDIA_SCANNER_STARTED, Environment.getInternalStorageDirectory());
        book("Alpha", "9780000000001");
        library.findViewById(R.id.media_type_books).performClick();
        settle();
        AbsListView grid = (AbsListView) library.findViewById(R.id.grid_view);
        assertEquals(0, grid.getCount());
        media(Intent.ACTION_MEDIA_SCANNER_FINISHED, Environment.getInternalStorageDirectory());
        assertEquals(1, grid.getCount());

        // Docs is reached through the my_stuff popup; new.pdf is created after that listing has
        // loaded, so only the mount broadcast on internal storage can bring it into the grid.
        library.findViewById(R.id.media_type_my_stuff).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.media_type_docs).performClick();
        settle();
        file("new.pdf");
        media(Intent.ACTION_MEDIA_MOUNTED, Environment.getInternalStorageDirectory());
        assertEquals(Arrays.asList("new.pdf"), names(library));
    }

    @Test
    public void clearDefaultsForgetsTheViewerChosenForAFile() throws Exception {
        File pdf = file("report.pdf");
        PackageManager pm = app().getPackageManager();
        IntentFilter viewPdf = new IntentFilter(Intent.ACTION_VIEW);
        viewPdf.addDataType("application/pdf");
        // Two viewer activities each register an ACTION_VIEW filter for application/pdf, so the
        // view intent resolves to more than one activity.
        for (String viewer : new String[] {"org.example.viewer", "org.example.other"}) {
            ComponentName activity = new ComponentName(viewer, viewer + ".View");
            shadowOf(pm).addActivityIfNotPresent(activity);
            shadowOf(pm).addIntentFilterForActivity(activity, viewPdf);
        }
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf");
        // The package of the second resolved option (get(1)) becomes the preferred activity for
        // the pdf filter.
        String first = pm.queryIntentActivityOptions(null, new Intent[] {view}, view, 0).get(1).activityInfo.packageName;
        pm.addPreferredActivity(viewPdf, IntentFilter.MATCH_CATEGORY_TYPE, null, new ComponentName(first, first + ".View"));
        LibraryMainActivity library = start("docs");

        // A long press on the file at position 0 offers Read, Clear Defaults and Delete in that
        // order; after Clear Defaults, getPreferredActivities, which returns the number of
        // matches, reports none.
        touchItem(library, R.id.file_grid, 0, true);
        assertEquals(Arrays.asList("Read", "Clear Defaults", "Delete"), MainScreenActionsTest.menu());
        choose(R.string.clear_defaults);
        assertEquals(0, pm.getPreferredActivities(new ArrayList<IntentFilter>(), new ArrayList<ComponentName>(), null));
    }
}
