/*
 * Checks EndlessAdapter's extra pending row against a ListView laid out at 480×800. PagingAdapter
 * answers the adapter's questions from plain fields: `more` says whether more data exists, and
 * `fetches` counts each fetch request. The test adds rows to the wrapped ArrayAdapter directly and
 * checks that the list sees them through the wrapper.
 */
package com.bn.nook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class EndlessAdapterTest {

    /** Counts the fetches its pending row asks for; the test adds rows to the wrapped ArrayAdapter itself. */
    static class PagingAdapter extends EndlessAdapter {
        final ArrayAdapter<String> rows;
        boolean more = true;
        int fetches;

        PagingAdapter(Context context, ArrayAdapter<String> rows) {
            // The two layout resources are the list item layouts that EndlessAdapter takes; the
            // wrapped adapter draws its own rows with simple_list_item_1.
            super(context, rows, android.R.layout.simple_list_item_1, android.R.layout.simple_list_item_2);
            this.rows = rows;
        }

        /**
         * While this is true the adapter adds a pending row after the wrapped rows; setting it
         * false removes that row.
         */
        @Override protected boolean hasMoreData() { return more; }
        @Override protected boolean hasError() { return false; }
        @Override protected void onFetchMoreData() { fetches++; }
    }

    private static void layout(ListView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
    }

    @Test
    public void pendingRowFollowsTheWrappedRowsUntilNoMoreData() {
        Context context = RuntimeEnvironment.getApplication();
        ArrayAdapter<String> rows = new ArrayAdapter<String>(context, android.R.layout.simple_list_item_1,
                new ArrayList<String>(Arrays.asList("a", "b")));
        PagingAdapter adapter = new PagingAdapter(context, rows);
        ListView list = new ListView(context);
        list.setAdapter(adapter);
        layout(list);

        assertSame(rows, adapter.getWrappedAdapter());
        // Two wrapped rows plus the pending row give 3 children.
        assertEquals(3, list.getChildCount());
        assertEquals("b", ((TextView) list.getChildAt(1)).getText().toString());
        assertSame(adapter.getPendingView(list), list.getChildAt(2));
        // -1 is AdapterView's ignore type, so the list does not recycle the pending row as an
        // ordinary one.
        assertEquals(-1, adapter.getItemViewType(2));
        // Showing the pending row asked for exactly one fetch.
        assertEquals(1, adapter.fetches);

        // the wrapped adapter's change reaches the list through the wrapper
        adapter.more = false;
        rows.add("c");
        layout(list);
        // The count is still 3: "c" takes the place of the pending row, which is gone because more
        // is false.
        assertEquals(3, list.getChildCount());
        assertEquals("c", ((TextView) list.getChildAt(2)).getText().toString());
    }
}
