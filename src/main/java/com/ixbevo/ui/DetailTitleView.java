/*
 * Draws a horizontal strip of day labels, scrolled so that the fractional position shownPos sits
 * at the centre and currentPos is highlighted. setDays loads the labels. setCurrentPos and taps
 * both go through moveToPos, which updates currentPos at once and moves shownPos either directly
 * or through a ValueAnimator. onDraw places every label from shownPos, so an animation slides the
 * whole strip. Only taps notify the listener.
 */
package com.ixbevo.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * A strip of day titles, five visible at a time, with the current day centred. A tap on a day
 * moves to it and reports it to the listener.
 */
public class DetailTitleView extends View {

    private static final int VISIBLE_DAYS = 5;

    public interface OnPositionListener {
        void onDaySelected(int day);
    }

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private List<String> days = new ArrayList<>();
    private OnPositionListener listener;
    /**
     * Package-private, so other classes in the package can read it. It is the highlighted day even
     * while shownPos is still animating toward it.
     */
    int currentPos;
    /**
     * Position of the centred day, in days; follows currentPos, animated or at once.
     */
    private float shownPos;
    private ValueAnimator animator;

    public DetailTitleView(Context context) {
        super(context);
    }

    public DetailTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(OnPositionListener listener) {
        this.listener = listener;
    }

    public void setDays(List<String> days, int today) {
        this.days.clear();
        this.days.addAll(days);
        currentPos = today;
        // Posted rather than run here, so the task runs later on the UI thread, after this call
        // returns.
        post(new CurrentPosTask(this));
    }

    public void setCurrentPos(int pos, boolean animate) {
        moveToPos(pos, animate, false);
    }

    /**
     * Centres the day at pos; with notify the listener hears of it.
     */
    public void moveToPos(int pos, boolean animate, boolean notify) {
        // Out-of-range positions are ignored: a tap beyond the first or last day, and every call
        // while days is empty.
        if (pos < 0 || pos >= days.size()) {
            return;
        }
        currentPos = pos;
        // A running animation is cancelled so it can't keep writing shownPos against the new
        // target.
        if (animator != null) {
            animator.cancel();
        }
        if (animate) {
            // Starting from the current shownPos, even mid-animation, lets a quick second tap
            // continue from where the strip is.
            animator = ValueAnimator.ofFloat(shownPos, pos);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    shownPos = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            shownPos = pos;
            invalidate();
        }
        // The listener hears at once, before any animation ends. setCurrentPos passes notify
        // false, so only taps reach it.
        if (notify && listener != null) {
            listener.onDaySelected(pos);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the task runs after this size change has been handled.
        post(new PositionUpdateTask(this));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // With width 500 each of the 5 cells is 100 px. At shownPos 3, a tap at x 420 gives 3
            // + (420 - 250) / 100 = 4.7, which rounds to day 5.
            float cell = getWidth() / (float) VISIBLE_DAYS;
            // The centre cell holds shownPos, so each cell to its right is one day later.
            int pos = Math.round(shownPos + (event.getX() - getWidth() / 2f) / cell);
            moveToPos(pos, true, true);
        }
        // Returns true for every event, including ACTION_DOWN, so the view keeps receiving the
        // gesture up to ACTION_UP.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cell = getWidth() / (float) VISIBLE_DAYS;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(getHeight() * 0.35f);
        for (int i = 0; i < days.size(); i++) {
            // Day i sits (i - shownPos) cells from the centre. All days are drawn, and those
            // outside the view are clipped.
            float x = getWidth() / 2f + (i - shownPos) * cell;
            paint.setColor(i == currentPos ? Color.WHITE : 0x99FFFFFF);
            paint.setFakeBoldText(i == currentPos);
            // A baseline at 62% of the height, with text 35% of the height, roughly centres the
            // label vertically.
            canvas.drawText(days.get(i), x, getHeight() * 0.62f, paint);
        }
    }
}
