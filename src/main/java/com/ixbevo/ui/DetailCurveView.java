/*
 * setData copies the forecast and the stored readings, indexes the readings by their time string
 * and collects the distinct days, then redraws. The selected hour is an index into points, while
 * shownPos is the possibly fractional index drawn at the centre line. shownPos is animated or
 * dragged toward a target, and select commits a whole index and tells the listener the hour and,
 * when it changes, the day. onDraw scales every value of the chosen kind into the middle 80% of
 * the height and draws the forecast and the matching readings as two paths. setLastData must come
 * before setData for the latest reading to be included.
 */
package com.ixbevo.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.ixbevo.data.BleData;
import com.ixbevo.data.ForecastData;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The hourly curve of the forecast (one point per hour) with the stored readings of the same hours
 * over it. One day fills the width; the selected hour sits in the middle. Dragging moves the
 * selection, a chosen day moves the curve to it.
 */
public class DetailCurveView extends View {

    /**
     * The full width shows this many hours, so one hour is width / 24 pixels.
     */
    private static final int HOURS_SHOWN = 24;

    public interface OnHourChangeListener {
        /**
         * first is the forecast of the selected hour, second the stored reading of that hour (null
         * when there is none).
         */
        void onRangeSelected(int index, ForecastData first, ForecastData second);

        /**
         * Receives an index into dates whenever a selection lands on a different day than before,
         * including the first selection.
         */
        void onPositionChanged(int day);
    }

    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Path path = new Path();
    private List<ForecastData> points = new ArrayList<>();
    private List<ForecastData> history = new ArrayList<>();
    /**
     * Keyed by the time string. The first reading for a time wins, so an average beats lastData
     * for the same hour.
     */
    private HashMap<String, ForecastData> historyByHour = new HashMap<>();
    /**
     * Distinct yyyyMMdd of the points, in order; the index is the day.
     */
    private List<String> dates = new ArrayList<>();
    /**
     * Read only by setData, so a new value shows after the next setData.
     */
    private BleData lastData;
    private OnHourChangeListener listener;
    /**
     * Per valueOf, 1 plots getRh, 2 plots getP, 3 plots getUvg, and any other value plots getTmp.
     */
    private int showType;
    /**
     * Index into points of the committed hour; -1 until the first select.
     */
    private int selected = -1;
    /**
     * The fractional index drawn at the centre line. It lags selected while animating and follows
     * the finger while dragging.
     */
    private float shownPos;
    private float downX;
    /**
     * shownPos at touch-down, which the drag distance is measured from.
     */
    private float downPos;
    /**
     * Kept so a new selection can cancel a running animation before starting its own.
     */
    private ValueAnimator animator;

    public DetailCurveView(Context context) {
        super(context);
    }

    public DetailCurveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnHourChangeListener(OnHourChangeListener listener) {
        this.listener = listener;
    }

    public void setShowType(int showType) {
        this.showType = showType;
        invalidate();
    }

    public void setLastData(BleData lastData) {
        this.lastData = lastData;
    }

    /**
     * @param forecast hourly forecast points
     * @param history  stored readings averaged per hour
     */
    public void setData(List<ForecastData> forecast, List<ForecastData> history) {
        points.clear();
        if (forecast != null) {
            points.addAll(forecast);
        }
        this.history.clear();
        historyByHour.clear();
        dates.clear();
        if (history != null) {
            this.history.addAll(history);
        }
        List<ForecastData> all = new ArrayList<>(this.history);
        // The latest reading stands for its hour when no average covers that hour yet.
        all.add(lastData == null ? null : lastData.toForecastData());
        for (ForecastData data : all) {
            // The averages come first in all, so for a shared hour the average is kept and
            // lastData is dropped. Null entries are skipped.
            if (data != null && !historyByHour.containsKey(data.getTime())) {
                historyByHour.put(data.getTime(), data);
            }
        }
        for (ForecastData data : points) {
            // The first eight characters of the time are the day key; a time string shorter than
            // eight characters makes substring throw.
            String date = data.getTime().substring(0, 8);
            // The order of first appearance sets each day's index.
            if (!dates.contains(date)) {
                dates.add(date);
            }
        }
        invalidate();
    }

    /**
     * @param forecast true for the forecast points, false for the stored readings
     */
    public List<ForecastData> getPoints(boolean forecast) {
        return forecast ? points : history;
    }

    public ForecastData getPoint(int index) {
        return index >= 0 && index < points.size() ? points.get(index) : null;
    }

