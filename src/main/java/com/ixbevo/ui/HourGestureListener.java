/*
 * Turns touch gestures into horizontal scrolling of an HourStatusView. Dragging writes the view's
 * scrollOffset directly, and a fling starts its scroller. Either way the offset stays between 0
 * and minus (hour count − 1) × hourWidth. After each drag or fling the view is redrawn and
 * notified that the current hour may have changed.
 */
package com.ixbevo.ui;

import android.view.GestureDetector;
import android.view.MotionEvent;

class HourGestureListener
extends GestureDetector.SimpleOnGestureListener {
    final HourStatusView hourView;

    HourGestureListener(HourStatusView hourview) {
        super();
        this.hourView = hourview;
    }

    @Override
    public boolean onDown(MotionEvent motionEvent) {
        // A touch stops any running fling so the finger takes over from the current position.
        // Returning true lets later scroll and fling events arrive.
        if (!this.hourView.scroller.isFinished()) {
            this.hourView.scroller.abortAnimation();
            this.hourView.invalidate();
        }
        return true;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // Flings only along X. The minimum is minus the width of all hours but one, so 24 hours at
        // hourWidth 50 give -1150, and the maximum is 0. Y is fixed at 0.
        this.hourView.scroller.fling((int)this.hourView.scrollOffset, 0, (int)velocityX, (int)velocityY, -((int)((this.hourView.hourData.size() - 1) * this.hourView.hourWidth)), 0, 0, 0);
        this.hourView.invalidate();
        this.hourView.notifyHourChange();
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Subtracting distanceX moves the content with the finger. The clamp stops the first hour
        // at offset 0 and the last at -(size − 1) × hourWidth.
        this.hourView.scrollOffset = this.hourView.scrollOffset - distanceX;
        this.hourView.scrollOffset = Math.min(0.0f, Math.max(-((int)((this.hourView.hourData.size() - 1) * this.hourView.hourWidth)), this.hourView.scrollOffset));
        this.hourView.invalidate();
        this.hourView.notifyHourChange();
        return true;
    }
}
