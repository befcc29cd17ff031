/*
 * Draws a battery-style bar. A white rounded rectangle forms the background, and an off-screen
 * ARGB bitmap holds the level fill drawn on top of it. onLayout records the view size, and onDraw
 * rebuilds the cache bitmap from that size on every draw, so a layout pass must come before the
 * first draw. setBatteryLevel changes the level and posts an invalidate, which leads to a redraw
 * with the new fill width.
 */
package com.ixbevo.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * a view to show battery bar
 */
public class RoundBatteryBar extends View {
    private static final int STROKE_WIDTH = 1;
    private static final float BASE_DP_MARGIN = 2.5F;
    public static final float UNSET_RADIUS = -1;
    private int viewWidth, viewHeight;
    private Bitmap cacheBitmap = null;
    private Canvas cacheCanvas = null;
    private RectF mRect;
    
    private float cornerRadius = STROKE_WIDTH;
    /**
     * Defaults in pixels; the constructor rescales all three from dp using the screen density.
     */
    private int padding = STROKE_WIDTH, rightMargin = (int) BASE_DP_MARGIN;
    /**
     * Percentage from 0 to 100; it scales the width of the green fill in buildCache.
     */
    private double batteryLevel = 100.0;
    private Paint bgPaint, fillPaint;
    
    public RoundBatteryBar(Context context) {
        this(context, null);
    }

    public RoundBatteryBar(Context context, AttributeSet atts) {
        this(context, atts, 0);
    }

    public RoundBatteryBar(Context context, AttributeSet atts, int style) {
        super(context, atts, style);
        bgPaint = new Paint();
        bgPaint.setAntiAlias(true);
        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        mRect = new RectF();
        
        // Converts the dp constants to pixels. At density 2.0 the corner radius becomes 2, the
        // right margin 5 and the padding 2.
        float dpRatio = getResources().getDisplayMetrics().density;
        cornerRadius *= dpRatio;
        rightMargin = (int) (BASE_DP_MARGIN * dpRatio);
        padding = (int) (dpRatio * STROKE_WIDTH);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right,
            int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        viewWidth = getWidth();
        viewHeight = getHeight();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        buildCache();
        
        float rx = cornerRadius;
        
        // A negative radius, including UNSET_RADIUS, falls back to the view width. The constructor
        // scales a positive radius, so this branch is only reached if cornerRadius is changed
        // elsewhere.
        if (rx < 0 || rx == UNSET_RADIUS) {
            rx = viewWidth;
        }
        
        bgPaint.setColor(Color.WHITE);
        // The background is inset by one padding on every side, plus rightMargin on the right.
        mRect.set(padding, padding, viewWidth - padding - rightMargin, viewHeight
                - padding);
        canvas.drawRoundRect(mRect, rx, rx, bgPaint);
        
        bgPaint.setColor(Color.RED);
        canvas.drawBitmap(cacheBitmap, 0, 0, bgPaint);
    }
    
    public void buildCache() {
        // Bitmap.createBitmap rejects a zero width or height, so this needs onLayout to have
        // stored a positive size first.
        cacheBitmap = Bitmap.createBitmap(viewWidth, 
                viewHeight, Bitmap.Config.ARGB_8888);
        cacheCanvas = new Canvas(cacheBitmap);
        
        fillPaint.setColor(Color.WHITE);
        // The inner shape is inset by twice the padding, so one padding of white background shows
        // around it as a border.
        mRect.set(padding * 2, padding * 2, viewWidth - padding * 2 - rightMargin, viewHeight
                - padding * 2);
        
        fillPaint.setXfermode(null);
        fillPaint.setStrokeWidth(padding);
        // Clears the reused bitmap to fully transparent before the shape is drawn again.
        cacheCanvas.drawARGB(0, 0, 0, 0);
        cacheCanvas.drawRoundRect(mRect, cornerRadius, cornerRadius, fillPaint);
        
        // the level fill is clipped to the rounded shape drawn above
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        fillPaint.setColor(Color.parseColor("#aae507"));
        fillPaint.setStrokeWidth(padding);
        // Fill width example: with view width 200, padding 2, right margin 5 and level 50, the
        // right edge is (int)(196 * 0.5) - 5 = 93. At level 100 it is 191, which matches the
        // shape's right edge.
        mRect.set(padding * 2, padding * 2, (int) ((viewWidth - padding * 2) * (batteryLevel / 100)) - rightMargin, viewHeight
                - padding * 2);
        cacheCanvas.drawRect(mRect, fillPaint);
    }
    
    /**
     * get the battery level value.
     * 
     * @return The level value.
     */
    public synchronized double getBatteryLevel() {
        return batteryLevel;
    }
    
    /**
     * set the battery value.it can only be from 0 to 100.
     * 
     * @param level
     *            The level value.
     */
    public synchronized void setBatteryLevel(double level) {
        // Negative levels throw. Values above 100 are ignored and the previous level is kept.
        if (level < 0) {
            throw new IllegalArgumentException("mBatteryLevel not less than 0");
        }
        
        if (level <= 100) {
            this.batteryLevel = level;
            // postInvalidate may be called off the UI thread; the getter and setter share the
            // object lock.
            this.postInvalidate();
        }
    }
    
}
