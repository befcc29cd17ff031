/*
 * Draws two concentric 270-degree gauges and two centred numbers for one reading type, chosen by
 * setShowType. The setters only store values and call invalidate. onDraw reads showType, first and
 * second, and maps each value onto that type's SCALES row through sweep, so a value and its scale
 * always come from the same type at draw time.
 */
package com.ixbevo.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Locale;

/**
 * A dial with two values of the shown type: the outer arc and large text for the first (the
 * forecast), the inner arc and small text for the second (the stored reading). Float.MIN_VALUE
 * means no value and shows "--".
 */
public class DetailDailView extends View {

    /**
     * Dial scale per show type: temperature, humidity, pressure, UV index.
     */
    private static final float[][] SCALES = {{-20, 50}, {0, 100}, {300, 1100}, {0, 11}};

    /**
     * One Paint is reused for arcs and text, so onDraw sets style, colour and size again before
     * each kind of drawing.
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private RectF oval = new RectF();
    private int showType;
    private float first = Float.MIN_VALUE;
    private float second = Float.MIN_VALUE;

    public DetailDailView(Context context) {
        super(context);
    }

    public DetailDailView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * showType must be 0 to 3, the rows of SCALES, or sweep throws when a value is drawn.
     */
    public void setShowType(int showType) {
        this.showType = showType;
        invalidate();
    }

    public void setValues(float first, float second) {
        this.first = first;
        this.second = second;
        invalidate();
    }

    /**
     * The selected pair from the other end: first to second.
     */
    public void setRange(float first, float second) {
        // Same as setValues: first goes to the outer arc and large text, second to the inner arc
        // and small text.
        setValues(first, second);
    }

    /**
     * Maps a value to a sweep of 0 to 270 degrees, clamped at the scale ends. For temperature
     * (-20..50), 15 gives (15 + 20) / 70 = 0.5, so 135 degrees, and 60 gives the full 270.
     */
    private float sweep(float value) {
        float[] scale = SCALES[showType];
        return 270 * Math.max(0, Math.min(1, (value - scale[0]) / (scale[1] - scale[0])));
    }

    private String text(float value) {
        // Locale.US keeps a dot as the decimal mark whatever the device locale; 23.46 shows as
        // "23.5".
        return value == Float.MIN_VALUE ? "--" : String.format(Locale.US, "%.1f", value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = Math.min(getWidth(), getHeight());
        float stroke = size * 0.05f;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(stroke);
        for (int i = 0; i < 2; i++) {
            // Ring 0 is inset one stroke and ring 1 three strokes. Each stroke is centred on its
            // oval, so the rings cover 0.5 to 1.5 and 2.5 to 3.5 strokes from the edge, one stroke
            // apart.
            float inset = stroke * (1 + 2 * i);
            oval.set((getWidth() - size) / 2 + inset, (getHeight() - size) / 2 + inset,
                    (getWidth() + size) / 2 - inset, (getHeight() + size) / 2 - inset);
            float value = i == 0 ? first : second;
            paint.setColor(0x33FFFFFF);
            // The faint full track starts at 135 degrees, measured clockwise from the right, so
            // the 90-degree gap sits at the bottom.
            canvas.drawArc(oval, 135, 270, false, paint);
            if (value != Float.MIN_VALUE) {
                paint.setColor(i == 0 ? Color.WHITE : 0xFFFC9E12);
                canvas.drawArc(oval, 135, sweep(value), false, paint);
            }
        }
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(Color.WHITE);
        paint.setTextSize(size * 0.18f);
        canvas.drawText(text(first), getWidth() / 2f, getHeight() / 2f, paint);
        paint.setColor(0xFFFC9E12);
        paint.setTextSize(size * 0.1f);
        // The small text's baseline sits one large text size below the centre baseline, so the two
        // lines don't overlap.
        canvas.drawText(text(second), getWidth() / 2f, getHeight() / 2f + size * 0.18f, paint);
    }
}
