/*
 * Draws a horizontally scrolling chart of hourly forecast values, with recorded sensor history
 * laid over it and a fixed cursor at the view's centre. setData supplies the forecast list and
 * setHisMonitData the history list. setShowType picks which field both series read. rebuildPaths
 * then puts both series on one min/max scale, builds a cubic curve through every hour and starts a
 * PathSampler thread that walks that curve. scrollOffset is shared by every drawing step. It is
 * zero or negative as the user moves forward in time, and it is changed by the gesture listener,
 * by setHour and by the ScrollerCompat animation in computeScroll. Each change goes through
 * notifyHourChange, which reports the hour under the cursor to a listener only when that hour
 * changes.
 */
package com.ixbevo.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.ScrollerCompat;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.util.Log;
import android.util.SparseIntArray;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.ixbevo.data.BleData;
import com.ixbevo.data.ForecastData;
import com.ixbevo.utils.AppUtils;
import com.ixbevo.weatheron.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Hour i is drawn at content x = getWidth()/2 + i*hourWidth, so with scrollOffset 0 the first hour
 * sits under the centre cursor. Screen x is content x plus scrollOffset.
 */
public class HourStatusView extends View {
    private static final String TAG = "HourStatusView";
    /**
     * Controls only the timing and value logs, plus the date parse error log.
     */
    boolean debug = false;

    /**
     * 绘图需要的画笔
     */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * 曲线的Path
     */
    private Path linePath = new Path(), fillPath = new Path(), guidePath = new Path();
    /**
     * Reused by drawCursor on each frame to place the cursor icon, so no new Rect is allocated per
     * draw.
     */
    private Rect iconBounds = new Rect();
    /**
     * 小时数据
     */
    List<ForecastData> hourData;
    /**
     * BLE历史数据
     */
    private List<BleData> historyData = new ArrayList<>();
    /**
     * 原点的偏移量
     */
    float scrollOffset;
    private GestureDetectorCompat gestureDetector;
    /**
     * Read by getHourValue and getHistoryValue, so changing it changes both series and their
     * shared scale.
     */
    private ShowType showType = ShowType.TEMP;
    private OnHourChangeListener hourChangeListener;

    /**
     * Called from notifyHourChange with the index under the cursor, that forecast entry, and the
     * history record whose hour string matches (null if none).
     */
    public static interface OnHourChangeListener {
        void onHourChanged(int idx, ForecastData data, BleData bleData);
    }

    /**
     * Each constant only selects the field read in getHourValue and getHistoryValue; for example
     * AQI reads getUvg and WIND reads getP.
     */
    public enum ShowType {
        AQI, HUM, TEMP, WIND
    }

    //1hour 15dp
    float hourWidth;
    /**
     * Distance in pixels from the view bottom to the time axis; the fill polygon and the cursor
     * arrow both end on this axis.
     */
    private float bottomMargin;
    /**
     * Used by hourToPoint and historyToPoint as the y coordinate from the top where the maximum
     * value is drawn, not as a height.
     */
    private float minChartHeight;
    /**
     * Half the length of an axis tick, and also the dash and gap length of dashEffect.
     */
    private float tickSize;
    //曲线底端空间
    private float chartBottomPadding = 80F;
    /**
     * Animates scrollOffset for setHour; computeScroll copies each step into scrollOffset.
     */
    ScrollerCompat scroller;
    /**
     * Bound to the main looper so PathSampler can hand its result back to the UI thread;
     * onDetachedFromWindow removes everything pending on it.
     */
    Handler handler = new Handler(Looper.getMainLooper());
    /**
     * 状态标签
     */
    private ArrayList<StatusSpan> statusSpans = new ArrayList<>();
    private float titleTextHeight;
    private float lineSpacing;
    private float labelOffset;
    private PathEffect dashEffect;
    private float smallTextHeight;

    private float unitSpacing;
    private float smallPadding;
    private float titleTextSize;
    private float smallTextSize;
    private float tinyPadding;
    //选中的列数据
    private int selectedIndex = -1;
    /**
     * Indexed by day (hours / 24) in drawCursor, where the index is clamped to the last entry.
     */
    private String[] titles = new String[10];

    static HashMap<String, BleData> historyMap = new HashMap<>();
    /**
     * minValue and maxValue are the shared scale of both series, computed over forecast and
     * history in rebuildPaths.
     */
    private float minValue;
    private float maxValue;
    private PathSampler sampler;
    /**
     * Maps each forecast time string to its list index; rebuildPaths rebuilds it every time.
     */
    private HashMap<String, Integer> hourIndexMap = new HashMap<>(24 * 3);
    /**
     * Maps an x pixel to a curve y; drawCursor returns early while it is null, and rebuildPaths
     * and onDetachedFromWindow reset it to null.
     */
    SparseIntArray pointIndex;

    public HourStatusView(Context context) {
        super(context);
        init(context, null);
    }

