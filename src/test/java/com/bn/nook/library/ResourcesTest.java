package com.bn.nook.library;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.library.widget.FileListAdapter;
import com.bn.nook.views.TipBubble;
import com.bn.nook.widget.ContextualMenuDialog;
import com.bn.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.Arrays;

/** The compiled resources answer the ids of R.java: layouts, strings, dimensions, drawables and animations. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    @Test
    public void contextualMenuRowsShowTheirStrings() {
        ContextualMenuDialog dialog = new ContextualMenuDialog(activity,
                Arrays.asList(new ContextualMenuDialog.MenuItem(R.string.open),
                        new ContextualMenuDialog.MenuItem(R.string.delete)), null);
        dialog.show();
        ListView list = (ListView) dialog.findViewById(R.id.list);
        assertEquals("Open", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        assertEquals("Delete", ((TextView) list.getAdapter().getView(1, null, list)).getText().toString());
    }

    @Test
    public void tipBubbleShowsItsText() {
        TipBubble bubble = new TipBubble(activity);
        bubble.showTipBubbleWithText(R.string.first_time_user_msg, 200, 300, 300, 0, 2, null, true);
        TextView text = (TextView) bubble.findViewById(R.id.tip_bubble);
        assertEquals(activity.getString(R.string.first_time_user_msg), text.getText().toString());
    }

    @Test
    public void fileGridRowsShowNameAndIcon() throws Exception {
        File folder = new File(Environment.getInternalStorageDirectory(), "docs-" + System.nanoTime());
        folder.mkdirs();
        new File(folder, "notes.pdf").createNewFile();
        FileListAdapter adapter = new FileListAdapter(activity);
        adapter.changeData(LibraryConstants.StorageType.INTERNAL, folder,
                LibraryConstants.ViewType.FILE_GRID, LibraryConstants.UpdateType.MEDIA);
        adapter.applyChangedData();
        View row = adapter.getView(1, null, new ListView(activity));
        assertEquals("notes.pdf", ((TextView) row.findViewById(R.id.file_name)).getText().toString());
        ImageView icon = (ImageView) row.findViewById(R.id.file_icon);
        assertEquals(R.drawable.l_doc_pdf, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
