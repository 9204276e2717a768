/*
 * Puts each small widget in a fresh activity whose content view is an empty LinearLayout, drives
 * it with clicks, measures and touches, and reads back texts, visibility, sizes and callbacks.
 * Dialog menus are shown and their list rows clicked, collecting each callback in a list that the
 * test then compares in order. Popups are reached through their content view or Robolectric's
 * latest popup window. The main looper is idled wherever the widget's work or a delayed hide must
 * run before the checks. LearnMoreScreen is a PopupActivity with a layout, used to check that a
 * touch outside the content finishes the screen.
 */
package com.bn.nook.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ShapeDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.StateSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.bn.nook.app.PopupActivity;
import com.bn.nook.views.TipBubble;
import com.lorvoro.commonui.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The small widgets another app puts on its screens, each inside an activity. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {
    private Activity activity;
    private LinearLayout screen;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A plain LinearLayout as the activity's content, to which tests add the widget they need
        // attached to a window.
        screen = new LinearLayout(activity);
        activity.setContentView(screen);
    }

    private static String text(View view) {
        // Every view passed here must be a TextView, or the cast throws.
        return ((TextView) view).getText().toString();
    }

    @Test
    public void contextualMenuReportsEnabledItemsAndCloses() {
        final List<Integer> clicked = new ArrayList<Integer>();
        ContextualMenuDialog menu = new ContextualMenuDialog(activity, Arrays.asList(
                new ContextualMenuDialog.MenuItem(R.string.btn_open),
                new ContextualMenuDialog.MenuItem(R.string.btn_read, ContextualMenuDialog.STATUS_DISABLED)),
                new ContextualMenuDialog.OnContextualMenuItemClick() {
                    @Override public void onItemClick(View view, int id) { clicked.add(id); }
                });
        menu.show();
        ListView list = (ListView) menu.findViewById(R.id.list);
        // Clicking the disabled item still closes the menu but reports nothing.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        assertFalse(menu.isShowing());
        assertTrue(clicked.isEmpty());

        menu.show();
        // Shown again, the enabled item reports its string id and closes the menu.
        list.performItemClick(null, 0, list.getItemIdAtPosition(0));
        assertFalse(menu.isShowing());
        assertEquals(Arrays.asList(R.string.btn_open), clicked);
    }

    @Test
    public void checkBoxMenuReportsTheCheckedItemsOnDone() {
        final List<Object> events = new ArrayList<Object>();
        ContextualCheckBoxMenuDialog menu = new ContextualCheckBoxMenuDialog(activity,
                Arrays.asList(R.string.btn_open, R.string.btn_read, R.string.btn_buy),
                new ContextualCheckBoxMenuDialog.OnContextualCheckBoxMenuItemClick() {
                    @Override public void onItemClick(View view, int id) { events.add(id); }
                    @Override public void onCancel() { events.add("cancel"); }
                    @Override public void onDone(List<Integer> checkedIds) { events.add(new ArrayList<Integer>(checkedIds)); }
                });
        menu.setCustomTitle("Show");
        menu.setStubLayout(R.layout.simple_dropdowntextview_list_item);
        menu.show();
        // Idling the main looper lets the shown dialog finish its layout, so its title and list
        // rows exist below.
        ShadowLooper.idleMainLooper();
        assertEquals("Show", text(menu.findViewById(R.id.title)));
        // Set once the stub layout given above has been inflated.
        assertNotNull(menu.mInflatedView);

        ListView list = (ListView) menu.findViewById(R.id.list);
        // Rows 0, 2, 0, 1 each report their id on click; open is checked then unchecked, so done
        // reports read and buy in list order.
        for (int position : new int[] {0, 2, 0, 1}) {
            list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        }
        menu.findViewById(R.id.done).performClick();
        // Cancel reports onCancel but leaves the menu open; only pd_close closes it.
        menu.findViewById(R.id.cancel).performClick();
        assertEquals(Arrays.<Object>asList(R.string.btn_open, R.string.btn_buy, R.string.btn_open, R.string.btn_read,
                Arrays.asList(R.string.btn_read, R.string.btn_buy), "cancel"), events);
        assertTrue(menu.isShowing());
        menu.findViewById(R.id.pd_close).performClick();
        assertFalse(menu.isShowing());
    }

    @Test
    public void checkBoxMenuWithAChoiceModeReportsTheRowsTapped() {
        final List<Integer> done = new ArrayList<Integer>();
        ContextualCheckBoxMenuDialog menu = new ContextualCheckBoxMenuDialog(activity,
                Arrays.asList(R.string.btn_open, R.string.btn_read, R.string.btn_buy),
                new ContextualCheckBoxMenuDialog.OnContextualCheckBoxMenuItemClick() {
                    @Override public void onItemClick(View view, int id) { }
                    @Override public void onCancel() { }
                    @Override public void onDone(List<Integer> checkedIds) { done.addAll(checkedIds); }
                });
        // With multiple choice, the list tracks the taps: rows 2 then 0 come back in list order,
        // open then buy.
        menu.setChoiceType(ListView.CHOICE_MODE_MULTIPLE);
        menu.show();
        ShadowLooper.idleMainLooper();
        ListView list = (ListView) menu.findViewById(R.id.list);
        for (int position : new int[] {2, 0}) {
            list.performItemClick(list.getChildAt(position), position, list.getItemIdAtPosition(position));
        }
        menu.findViewById(R.id.done).performClick();
        assertEquals(Arrays.asList(R.string.btn_open, R.string.btn_buy), done);
    }

    @Test
    public void dropDownOfStringResourcesKeepsItsChoiceAcrossAdapters() {
        DropDownTextView dropDown = new DropDownTextView(activity, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.dropDownDescription, "Sort by").build());
        screen.addView(dropDown);
        final List<Long> chosen = new ArrayList<Long>();
        dropDown.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                chosen.add(id);
            }
        });
        int[][] rows = {{R.string.btn_open, 10}, {R.string.btn_read, 20}, {R.string.btn_buy, 30}};
        // Rows are resource id and row id pairs; the row whose id is 20 is left out, so read is
        // dropped and two rows remain, open and buy.
        StringResourceArrayAdapter adapter = new StringResourceArrayAdapter(activity, rows, 20);
        assertEquals(2, adapter.getCount());
        dropDown.setAdapter(adapter);
        assertEquals("Sort by", text(dropDown.getChildAt(0)));
        // With no choice yet, the button shows the first row.
        assertEquals(activity.getString(R.string.btn_open), dropDown.getButtonText().toString());

        Button button = (Button) dropDown.getChildAt(1);
        button.performClick();
        // Clicking the button opens the list in a popup, found as the app's latest popup window.
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        ListView list = (ListView) popup.getContentView();
        assertEquals(activity.getString(R.string.btn_buy), text(list.getAdapter().getView(1, null, list)));
        // Position 1 is buy, so its row id 30 reaches the listener and the popup closes.
        list.performItemClick(null, 1, list.getItemIdAtPosition(1));
        assertFalse(popup.isShowing());
        assertEquals(Arrays.asList(30L), chosen);
        assertEquals(activity.getString(R.string.btn_buy), dropDown.getButtonText().toString());

        // a new adapter keeps the chosen row by its id, wherever it now stands
        dropDown.setAdapter(new StringResourceArrayAdapter(activity, rows, 10));
        assertEquals(activity.getString(R.string.btn_buy), dropDown.getButtonText().toString());
    }

    @Test
    public void dropDownPopupTakesTheSizeOfItsContent() {
        TextView content = new TextView(activity);
        content.setText("Newest first");
        // The popup takes the content's measured size, so a non-empty text gives a width above
        // zero.
        DropDownPopup popup = new DropDownPopup(activity, content);
        assertTrue(popup.getWidth() > 0);
        assertEquals(content.getMeasuredWidth(), popup.getWidth());
        assertEquals(content.getMeasuredHeight(), popup.getHeight());
        // The popup is focusable, checked here beside its size.
        assertTrue(popup.isFocusable());
    }

    @Test
    public void learnMorePopupShowsItsTextsAndCloses() {
        // With these arguments the background is the outer-left drawable, as the assert below
        // checks.
        LearnMorePopup popup = new LearnMorePopup(activity, 300, true);
        popup.setTitleText(R.string.btn_buy);
        popup.setDescriptionText("About buying");
        popup.showAtLocation(screen, 0, 10, 10);
        View content = popup.getContentView();
        assertEquals(activity.getString(R.string.btn_buy), text(content.findViewById(R.id.learn_more_title)));
        assertEquals("About buying", text(content.findViewById(R.id.learn_more_desc)));
        assertEquals(R.drawable.learn_more_outer_left,
                shadowOf(content.findViewById(R.id.learn_more_background).getBackground()).getCreatedFromResId());
        // The close button dismisses the popup.
        content.findViewById(R.id.close_learnmore).performClick();
        assertFalse(popup.isShowing());
    }

    @Test
    public void proportionalImageKeepsItsDrawablesAspectAndScales() {
        ShapeDrawable picture = new ShapeDrawable();
        picture.setIntrinsicWidth(200);
        picture.setIntrinsicHeight(300);
        ProportionalScalingImageView image = new ProportionalScalingImageView(activity);
        // A 200 by 300 drawable, so the height limits the fit.
        image.setImageDrawable(picture);
        int exactly400 = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        // In a 400 by 400 exact box the height fills 400 and the width follows the 2:3 aspect, 400
        // * 200 / 300 = 266.67, kept as 266.
        image.measure(exactly400, exactly400);
        assertEquals(266, image.getMeasuredWidth());
        assertEquals(400, image.getMeasuredHeight());

        // Half scale halves both sizes: 266 / 2 = 133 and 400 / 2 = 200.
        image.setScale(0.5f);
        image.measure(exactly400, exactly400);
        assertEquals(133, image.getMeasuredWidth());
        assertEquals(200, image.getMeasuredHeight());
    }

    @Test
    public void shelfGalleryFromXmlShowsItsItems() {
        // Built with an empty attribute set, as if inflated from XML with no attributes.
        ShelfGallery gallery = new ShelfGallery(activity, Robolectric.buildAttributeSet().build());
        gallery.setAdapter(new ArrayAdapter<String>(activity, R.layout.simple_dropdowntextview_list_item,
                new String[] {"Shelf A", "Shelf B"}));
        screen.addView(gallery, 600, 200);
        // After the layout pass the first adapter item is the selected view.
        ShadowLooper.idleMainLooper();
        assertEquals("Shelf A", text(gallery.getSelectedView()));
    }

    @Test
    public void touchableWrapperLendsItsStateToItsOneChild() {
        // The wrapper takes the touch itself: its child is left neither clickable nor focusable,
        // and the wrapper's pressed state shows in the child's drawable state.
        TouchableWrapper wrapper = new TouchableWrapper(activity);
        Button child = new Button(activity);
        wrapper.addView(child);
        screen.addView(wrapper);
        assertFalse(child.isClickable());
        assertFalse(child.isFocusable());
        wrapper.setPressed(true);
        assertTrue(StateSet.stateSetMatches(new int[] {android.R.attr.state_pressed}, child.getDrawableState()));

        TouchableWrapper empty = new TouchableWrapper(activity);
        try {
            // Attaching a wrapper with no child throws IllegalArgumentException.
            screen.addView(empty);
            throw new AssertionError("a wrapper without a child was shown");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void tipBubbleStandsAbovePointUnlessTooHighAndHidesOnClick() {
        TipBubble bubble = new TipBubble(activity);
        screen.addView(bubble);
        float font = activity.getResources().getDimension(R.dimen.tip_bubble_font_size);
        // The bubble's height: two lines of its font plus its top and bottom padding.
        int height = (int) (2 * font + activity.getResources().getDimension(R.dimen.tip_bubble_paddingTop)
                + activity.getResources().getDimension(R.dimen.tip_bubble_paddingBottom));
        TextView top = (TextView) bubble.findViewById(R.id.top_standoff);

        // For a point 600 down, the bubble stands above it: the top standoff takes 600 minus the
        // bubble height minus 20, and the bubble itself height + 20.
        bubble.showTipBubbleWithText(R.string.btn_buy, 200, 600, 300, 0, 2, null, true);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals(600 - height - 20, top.getMaxHeight());
        assertEquals(height + 20, ((TextView) bubble.findViewById(R.id.tip_bubble)).getMaxHeight());

        // too near the top: the bubble goes below the point
        bubble.showTipBubbleWithText(R.string.btn_buy, 200, 100, 300, 0, 2, null, true);
        // For a point 100 down there is no room above, so the top standoff is 100 + 5 and the
        // bubble sits below the point.
        assertEquals(100 + 5, top.getMaxHeight());

        // the default width, the arrow at the bottom right: the bubble ends just right of the point's arrow
        int width = activity.getResources().getDimensionPixelSize(R.dimen.tip_bubble_width);
        int arrowPadding = activity.getResources().getDimensionPixelSize(R.dimen.tip_bubble_arrow_padding);
        bubble.showTipBubbleWithText(R.string.btn_buy, 500, 600, 0, 0, 2, null, false);
        assertEquals(width - arrowPadding, bubble.findViewById(R.id.tip_bubble_bottom_arrow).getPaddingLeft());
        // The left standoff is 500 - width + arrowPadding - 20, so the bubble's right part lines
        // up with the point.
        assertEquals(500 - width + arrowPadding - 20, ((TextView) bubble.findViewById(R.id.left_standoff)).getMaxWidth());

        bubble.performClick();
        // The hide is not immediate; two seconds of main-looper time lets it finish before the
        // visibility is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(View.GONE, bubble.getVisibility());
    }

    /** An app's popup screen: its layout given to PopupActivity. */
    public static class LearnMoreScreen extends PopupActivity {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // The layout is passed to PopupActivity's own onCreate.
            super.onCreate(savedInstanceState, R.layout.learn_more_popup);
        }
    }

    private static MotionEvent down(float x, float y) {
        // A single ACTION_DOWN at (x, y) with no meta state, stamped now.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, x, y, 0);
    }

    @Test
    public void popupActivityShowsItsContentAndClosesOnATouchOutside() {
        LearnMoreScreen popup = Robolectric.buildActivity(LearnMoreScreen.class).setup().get();
        assertNotNull(popup.findViewById(R.id.learn_more_title));
        // The content's bottom edge; the two touches fall one pixel either side of it.
        int bottom = popup.findViewById(R.id.learn_more_background).getBottom();
        // A touch inside the content is not handled and leaves the screen open.
        assertFalse(popup.onTouchEvent(down(10, bottom - 1)));
        assertFalse(popup.isFinishing());
        // A touch below the content is handled and finishes the screen.
        assertTrue(popup.onTouchEvent(down(10, bottom + 1)));
        assertTrue(popup.isFinishing());
    }
}