    public HourStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public HourStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    @TargetApi(21)
    public HourStatusView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * Copies the list and starts a HourDataLoader thread with this view. invalidate runs right
     * away, so the first draw may happen before that thread finishes. Passing null clears the
     * static historyMap for every instance.
     */
    public void setHisMonitData(List<BleData> data) {
        historyData.clear();
        if (data != null) {

            historyData.addAll(data);
            Thread caculHisThread = new HourDataLoader(this);
            caculHisThread.setPriority(Thread.MAX_PRIORITY);
            caculHisThread.setName("HourCaculHis");
            caculHisThread.start();
        } else {
            historyMap.clear();
        }
        invalidate();
    }

    /**
     * A null list is ignored and the old data kept. The list is stored as given, and setShowType
     * is reused to rebuild the paths and reset the selection.
     */
    public void setData(List<ForecastData> data) {
        if (data != null) {
            hourData = data;
            setShowType(showType);
        }
    }

    /**
     * The paths are rebuilt only after layout (width > 0); before that, onSizeChanged rebuilds
     * them. Resetting selectedIndex makes the listener fire even when the hour index stays the
     * same.
     */
    public void setShowType(ShowType type) {
        showType = type;
        if (getWidth() > 0) {
            rebuildPaths();
        }
        selectedIndex = -1;
        notifyHourChange();
    }

    public void setHour(float hour) {
        setHour(hour, true);
    }

    public void setHour(float hour, boolean animate) {
        if (hourData != null) {
            // The hour is clamped to [0, size] and turned into a negative offset, with one extra
            // pixel so that the truncation in notifyHourChange lands on that hour. For example,
            // hourWidth 45 and hour 2 give -91, and 91/45 truncates to index 2.
            int endX = (int) (-Math.min(hourData.size(), Math.max(0, hour)) * hourWidth - 1);
            if (animate) {
                int startX = (int) scrollOffset;
                // Animates over 600 ms from the current offset; the offsets in between arrive
                // through computeScroll.
                scroller.startScroll(startX, 0, endX - startX, 0, 600);
            } else {
                scrollOffset = endX;
            }
            invalidate();
            // Reports using the current scrollOffset, so an animated call reports the starting
            // hour here and later hours from computeScroll.
            notifyHourChange();
        }
    }

    public List<ForecastData> getHourData() {
        return hourData;
    }

    public ShowType getShowType() {
        return showType;
    }

    public void setOnHourChangeListener(OnHourChangeListener listener) {
        this.hourChangeListener = listener;
    }

    @SuppressLint("NewApi")
    private void init(Context context, AttributeSet attrs) {
        // API 11-17 使用软件绘制
        if (Build.VERSION.SDK_INT < 18 && Build.VERSION.SDK_INT >= 11)
            setLayerType(LAYER_TYPE_SOFTWARE, paint);
        gestureDetector = new GestureDetectorCompat(
                context, gestureListener);
        scroller = ScrollerCompat.create(context);
        //一小时的宽度
        final float density = context.getResources().getDisplayMetrics().density;
        // The dp sizes are multiplied by screen density once here, so every later layout value is
        // in pixels.
        hourWidth = 15F * density;
        tickSize = 2.5F * density;

        bottomMargin = 20F * density;
        minChartHeight = 100F * density;
        float lineLength = tickSize;
        titleTextSize = 14F * density;
        smallTextSize = 10F * density;
        lineSpacing = 5F * density;
        labelOffset = 28F * density;
        smallPadding = 9F * density;
        tinyPadding = 6F * density;
        unitSpacing = lineSpacing / 2.4F;
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(smallTextSize);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // Text heights come from font metrics (bottom - top). The paint is left with the title
        // size and centre alignment, which drawTextInRect relies on for horizontal centring.
        smallTextHeight = fm.bottom - fm.top;
        paint.setTextSize(titleTextSize);
        fm = paint.getFontMetrics();
        titleTextHeight = fm.bottom - fm.top;
        // Equal dash and gap lengths give the dashed boundary lines drawn by drawSegment.
        dashEffect = new DashPathEffect(new float[]{lineLength, lineLength}, 0);
    }

    public void setTitles(String[] titles) {
        this.titles = titles;
    }

    private void parseHourTime(String date) {
        try {
            // The pattern expects strings such as the forecast time strings, which are 10 digits
            // ending in the hour; a parse failure is logged only in debug mode.
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHH", Locale.CHINA);
            SimpleDateFormat weekday = new SimpleDateFormat("EE", Locale.CHINA);
            Date first = format.parse(date);
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(first);
        } catch (ParseException e) {
            if (debug) Log.e(TAG, "parse date error->" + date, e);
        }
    }

