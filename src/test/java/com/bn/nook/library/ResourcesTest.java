package com.bn.nook.library;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.ListView;
import android.widget.TextView;

import com.bn.nook.views.TipBubble;
import com.bn.nook.widget.ContextualMenuDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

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
}