    /**
     * Moves to the hour of day that is now on the chosen day.
     */
    public void setDay(int day, boolean animate) {
        if (day < 0 || day >= dates.size()) {
            return;
        }
        // The target is this day's key followed by the current hour as two digits; for example,
        // hour 7 gives the day key plus "07". It is compared with point times as a string.
        String hour = String.format(Locale.US, "%s%02d", dates.get(day), Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
        int index = -1;
        for (int i = 0; i < points.size(); i++) {
            // Takes the first point of that day at or after the current hour. If no point is that
            // late, index stays at the day's last point.
            if (points.get(i).getTime().startsWith(dates.get(day))) {
                index = i;
                if (points.get(i).getTime().compareTo(hour) >= 0) {
                    break;
                }
            }
        }
        select(index, animate);
    }

    private void select(int index, boolean animate) {
        if (index < 0 || index >= points.size()) {
            return;
        }
        // The old day is read before selected changes, so onPositionChanged fires only when the
        // day differs.
        int oldDay = selected < 0 ? -1 : dayOf(selected);
        selected = index;
        // Cancelling first stops an earlier animation from overwriting shownPos after this one
        // starts.
        if (animator != null) {
            animator.cancel();
        }
        if (animate) {
            // Animates from where the curve is drawn now, which after a drag is the fractional
            // finger position, not the old selected index.
            animator = ValueAnimator.ofFloat(shownPos, index);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    shownPos = (Float) animation.getAnimatedValue();
                    invalidate();
                }
            });
            animator.start();
        } else {
            shownPos = index;
            invalidate();
        }
        if (listener != null) {
            ForecastData point = points.get(index);
            // The stored reading is looked up by the same time key, so it is null for hours with
            // no reading.
            listener.onRangeSelected(index, point, historyByHour.get(point.getTime()));
            if (dayOf(index) != oldDay) {
                listener.onPositionChanged(dayOf(index));
            }
        }
    }

    private int dayOf(int index) {
        // Returns -1 only if the point's day is missing from dates, which setData prevents by
        // building dates from the points.
        return dates.indexOf(points.get(index).getTime().substring(0, 8));
    }

    private float valueOf(ForecastData data) {
        switch (showType) {
            case 1:
                return (float) data.getRh();
            case 2:
                return (float) data.getP();
            case 3:
                return data.getUvg();
            default:
                return (float) data.getTmp();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Computed on every event because the width can change; before layout the width is zero
        // and touches are ignored.
        float hourWidth = getWidth() / (float) HOURS_SHOWN;
        if (points.isEmpty() || hourWidth == 0) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downPos = shownPos;
                break;
            case MotionEvent.ACTION_MOVE:
                // Dragging left moves to later hours. With width 480 each hour is 20 px, so a 60
                // px move left from shownPos 5 gives 5 + 3 = 8, clamped to 0..size-1.
                shownPos = Math.max(0, Math.min(points.size() - 1, downPos - (event.getX() - downX) / hourWidth));
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                // Rounds to the nearest hour and jumps there without animation; select then
                // reports it to the listener.
                select(Math.round(shownPos), false);
                break;
        }
        // Returning true claims the gesture, so the MOVE and UP events arrive here.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (points.isEmpty()) {
            return;
        }
        // min and max cover both series, so the two curves share one vertical scale.
        float min = Float.MAX_VALUE;
        float max = -Float.MAX_VALUE;
        for (ForecastData data : points) {
            min = Math.min(min, valueOf(data));
            max = Math.max(max, valueOf(data));
        }
        for (ForecastData data : history) {
            min = Math.min(min, valueOf(data));
            max = Math.max(max, valueOf(data));
        }
        // A flat series would divide by zero, so span falls back to 1. Every value then equals
        // min, and the curve sits at the bottom of the band.
        float span = max > min ? max - min : 1;
        float hourWidth = getWidth() / (float) HOURS_SHOWN;
        // The curves are drawn in the band from 10% to 90% of the height.
        float top = getHeight() * 0.1f;
        float height = getHeight() * 0.8f;

        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 2 dp, converted to pixels by the screen density.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        for (int pass = 0; pass < 2; pass++) {
            // Pass 0 draws the forecast, pass 1 the stored readings at their forecast hours.
            path.reset();
            boolean open = false;
            for (int i = 0; i < points.size(); i++) {
                // Pass 1 also walks the forecast hours, so each reading sits at the same x as its
                // forecast hour, and hours without a reading are skipped.
                ForecastData data = pass == 0 ? points.get(i) : historyByHour.get(points.get(i).getTime());
                // A missing point breaks the line; the next present point starts a new segment
                // with moveTo.
                if (data == null) {
                    open = false;
                    continue;
                }
                // Point i lands on the centre when i equals shownPos. With width 480 (20 px per
                // hour), i 7 and shownPos 5 draw at 240 + 40 = 280.
                float x = getWidth() / 2f + (i - shownPos) * hourWidth;
                // Larger values are drawn higher. With min 10 and span 20, a value of 15 puts y at
                // top + 0.5 * height.
                float y = top + height * (1 - (valueOf(data) - min) / span);
                if (open) {
                    path.lineTo(x, y);
                } else {
                    path.moveTo(x, y);
                    open = true;
                }
            }
            paint.setColor(pass == 0 ? 0xCCFFFFFF : 0xFFFC9E12);
            canvas.drawPath(path, paint);
        }
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1);
        // The centre line marks the selected hour, since shownPos is always drawn there.
        canvas.drawLine(getWidth() / 2f, 0, getWidth() / 2f, getHeight(), paint);
    }
}