    /**
     * 重新构建图形路径
     */
    private void rebuildPaths() {
        // With null or empty data the early returns leave linePath, the scale and pointIndex as
        // they were; only hourIndexMap is cleared in the empty case.
        if (hourData == null) return;
        hourIndexMap.clear();
        final int size = hourData.size();
        if (size == 0) return;
        parseHourTime(hourData.get(0).getTime());
        float min = Float.MAX_VALUE;
        // -Float.MAX_VALUE is the lowest float; Float.MIN_VALUE would be the smallest positive
        // value and would break the max for all-negative data.
        float max = -Float.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            ForecastData hour = hourData.get(i);
            hourIndexMap.put(hour.getTime(), i);
            double value = getHourValue(hour);
            if (value > max) {
                max = (float) value;
            }
            if (value < min) {
                min = (float) value;
            }
        }
        // History values join the scan so that both series share one vertical scale. A history
        // string that is not numeric throws NumberFormatException from getHistoryValue.
        for (int i = 0; i < historyData.size(); i++) {
            double value = getHistoryValue(historyData.get(i));
            if (value > max) {
                max = (float) value;
            }
            if (value < min) {
                min = (float) value;
            }
        }
        minValue = min;
        maxValue = max;
        // The full-range curve [0, size) is built here, and the sampler measures it; drawFill
        // builds its own curve for the visible range only.
        buildCurve(linePath, min, max, 0, size);
        // Drops the point index for the old curve before the sampler starts measuring the new one.
        pointIndex=null;

