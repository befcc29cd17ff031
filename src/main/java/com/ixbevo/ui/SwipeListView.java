/*
 * Detects horizontal swipes on list rows and toggles each row's right_delete view. ACTION_DOWN
 * remembers the touch point and the row under it. ACTION_UP measures the drag; for a swipe it
 * changes the view's visibility and turns the event into a cancel before ListView handles it.
 */
package com.ixbevo.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

import com.ixbevo.weatheron.R;

/**
 * A ListView whose rows keep their right_delete view hidden until the row is swiped left. A swipe
 * right hides it again. A swipe is not taken as a click on the row.
 */
public class SwipeListView extends ListView {

    private int touchSlop;
    private float downX;
    private float downY;
    private View downRow;

    public SwipeListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The platform's minimum drag distance, used to tell a swipe from a tap.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                int position = pointToPosition((int) downX, (int) downY);
                // Children hold only the visible rows, so the adapter position is shifted by the
                // first visible position.
                downRow = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
                break;
            case MotionEvent.ACTION_UP:
                float dx = ev.getX() - downX;
                View delete = downRow == null ? null : downRow.findViewById(R.id.right_delete);
                // Mostly horizontal and longer than the touch slop: left shows, right hides.
                if (delete != null && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(ev.getY() - downY)) {
                    delete.setVisibility(dx < 0 ? VISIBLE : GONE);
                    // Turning the UP into a CANCEL makes ListView drop the pending click. For
                    // example, with slop 16, dx -40 and dy 10, the row shows its delete view and
                    // gets no click.
                    ev.setAction(MotionEvent.ACTION_CANCEL);
                }
                // Cleared so the next gesture starts without a stale row.
                downRow = null;
                break;
        }
        return super.onTouchEvent(ev);
    }
}
