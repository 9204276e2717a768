/*
 * Robolectric tests that create LibrarySearchActivity with different intents and check what it
 * starts, what toast it shows and whether it finishes. getNextStartedActivity removes the intent
 * it returns, so each check sees only the start caused by the activity just created.
 */
package com.bn.nook.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.SearchManager;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The search screen on the intents its manifest entry lets in (the file view is in ReaderUtilsTest). */
@RunWith(RobolectricTestRunner.class)
public class LibrarySearchActivityTest {
    /**
     * The application context, used to build the intents and to read the activities they start.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void viewWithOnlyAnEanOpensItsDetailsAndWithNothingShowsItsToast() {
        // A VIEW intent whose only content is the EAN in EXTRA_DATA_KEY.
        Intent view = new Intent(Intent.ACTION_VIEW).setClass(app, LibrarySearchActivity.class)
                .putExtra(SearchManager.EXTRA_DATA_KEY, "9780000000001");
        LibrarySearchActivity search = Robolectric.buildActivity(LibrarySearchActivity.class, view).create().get();
        Intent details = shadowOf(app).getNextStartedActivity();
        // The EAN goes to the shop's details action, and the screen closes.
        assertEquals("com.bn.nook.shop.action.show.details", details.getAction());
        assertEquals("9780000000001", details.getStringExtra("product_details_ean"));
        assertTrue(search.isFinishing());

        // Without the EAN the screen shows the not-downloaded toast and still closes.
        Intent nothing = new Intent(Intent.ACTION_VIEW).setClass(app, LibrarySearchActivity.class);
        search = Robolectric.buildActivity(LibrarySearchActivity.class, nothing).create().get();
        assertEquals("File not downloaded", ShadowToast.getTextOfLatestToast());
        assertTrue(search.isFinishing());
    }

    @Test
    public void libraryActionGoesOnToTheMainScreen() {
        // sent as the device's home sends it, in a new task: the screen hands it on through the application
        Intent library = new Intent("com.encore.intent.action.library").setClass(app, LibrarySearchActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        LibrarySearchActivity search = Robolectric.buildActivity(LibrarySearchActivity.class, library).create().get();
        // Forwarded with the same action to the main screen.
        Intent forwarded = shadowOf(app).getNextStartedActivity();
        assertEquals("com.encore.intent.action.library", forwarded.getAction());
        assertEquals(LibraryMainActivity.class.getName(), forwarded.getComponent().getClassName());
        assertTrue(search.isFinishing());
    }

    @Test
    public void searchOrNoActionOnlyLogsAndStaysOpen() {
        // A SEARCH query starts nothing and leaves the screen open.
        Intent query = new Intent(Intent.ACTION_SEARCH).setClass(app, LibrarySearchActivity.class)
                .putExtra(SearchManager.QUERY, "hobbit");
        LibrarySearchActivity search = Robolectric.buildActivity(LibrarySearchActivity.class, query).create().get();
        assertFalse(search.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());

        // An intent with no action behaves the same way.
        search = Robolectric.buildActivity(LibrarySearchActivity.class, new Intent(app, LibrarySearchActivity.class)).create().get();
        assertFalse(search.isFinishing());
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }
}