        startSampling(linePath);
    }

    private Drawable getLogoDrawable(String type) {
        Drawable drawable = getResources().getDrawable(R.drawable.sina_logo);
        return drawable;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (hourData == null || hourData.size() == 0) return;
        int width = getWidth(), start, end;
        // Content x 0 of the screen's left edge maps to this hour index. For example, width 1080,
        // hourWidth 45 and scrollOffset -900 give (900 - 540)/45 = 8.
        start = (int) ((-scrollOffset - width / 2) / hourWidth);
        start = Math.max(0, start);

        end = hourData.size();
        // With the same numbers and 100 hours, 900 < 4500 - 1080, so end = (1080 + 900)/45 = 44.
        // Once scrolled near the last hour, end stays at size.
        if (-scrollOffset < (hourWidth * hourData.size()) - width)
            end = (int) ((width - scrollOffset) / hourWidth);


        long timeStart = System.currentTimeMillis();
        // The order sets the layers: the fill goes first, the axis and history line over it, and
        // the cursor on top.
        drawFill(canvas, start, end);
        drawAxis(canvas, start, end);
        drawCursor(canvas);
        if (debug)
            Log.i(TAG, "on draw time cost:" + (System.currentTimeMillis() - timeStart));
    }

    private void drawCursor(Canvas canvas) {
        if (pointIndex == null) return;
        int position = getWidth() / 2;
        int startX = (int) (position - scrollOffset);
        paint.setColor(0x4C0ECAF8);
        paint.setStyle(Paint.Style.FILL);
        // The hour position is -scrollOffset/hourWidth. For example, -1597.5 with hourWidth 45
        // gives 35.5, which is day 1, hour 11 and minute 30, shown as "11:30".
        int day = (int) (-scrollOffset / hourWidth / 24F);
        day = Math.min(day, titles.length - 1);

        int hour = (int) ((-scrollOffset / hourWidth) % 24F);
        float pointFloat = -scrollOffset / hourWidth;
        int minute = (int) (60 * (pointFloat - (int) pointFloat));


        paint.setColor(Color.WHITE);
        paint.setTextSize(titleTextSize);
        int lineMargin = 5;
        int lineHeight = (int) (paint.getFontMetrics().bottom - paint.getFontMetrics().top);
        int y = 0 + lineHeight + lineMargin;
        StringBuilder builder = new StringBuilder();
        builder.append(titles[day]);
        canvas.drawText(builder.toString(), position, y, paint);
        //时间显示
        builder.delete(0, builder.length());
        builder.append(hour);
        builder.append(":");
        if (minute < 10) builder.append("0");
        builder.append(minute);

        y += lineHeight + lineMargin;
        canvas.drawText(builder.toString(), position, y, paint);
        Drawable drawable = getResources().getDrawable(R.drawable.icpoint);
        int startPointX = drawable.getMinimumWidth() / 2;
        // The icon box is placed one line height below the time text, centred on the cursor;
        // drawIcon rescales the icon within it.
        iconBounds.set(position - startPointX, y + lineHeight, startPointX + position, y + lineHeight + drawable.getMinimumHeight());
        int dataIndex = (int) (-scrollOffset / hourWidth);
        dataIndex = Math.max(0, Math.min(dataIndex, hourData.size()));

        drawIcon(canvas, iconBounds, drawable, false);

        //画箭头
        paint.setColor(0xFF009EFF);
        paint.setStrokeWidth(AppUtils.dpToPx(getContext(), 3));
        // The shaft runs from 10 px below the icon to the arrowhead, and the triangle's tip
        // touches the axis at stopY.
        float stopY = getHeight() - bottomMargin;
        float arrowSize = AppUtils.dpToPx(getContext(), 15);
        canvas.drawLine(position, iconBounds.top + iconBounds.height() + 10, position, stopY - arrowSize, paint);
        Path path = new Path();
        path.moveTo(position - arrowSize / 2F, stopY - arrowSize);
        path.lineTo(position + arrowSize / 2F, stopY - arrowSize);
        path.lineTo(position, stopY);
        path.lineTo(position - arrowSize / 2F, stopY - arrowSize);
        path.close();
        canvas.drawPath(path, paint);

    }

    /**
     * 绘制状态提示线段
     *
     * @param canvas
     * @param start
     * @param end
     */
    private void drawStatusTips(Canvas canvas, int start, int end) {
        // Draws dashed boundaries and centred labels for the status spans that overlap the visible
        // hour range [start, end).
        if (statusSpans == null || statusSpans.size() == 0) return;
        final int width = getWidth(), height = getHeight();
        int size = hourData.size();
        int startIdx = -1, endIdx = -1;
        // 查找开始结束状态所在的索引
        for (int i = 0; i < statusSpans.size(); i++) {
            StatusSpan span = statusSpans.get(i);
            if (startIdx == -1 && start >= span.startIdx && start <= span.endIdx) {
                startIdx = i;
            }
            if (end >= span.startIdx && end <= span.endIdx) {
                // When start and end fall in the same span, i is bumped so that the exclusive loop
                // below still draws that span.
                if (startIdx == i) i++;
                endIdx = i;
                break;
            } else if (end == size) {
                endIdx = i + 1;
            }
        }
        if (startIdx != -1 && endIdx != -1) {
            paint.setColor(Color.WHITE);
            paint.setTextSize(titleTextSize);
            paint.setStrokeWidth(1F);
            int firstStart = statusSpans.get(startIdx).startIdx;
            // Content coordinates are used because the canvas is translated by scrollOffset below.
            float startX = firstStart * hourWidth + width / 2;

            canvas.save();
            canvas.translate(scrollOffset, 0);
            // fillPath is the closed polygon left by the last drawFill, so lines and labels show
            // only under the curve.
            canvas.clipPath(fillPath);
            float textBottom = height - bottomMargin - labelOffset;
            if (startIdx == 0) {
                // 画开始边界虚线
                paint.setStyle(Paint.Style.STROKE);
                paint.setPathEffect(dashEffect);
                drawSegment(startX, 0, startX, (height - bottomMargin), canvas, paint);
                paint.setPathEffect(null);
            }
            //绘制从 startIdx 到 endIdx 的状态记录边界
            for (int i = startIdx; i < endIdx; i++) {
                StatusSpan span = statusSpans.get(i);
                String[] titles = span.tip.split("\n");
                // Centre x between the span's start and end hours; lines of a multi-line tip are
                // stacked upward so the last line sits on textBottom.
                float left = width / 2 + (span.endIdx + span.startIdx) * hourWidth / 2F;
                //绘制状态标签文字
                for (int j = 0; j < titles.length; j++) {
                    paint.setStyle(Paint.Style.FILL);
                    canvas.drawText(titles[j], left, textBottom - (titles.length - j - 1) * (titleTextHeight + lineSpacing), paint);
                }
                float endX = startX + (span.endIdx - firstStart) * hourWidth;
                // 画边界虚线
                paint.setStyle(Paint.Style.STROKE);
                paint.setPathEffect(dashEffect);
                drawSegment(endX, 0, endX, (height - bottomMargin), canvas, paint);
                paint.setPathEffect(null);
            }
            canvas.restore();
        } else {
            Log.e("---", "status pos not found");
        }
    }

    /**
     * 画线段
     *
     * @param startX
     * @param startY
     * @param endX
     * @param endY
     * @param canvas
     */
    private void drawSegment(float startX, float startY, float endX, float endY, Canvas canvas, Paint paint) {
        // guidePath is reused so that no Path is allocated per dashed line; the line is drawn as a
        // path so the paint's DashPathEffect applies.
        guidePath.reset();
        guidePath.moveTo(startX, startY);
        guidePath.lineTo(endX, endY);
        canvas.drawPath(guidePath, paint);
    }

    /**
     * 绘制坐标轴
     *
     * @param canvas
     * @param start
     * @param end
     */
    private void drawAxis(Canvas canvas, int start, int end) {
        long startTime = System.currentTimeMillis();
        int width = getWidth();
        //让开始index只能是3的倍数
        int startIdx = start - 2;
        while (startIdx % 3 != 0) {
            startIdx++;
        }

        startIdx = Math.max(0, startIdx);
        int lastIndex = hourData.size() - 1;
        // Clamped to the last index because hourData.get(i) is called for every index up to
        // endIdx.
        int endIdx = Math.min(end, lastIndex);

        // This is a screen coordinate: there is no canvas translate here, unlike drawFill.
        float startX = scrollOffset + width / 2 + startIdx * hourWidth;

        float axisY = getHeight() - bottomMargin;


        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(1F);
        paint.setTextSize(smallTextSize);
        //画坐标轴的线段
        float stopX = endIdx == lastIndex ? lastIndex * hourWidth + scrollOffset + width / 2 : startX + hourWidth * (endIdx - startIdx - 1);
        canvas.drawLine(startX, axisY, stopX, axisY, paint);
        //绘制刻度和文字
        for (int i = startIdx; i <= endIdx; i += 3) {
            float tickX = startX + (i - startIdx) * hourWidth;
            float lineHeight = tickSize * 2;
            if (i % 3 == 0) {
                ForecastData hour = hourData.get(i);
                String label = formatHourLabel(hour.getTime());
                paint.setStyle(Paint.Style.FILL);
                canvas.drawText(label, tickX, smallTextHeight + axisY + tickSize, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            canvas.drawLine(tickX, axisY, tickX, axisY + lineHeight, paint);
        }
        if (debug)
            Log.i(TAG, "kedu time cost:" + (System.currentTimeMillis() - startTime));
        List<Point> hisPoints = new ArrayList<>();
        // Each visible hour whose time string has an entry in historyMap becomes one history point
        // at that hour's tick x.
        for (int i = startIdx; i <= endIdx; i++) {
            float tickX = startX + (i - startIdx) * hourWidth;
            // historyMap is static, so it is shared by every instance of this view. It is keyed by
            // the same time string as ForecastData.
            BleData hisData = historyMap.get(hourData.get(i).getTime());
            if (hisData != null) {
                hisPoints.add(historyToPoint((int) tickX, hisData, minValue, maxValue));
            }
        }
        // A line needs at least two points. Each segment starts with moveTo(prev) and a cubic
        // whose control points are prev and the midpoint, ending on cur.
        if (hisPoints.size() > 1) {
            paint.setColor(0xFF009EFF);
            paint.setStrokeWidth(3F);
            paint.setStyle(Paint.Style.STROKE);

            Path curvePath = new Path();
            curvePath.moveTo(hisPoints.get(0).x, hisPoints.get(0).y);
            //画线段
            Point prev = hisPoints.get(0);

            Path linePath = new Path();
            linePath.moveTo(prev.x, prev.y);
            for (int i = 1; i < hisPoints.size() - 1; i++) {
                Point cur = hisPoints.get(i);
                if (debug) {
                    Log.i(TAG, "prev:" + prev.toString());
                    Log.i(TAG, "cur:" + cur.toString());
                }
                curvePath.moveTo(prev.x, prev.y);
                curvePath.cubicTo(prev.x, prev.y, prev.x + (cur.x - prev.x) / 2, prev.y + (cur.y - prev.y) / 2, cur.x, cur.y);
                prev = cur;
            }
            // The final segment depends on the size of the whole historyData list, not on how many
            // points are visible.
            if (historyData.size() > 2) {
                curvePath.moveTo(prev.x, prev.y);
                Point cur = hisPoints.get(hisPoints.size() - 1);
                curvePath.cubicTo(prev.x, prev.y, prev.x + (cur.x - prev.x) / 2, prev.y + (cur.y - prev.y) / 2, cur.x, cur.y);
            }
            curvePath.close();
            linePath.close();
            canvas.drawPath(curvePath, paint);
            if (debug)
                Log.i(TAG, "history time cost:" + (System.currentTimeMillis() - startTime));
        }
    }


    /**
     * Runs a linear scan that formats each record's time as yyyyMMddHH and returns the first
     * match. It returns null on an empty list or when nothing matches, and runs on the UI thread
     * from notifyHourChange.
     */
    final BleData findHistoryByHour(String time) {
        long start = System.currentTimeMillis();
        if (historyData == null || historyData.size() == 0) return null;
        for (BleData data : historyData) {
            String sTime = DateFormat.format("yyyyMMddHH", data.getTime()).toString();
            if (sTime.equals(time)) {
                return data;
            }
        }
        if (debug)
            Log.i(TAG, "getBleData time cost:" + (System.currentTimeMillis() - start));
        return null;
    }

    /**
     * 小时格式化
     *
     * @param date
     * @return
     */
    private String formatHourLabel(String date) {
        String label = "";
        try {
            StringBuilder builder = new StringBuilder();
            // Only the last two characters are read as the hour. For example, a string ending in
            // "15" gives the afternoon prefix and 3, "19" gives the evening prefix and 7, and "12"
            // stays in the morning bucket as 12. A short or non-numeric string gives "".
            int hour = Integer.valueOf(date.substring(date.length() - 2));
            if (hour > 18) {
                builder.append("晚上").append(hour - 12).append("时");
            } else if (hour > 12) {
                builder.append("下午").append(hour - 12).append("时");
            } else if (hour < 6) {
                builder.append("凌晨").append(hour).append("时");
            } else {
                builder.append("上午").append(hour).append("时");
            }

            label = builder.toString();
        } catch (Exception e) {
            Log.e("---", "time not correct");
        }
        return label;
    }

    /**
     * 填充曲线
     *
     * @param canvas
     */
    private void drawFill(Canvas canvas, int start, int end) {
        int size = hourData.size();
        if (size < 2) return;
        // Widens the range to at least two hours, first by moving end forward and then by moving
        // start back, because buildCurve draws nothing for fewer than two points.
        while (end - start < 2 && end < size) {
            end++;
        }
        while (end - start < 2 && start >= 0) {
            start--;
        }
        buildCurve(fillPath, minValue, maxValue, start, end);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1F);
        paint.setColor(0x8FC8C7CC);

        canvas.save();
        canvas.translate(scrollOffset, 0);
        // The outline is stroked before the path is closed, so it follows only the curve and not
        // the bottom edge.
        canvas.drawPath(fillPath, paint);

        Point firstPoint = hourToPoint(start, hourData.get(start), minValue, maxValue);
        Point lastPoint = hourToPoint(end - 1, hourData.get(end - 1), minValue, maxValue);
        // Drops to the axis under the last and first points and closes the shape. fillPath keeps
        // this closed shape after this method, and drawStatusTips clips to it.
        fillPath.lineTo(lastPoint.x, getHeight() - bottomMargin);
        fillPath.lineTo(firstPoint.x, getHeight() - bottomMargin);
        fillPath.close();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.LTGRAY);
        canvas.drawPath(fillPath, paint);
        paint.setShader(null);

        canvas.clipPath(fillPath);

        canvas.restore();

    }

    /**
     * 构建曲线
     *
     * @param path
     * @param min
     * @param max
     */
    private void buildCurve(Path path, float min, float max, int start, int end) {
        path.reset();

        // Covers the points [start, end) and returns an empty path when there are fewer than two.
        if (hourData.size() < 2 || (end - start) < 2) return;
        Point preStart = hourToPoint(start, hourData.get(start), min, max);
        Point preD = hourToPoint(start, hourData.get(start), min, max);
        Point curD = hourToPoint(start + 1, hourData.get(start + 1), min, max);

        // Tangent scale: each control point is offset by 0.11 times the vector between a point's
        // neighbours. With hours 45 px apart on flat data, a control point sits 2*45*0.11 = 9.9 px
        // from its end point.
        final float controlOffset = 0.11f;
        float startControlX = preStart.x + (preD.x - preStart.x) * controlOffset;
        float startControlY = preStart.y + (preD.y - preStart.y) * controlOffset;
        float endControlX = preD.x - (curD.x - preD.x) * controlOffset;
        float endControlY = preD.y - (curD.y - preD.y) * controlOffset;
        path.moveTo(preD.x, preD.y);
        // preStart and preD are the same point here, so this first cubic has zero length and only
        // starts the path at the first point.
        path.cubicTo(startControlX, startControlY, endControlX, endControlY, preD.x, preD.y);

        Point preC;

        // Segment i runs from point i-1 to point i. The tangent at i-1 uses the points at i-2 and
        // i (i-2 is clamped to start on the first pass), and the tangent at i uses the points at
        // i-1 and i+1.
        for (int i = start + 1; i < end - 1; i++) {
            if (i == start + 1) {
                preStart = hourToPoint(start, hourData.get(start), min, max);
            } else {
                preStart = hourToPoint(i - 2, hourData.get(i - 2), min, max);
            }
            preD = hourToPoint(i - 1, hourData.get(i - 1), min, max);
            preC = hourToPoint(i, hourData.get(i), min, max);
            curD = hourToPoint(i + 1, hourData.get(i + 1), min, max);
            startControlX = preD.x + (preC.x - preStart.x) * controlOffset;
            startControlY = preD.y + (preC.y - preStart.y) * controlOffset;
            endControlX = preC.x - (curD.x - preD.x) * controlOffset;
            endControlY = preC.y - (curD.y - preD.y) * controlOffset;
            path.cubicTo(startControlX, startControlY, endControlX, endControlY, preC.x, preC.y);
        }
        // The last segment, from end-2 to end-1, takes its outgoing tangent from end-3 when there
        // is one; its end tangent uses only the last two points.
        if (end - start > 3) {
            preStart = hourToPoint(end - 3, hourData.get(end - 3), min, max);
        } else {
            preStart = hourToPoint(end - 2, hourData.get(end - 2), min, max);
        }
        preD = hourToPoint(end - 2, hourData.get(end - 2), min, max);
        curD = hourToPoint(end - 1, hourData.get(end - 1), min, max);
        startControlX = preD.x + (curD.x - preStart.x) * controlOffset;
        startControlY = preD.y + (curD.y - preStart.y) * controlOffset;
        endControlX = curD.x - (curD.x - preD.x) * controlOffset;
        endControlY = curD.y - (curD.y - preD.y) * controlOffset;
        path.cubicTo(startControlX, startControlY, endControlX, endControlY, curD.x, curD.y);


    }

    private void drawIcon(Canvas canvas, Rect bounds, Drawable icon, boolean isSmall) {
        // The icon is drawn two hours wide (one hour when small), with its height kept at the
        // intrinsic aspect ratio and centred on the bounds.
        float width = isSmall ? hourWidth : 2F * hourWidth;
        float height = width * icon.getIntrinsicHeight() / icon.getIntrinsicWidth();
        icon.setBounds((int) (bounds.centerX() - (width / 2F)), (int) (bounds.centerY() - (height / 2F)),
                (int) (width / 2F + bounds.centerX()), (int) ((height / 2F) + bounds.centerY()));
        icon.draw(canvas);
    }

    @Override
    protected void onAttachedToWindow() {
        // running becomes true only inside run, so a sampler started but not yet running counts as
        // not running and is replaced.
        if (sampler == null || !sampler.running) {
            startSampling(linePath);
        }
        super.onAttachedToWindow();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Removes any posted PointIndexUpdater so that a result computed for this view is not
        // applied after detach.
        handler.removeCallbacksAndMessages(null);
        if (pointIndex != null) {
            pointIndex.clear();
            pointIndex = null;
        }
        super.onDetachedFromWindow();
    }

    /**
     * 将数据点转换为坐标点
     *
     * @param index
     * @param hour
     * @param min
     * @param max
     * @return
     */
    private Point hourToPoint(int index, ForecastData hour, float min, float max) {
        double value = getHourValue(hour);
        // A content x coordinate. For example, width 1080, hourWidth 45 and index 4 give 540 + 180
        // = 720.
        int x = (int) (getWidth() / 2 + index * hourWidth);
        float bottomPos = getHeight() - chartBottomPadding;
        // The vertical mapping puts value min at bottomPos (height minus chartBottomPadding) and
        // value max at minChartHeight from the top. For example, with height 600, bottomPos 520,
        // minChartHeight 200, min 10 and max 30, a value of 20 maps to 520 - 10*320/20 = 360. When
        // max equals min every value is min, and the flat line lies at bottomPos.
        int y = (int) (bottomPos - ((value - min) * (bottomPos - minChartHeight) / (max > min ? max - min : 1)));

        return new Point(x, y);
    }

    /**
     * Uses the same vertical mapping as hourToPoint, but the caller supplies x; drawAxis passes a
     * screen x.
     */
    private Point historyToPoint(int x, BleData hisData, float min, float max) {
        double value = getHistoryValue(hisData);
        float bottomPos = getHeight() - chartBottomPadding;
        double correctValue = (value - min) * (bottomPos - minChartHeight) / (max > min ? max - min : 1);
        if (debug)
            Log.i(TAG, "his y:" + correctValue);
        return new Point(x, (int) (bottomPos - correctValue));
    }

    private double getHourValue(ForecastData hour) {
        double value = 0;
        switch (showType) {
            case TEMP:
                value = hour.getTmp();
                break;
            case AQI:
                value = hour.getUvg();
                break;
            case HUM:
                value = hour.getRh();
                break;
            case WIND:
                value = hour.getP();
                break;
        }
        return value;
    }

    /**
     * Every field is a string parsed here, so a null string throws NullPointerException and a
     * non-numeric one throws NumberFormatException. The pressure value is divided by 100, so
     * 101325 becomes 1013.25.
     */
    private double getHistoryValue(BleData data) {
        double value = 0;
        switch (showType) {
            case TEMP:
                value = Double.parseDouble(data.getTemp());
                break;
            case AQI:
                value = Double.parseDouble(data.getUvi());
                break;
            case HUM:
                value = Double.parseDouble(data.getHumidity());
                break;
            case WIND:
                value = ((Double.parseDouble(data.getPressure()) / 100.0d));
                break;
        }
        return value;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Point positions depend on width and height, so both curves and the sampled points must
        // be rebuilt when the size changes.
        rebuildPaths();
        super.onSizeChanged(w, h, oldw, oldh);
    }


    /**
     * Instance initializers run before the constructor body, so this listener already exists when
     * init passes it to the GestureDetector.
     */
    private GestureDetector.SimpleOnGestureListener gestureListener = new HourGestureListener(this);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With no data, returning false lets the touch go to other views.
        if (hourData == null || hourData.size() == 0) {
            return false;
        } else {

            return gestureDetector.onTouchEvent(event);
        }
    }

    @Override
    public void computeScroll() {
        // Called during drawing; while the scroller animates, each step moves the chart, asks for
        // another frame and checks whether the hour under the cursor changed.
        if (scroller.computeScrollOffset()) {
            scrollOffset = scroller.getCurrX();
            invalidate();
            notifyHourChange();
        }
        super.computeScroll();
    }

    /**
     * 通知小时变化
     */
    final void notifyHourChange() {
        if (hourData == null) {
            return;
        }
        // The hour under the cursor is clamped to [0, size-1]; for example, scrollOffset -91 with
        // hourWidth 45 gives index 2. The size check below fails only for an empty list.
        int idx = Math.max(0, Math.min((int) (-scrollOffset / hourWidth), hourData.size() - 1));
        if (idx != selectedIndex) {
            selectedIndex = idx;
            if (hourChangeListener != null && hourData.size() > idx) {
                hourChangeListener.onHourChanged(selectedIndex, hourData.get(selectedIndex), findHistoryByHour(hourData.get(selectedIndex).getTime()));
            }
        }
    }

    private void startSampling(Path path) {
        if (sampler != null) {
            // cancel only sets a flag; the old thread stops at its next loop check and does not
            // post a result.
            sampler.cancel();
        }
        sampler = new PathSampler(path);
        sampler.start();
    }

    /**
     * 把文字绘制在区域中间
     *
     * @param text
     * @param canvas
     * @param interestRect
     * @param paint
     */
    protected void drawTextInRect(String text, Canvas canvas, Rect interestRect, Paint paint) {
        if (TextUtils.isEmpty(text)) {
            return;
        }
        Paint.FontMetrics fontMetrics = paint.getFontMetrics();
        // The text is centred horizontally on centerX, which works because init set the paint to
        // centre alignment.
        float textWidth = interestRect.centerX();

        // Baseline for vertical centring. For example, rect top 0 and bottom 100 with font top -30
        // and bottom 8 give (100 - 38)/2 + 30 = 61.
        float textHeight = interestRect.top
                + (interestRect.bottom - interestRect.top - fontMetrics.bottom + fontMetrics.top) / 2F
                - fontMetrics.top;


        canvas.save();
        canvas.clipRect(interestRect);
        canvas.drawText(text, textWidth, textHeight, paint);
        canvas.restore();
    }

    private static class IconSpan {
        int startIdx;
        int endIdx;
        Drawable icon;

        String text;

        public IconSpan() {
        }

        public IconSpan(int startIdx, int endIdx, Drawable icon, String text) {
            this.startIdx = startIdx;
            this.endIdx = endIdx;
            this.icon = icon;
            this.text = text;
        }

        @Override
        public String toString() {
            return "MWeatherRes{" +
                    "startIdx=" + startIdx +
                    ", endIdx=" + endIdx +
                    '}';
        }
    }

    private static class StatusSpan {
        int startIdx;
        int endIdx;
        String tip;

        /**
         * Splits the tip onto two lines: after three characters when it is longer than 3 and the
         * third character is a digit, otherwise after two. For example, "AB1C" becomes "AB1\nC",
         * "AB1" becomes "AB\n1" and "AB" becomes "A\nB". Null or one-character tips stay as they
         * are.
         */
        public StatusSpan(int startIdx, int endIdx, String tip) {
            this.startIdx = startIdx;
            this.endIdx = endIdx;
            if (!TextUtils.isEmpty(tip)) {
                if (tip.length() > 2) {
                    if (tip.length() > 3 && '0' <= tip.charAt(2) && tip.charAt(2) <= '9') {
                        tip = tip.substring(0, 3) + "\n" + tip.substring(3);
                    } else {
                        tip = tip.substring(0, 2) + "\n" + tip.substring(2);
                    }
                } else if (tip.length() == 2) {
                    tip = tip.charAt(0) + "\n" + tip.charAt(1);
                }
            }
            this.tip = tip;
        }

        public StatusSpan() {
        }

        @Override
        public String toString() {
            return "MStatus{" +
                    "startIdx=" + startIdx +
                    ", endIdx=" + endIdx +
                    ", tip='" + tip + '\'' +
                    '}';
        }
    }

    /**
     * Walks a path on a background thread and records one y for each integer x, then hands the
     * table to the UI thread.
     */
    class PathSampler extends Thread {
        final HourStatusView hourView = HourStatusView.this;
        Path path;
        /**
         * Volatile because cancel is called from the UI thread while run reads the flag in its
         * loop.
         */
        volatile boolean cancelled = false;
        boolean running = false;

        PathSampler(Path path) {
            this.path = path;
        }

        void cancel() {
            cancelled = true;
        }

        @Override
        public void run() {
            // Returns without setting running when there is no data.
            if (hourData == null || hourData.size() == 0) return;
            running = true;
            try {

                long start = SystemClock.elapsedRealtime();
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                // Sized by the whole content width, which is the view width plus all hours, since
                // the path x values are content coordinates.
                SparseIntArray array = new SparseIntArray((int) (getWidth() + hourWidth * hourData.size()));
                PathMeasure measure = new PathMeasure(path, false);
                float step = 1;
                float measureLength = measure.getLength();
                float[] pointArr = new float[2];
                // Steps along the path 1 px at a time and keeps only the first y seen for each x;
                // the zero-length first segment adds nothing.
                for (float i = 0; !cancelled && i < measureLength; i += step) {
                    measure.getPosTan(i, pointArr, null);
                    int x = (int) pointArr[0];
                    int y = (int) pointArr[1];
                    if (array.get(x, -1) == -1) {
                        array.put(x, y);
                    }
                }
                Log.d("---", "calc Path point cost time -> " + (SystemClock.elapsedRealtime() - start) + "ms");
                // Only an uncancelled result is posted, through the main-looper handler, so a
                // replaced sampler cannot overwrite newer data.
                if (!cancelled) {
                    handler.post(new PointIndexUpdater(this, array));
                }
            } finally {
                // Cleared in finally so that running also drops back after an exception, letting
                // onAttachedToWindow start a new sampler.
                running = false;
            }
        }
    };


}
