package com.bn.nook.library.widget;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bn.nook.library.LibraryApplication;
import com.bn.nook.library.LibraryConstants;
import com.bn.nook.library.LibraryViewHelper;
import com.bn.nook.library.R;
import com.bn.nook.library.model.LibraryDao;
import com.bn.nook.library.model.LibraryItemCursor;
import com.bn.nook.library.model.ShelfKey;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Adapter over a list of shelf names; schedules background querying and refreshing of that list.
 */
public class ShelfNamesAdapter extends BaseAdapter
{
    /**
     * Fetched once when the class loads and shared by every adapter instance.
     */
    private static final LibraryDao dao = LibraryApplication.getDao();

    ArrayList<ShelfKey> shelfKeys = new ArrayList<ShelfKey>();

    public ShelfNamesAdapter()
    {
        super();
    }

    /**
     * Schedules a background task to query for the set of shelf names for the given item.
     * doPostExecute is run on the UI thread when the refresh is complete.
     *
     * @param itemId the id of the item you want to query against
     * @param excludeShelvesWithItem if true, list only the shelves that do not contain the item
     * @param doPostExecute code to be executed after the shelf names have been requeried by background thread
     */
    public void refreshAndCallbackOnUiThread(final Activity context, final String itemId,
                                             final boolean excludeShelvesWithItem,
                                             final Runnable doPostExecute)
    {
        AsyncTask<Void, Void, Void> refreshTask = new AsyncTask<Void, Void, Void>()
        {
            // Filled on the background thread and copied into shelfKeys only in onPostExecute, so
            // the list the adapter serves is only changed on the UI thread.
            private final ArrayList<ShelfKey> results = new ArrayList<ShelfKey>();

            @Override
            protected Void doInBackground(Void... voids)
            {
                LibraryItemCursor shelvesWithItem = null;
                LibraryItemCursor allShelves = null;
                try
                {
                    shelvesWithItem = dao.queryShelfHeaders(context, LibraryConstants.SortType.SHELF_NAME, itemId);
                    if (excludeShelvesWithItem)
                    {
                        allShelves = dao.queryShelfHeaders(context, LibraryConstants.SortType.SHELF_NAME);
                        // Matched by id: both are sorted by name without case, which CursorJoiner does not follow
                        HashSet<String> withItem = new HashSet<String>();
                        // Ids of the shelves that hold the item. A shelf in allShelves is kept
                        // only if its id is not in this set.
                        while (shelvesWithItem.moveToNext()) {
                            withItem.add(dao.getShelfId(shelvesWithItem));
                        }
                        while (allShelves.moveToNext()) {
                            if (!withItem.contains(dao.getShelfId(allShelves))) {
                                results.add(new ShelfKey(context, dao.getShelfId(allShelves), dao.getShelfName(allShelves), dao.getShelfItemCount(allShelves)));
                            }
                        }
                    }
                    else
                    {
                        // moveToFirst is false on an empty cursor, so no shelves are added. The
                        // do-while reads the first row before advancing.
                        if (shelvesWithItem.moveToFirst())
                        {
                            do {
                                results.add(new ShelfKey(context, dao.getShelfId(shelvesWithItem), dao.getShelfName(shelvesWithItem), dao.getShelfItemCount(shelvesWithItem)));
                            } while (shelvesWithItem.moveToNext());
                        }
                    }
                } finally {
                    // Both cursors are closed even if a query or a read throws. allShelves stays
                    // null unless shelves are excluded.
                    if (shelvesWithItem != null) shelvesWithItem.close();
                    if (allShelves != null) allShelves.close();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void voyd)
            {
                // The list is replaced rather than merged, and it is updated before
                // notifyDataSetChanged and before doPostExecute runs. doPostExecute must not be
                // null.
                shelfKeys.clear();
                shelfKeys.addAll(results);
                notifyDataSetChanged();
                doPostExecute.run();
            }
        };
        refreshTask.execute();
    }

    /* BaseAdaptor code here */

    public int getCount()
    {
        return shelfKeys.size();
    }

    public Object getItem(int position)
    {
        return shelfKeys.get(position);
    }

    public long getItemId(int position)
    {
        // The id is only the position, so it does not stay with a shelf across refreshes.
        return position;
    }

    public View getView(int position, View view, ViewGroup viewGroup)
    {
        TextView shelfText;

        if (view != null)
        {
            // A recycled view is assumed to be the TextView inflated from shelf_name_select.
            shelfText = (TextView) view;
        }
        else
        {
            final Context context = viewGroup.getContext();
            shelfText = (TextView) View.inflate(context, R.layout.shelf_name_select, null);
        }

        // Alternate row background colors.
        shelfText.setText(getShelfName(position));
        shelfText.setBackgroundColor((position % 2 == 0) ? LibraryViewHelper.LIST_ITEM_BG_COLOR_DARK : LibraryViewHelper.LIST_ITEM_BG_COLOR_LIGHT);

        return shelfText;
    }

    public String getShelfId(int position)
    {
        ShelfKey shelfKey = shelfKeys.get(position);
        return shelfKey.getId();
    }

    public String getShelfName(int position)
    {
        ShelfKey shelfKey = shelfKeys.get(position);
        // For example, title "Fiction" with count 12 gives "Fiction (12)".
        return shelfKey.getTitle() + " (" + shelfKey.getCount() + ")";

    }

}
