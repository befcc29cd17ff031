/*
 * Draws a rounded bar whose fill spans the stretch between start and value, mapped onto the padded
 * width by xOf. setRange sets the scale, colours and start and resets value; setValue then moves
 * the fill end. Both only invalidate, and onDraw does the drawing.
 */
package com.ixbevo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A horizontal bar for one reading: the track in the half colour, and the part from the start
 * value to the current value in the full colour. Values outside min..max are drawn at the ends.
 */
public class OnProgress extends View {
    private int max = 100;
    private int min = 0;
    private int start = 0;
    private float value = 0;
    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();

    public OnProgress(Context context) {
        super(context);
    }

    public OnProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The parameter order is max before min. value is reset to start, so the fill is empty until
     * setValue is called.
     */
    public void setRange(int max, int min, int start, int color, int halfColor) {
        this.max = max;
        this.min = min;
        this.start = start;
        this.value = start;
        fillPaint.setColor(color);
        trackPaint.setColor(halfColor);
        invalidate();
    }

    public void setValue(float value) {
        this.value = value;
        invalidate();
    }

    private float xOf(float v) {
        // Clamps the value, then scales it into the width between the paddings, which needs max >
        // min. With min 0, max 100 and a 200 px inner width, 25 maps to 50 px past the left
        // padding.
        float f = (Math.max(min, Math.min(max, v)) - min) / (float) (max - min);
        return getPaddingLeft() + f * (getWidth() - getPaddingLeft() - getPaddingRight());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A radius of half the height gives both bars fully rounded ends.
        float radius = getHeight() / 2f;
        rect.set(getPaddingLeft(), 0, getWidth() - getPaddingRight(), getHeight());
        canvas.drawRoundRect(rect, radius, radius, trackPaint);
        // Ordering the two ends with min and max lets the fill run left of start when value is
        // below it.
        rect.set(Math.min(xOf(start), xOf(value)), 0, Math.max(xOf(start), xOf(value)), getHeight());
        canvas.drawRoundRect(rect, radius, radius, fillPaint);
    }
}
