/*
 * Checks that ShelfNamesAdapter lists shelves as "name (count)", split by whether they hold a
 * given item: apple is empty and Banana holds the book. The AsyncTask executor is replaced with
 * inline execution before any refresh. shelfNames then idles the main looper, so the UI-thread
 * callback has run before the adapter is read.
 */
package com.bn.nook.library.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.provider.MediaStore$Docs;

import com.bn.nook.library.LibraryApplication;
import com.bn.nook.library.model.LibraryDao;
import com.bn.nook.library.model.LibraryDaoTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ShelfNamesAdapterTest {
    @Test
    public void listsTheShelvesWithOrWithoutTheItemWhateverTheCaseOfTheirNames() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LibraryDao dao = LibraryApplication.getDao();
        String item = LibraryDaoTest.insert(activity, MediaStore$Docs.Products.INTERNAL_CONTENT_URI, "title", "Book");
        dao.insertShelf(activity, "apple");
        // The id returned by insertShelf feeds straight into insertShelfItem, so Banana is the
        // only shelf holding the book.
        dao.insertShelfItem(activity, dao.insertShelf(activity, "Banana"), item);
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);

        // withoutItem true lists only the shelves lacking the item, and false lists only those
        // holding it.
        assertEquals(Arrays.asList("apple (0)"), shelfNames(activity, item, true));
        assertEquals(Arrays.asList("Banana (1)"), shelfNames(activity, item, false));
    }

    private static List<String> shelfNames(Activity activity, String item, boolean withoutItem) {
        ShelfNamesAdapter adapter = new ShelfNamesAdapter();
        adapter.refreshAndCallbackOnUiThread(activity, item, withoutItem, () -> {});
        ShadowLooper.idleMainLooper();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.add(adapter.getShelfName(i));
        }
        return names;
    }
}
