package com.bn.nook.app;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;

/**
 * An activity class that displays as a
 * "popup" based on whatever is set as its content view.  Touching
 * anywhere outside the content will cause the activity to complete.
 *
 * Example:
 * <pre>
 * public class MyPopupActivity extends PopupActivity {
 *
 *      {@literal @}Override
 *      public void onCreate(Bundle savedInstanceState) {
 *              super.onCreate(savedInstanceState, R.layout.my_layout_resource);
 *      {@literal }}
 * }
 * </pre>

 *
 */
public abstract class PopupActivity extends Activity {
    /**
     * A key for including the content view's resource id in the
     * {@link android.app.Activity} intent's extras.
     */
    public static final String CONTENT_VIEW_RESOURCE_ID = "content_view_resource_id";

    protected View mContentView;

    /**
     * Subclasses call this overload from their own onCreate with the layout to show. The content
     * view it inflates is what isOutOfBounds tests against.
     */
    public void onCreate(Bundle savedInstanceState, int layoutResId) {
        super.onCreate(savedInstanceState);

        mContentView = getLayoutInflater().inflate(layoutResId, null, true);

        setContentView(mContentView);
    }

    /**
     * An algorithm for hit detection within this activity's content
     * bounds.  Anything touched outside the bounds is considered "out of
     * bounds."
     *
     * @param event A {@link MotionEvent} whose x/y location will be used in the out
     * bounds detection.
     *
     * @return {@code true} if the event x/y coordinates are
     * outside of whatever this activity deems to be its content's
     * boundarys.  {@code false} otherwise.
     */
    private boolean isOutOfBounds(MotionEvent event) {
        // Coordinates are truncated to int before they are compared with the hit rect.
        int x = (int)event.getX();
        int y = (int)event.getY();

        Rect boundsRect = new Rect();

        // getHitRect gives the view's bounds in its parent's coordinates. The test is only right
        // while the event and the view share that coordinate space.
        mContentView.getHitRect(boundsRect);

        // The comparisons are strict, so a touch exactly on an edge, for example x == right,
        // counts as inside.
        return (x < boundsRect.left || x > boundsRect.right ||
                y < boundsRect.top || y > boundsRect.bottom);
    }

    /** 
     * Touching anywhere outside of the content view's bounds will cause
     * this activity to finish.
     *
     * @param event A {@link MotionEvent} whose x/y location will be used in the out
     * bounds detection.
     *
     * @return {@code true} if the touch event x/y was out of bounds of
     * this activity's content and will cause the activity to finish.
     * {@code false} otherwise.
     *
     * @see #isOutOfBounds(MotionEvent)
     */
    public boolean onTouchEvent(MotionEvent event) {
        boolean eventConsumed = false;

        // Only ACTION_DOWN can finish the activity. Move and up events are never consumed here,
        // and the switch has no other cases.
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // get bounds and see if we're in them or not
            if (isOutOfBounds(event)) {
                finish();
                eventConsumed = true;
            }
        }

        // Returns false for touches inside the content, so they are left for normal handling.
        return eventConsumed;
    }
}
