/*
 * Custom View that draws an animated spinner of 15 dots on a circle in three repeating colors.
 * onMeasure makes the view square and lays out the dots. onDraw computes a looping progress from
 * the animation clock, rotates the canvas, moves each dot by a staggered, eased offset, and keeps
 * invalidating itself while running. start, stop and reset drive the clock, and the elapsed time
 * is kept so a stopped animation resumes where it paused.
 */
package com.ixbevo.ui;

import android.animation.TimeInterpolator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AnimationUtils;

import com.ixbevo.weatheron.R;

public class CircleProgress extends View {

	/**
	 * Used as the angle in degrees between neighbouring dots: 15 dots × 24° covers the full 360°.
	 */
	private static final int SPOKE_COUNT = 24;
	private static final int COLOR_COUNT = 3;
	private static final int DOT_COUNT = 15;
	private static final int COLOR_1 = 0xFFE5282C;
	private static final int COLOR_2 = 0xFF1F909A;
	private static final int COLOR_3 = 0xFFFC9E12;

	private TimeInterpolator interpolator = new EaseInOutCubicInterpolator();
	private final double degToRad = Math.PI / 180.0;

	private int size;
	private boolean running = false;
	private Point center = new Point();
	private Dot[] dots;
	private int dotRadius;
	private Paint paint;

	private int[] colors;

	private long startTime;
	private long elapsedTime;
	/**
	 * Length of one animation cycle in milliseconds; getProgress wraps the elapsed time by it.
	 */
	private long duration = 3600;

	public CircleProgress(Context context) {
		super(context);
		initAttributes(null, 0);
	}

	public CircleProgress(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(attrs, 0);
	}

	public CircleProgress(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initAttributes(attrs, defStyle);
	}

	private void initAttributes(AttributeSet attrs, int defStyle) {
		dots = new Dot[DOT_COUNT];

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.FILL);

		// XML attributes can override the colors, and any missing one falls back to its built-in
		// default. The TypedArray is recycled as soon as it has been read.
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CircleProgress, defStyle, 0);
		int color1 = a.getColor(R.styleable.CircleProgress_color1, COLOR_1);
		int color2 = a.getColor(R.styleable.CircleProgress_color2, COLOR_2);
		int color3 = a.getColor(R.styleable.CircleProgress_color3, COLOR_3);
		a.recycle();

		colors = new int[] { color1, color2, color3 };
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// getDefaultSize takes the spec size for AT_MOST and EXACTLY and the default dimension for
		// UNSPECIFIED. The smaller side is used, so the spinner stays square.
		int defaultSize = getResources().getDimensionPixelSize(R.dimen.default_circle_view_size);
		int width = getDefaultSize(defaultSize, widthMeasureSpec);
		int height = getDefaultSize(defaultSize, heightMeasureSpec);
		size = Math.min(width, height);
		setMeasuredDimension(size, size);
		center.set(size / 2, size / 2);
		// Dot positions depend on size, so they are rebuilt here; any scale set earlier by
		// setRadius is replaced by 1 on the next measure.
		layoutDots(1f);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.save();
		canvas.translate(center.x, center.y);

		float progress = getProgress();

		// rotate the whole circle as the animation progresses
		canvas.rotate(36f * progress);

		for (int i = 0; i < DOT_COUNT; i++) {
			paint.setColor(dots[i].color);
			// A dot with eased value a is drawn at (x, y)·(1 − 2a). At a = 0 it stays in place, at
			// 0.5 it sits at the center, and at 1 it is mirrored to the opposite side.
			float xSide = dots[i].x * 2;
			float ySide = dots[i].y * 2;
			float alpha = getDotAlpha(i, progress);
			canvas.drawCircle(dots[i].x - xSide * alpha, dots[i].y - ySide * alpha, dotRadius, paint);
		}
		canvas.restore();

		// While running, each frame schedules the next one, until stop clears the flag.
		if (running) {
			postInvalidate();
		}
	}

	private void layoutDots(float scale) {
		// The circle radius is a third of the view size times the scale, and the dot radius is a
		// twelfth of that. For example, size 300 gives circleRadius 100 and dotRadius 8, by
		// integer division.
		int circleRadius = (int) ((size / 3) * scale);
		dotRadius = circleRadius / (COLOR_COUNT * 4);

		for (int i = 0; i < DOT_COUNT; i++) {
			// Dot 0 sits at the top, at (0, −r). With x = −sin and y = −cos, and y growing
			// downward, each later dot lies 24° further counterclockwise on screen.
			float x = -(float) Math.sin(i * (SPOKE_COUNT * degToRad)) * circleRadius;
			float y = -(float) Math.cos(i * (SPOKE_COUNT * degToRad)) * circleRadius;
			Dot dot = new Dot(x, y, colors[i % COLOR_COUNT]);
			dots[i] = dot;
		}
	}

	/**
	 * While running, the elapsed time is refreshed from the animation clock; when stopped, the
	 * last value is reused, so the frame freezes. For example, 5400 ms with a duration of 3600
	 * gives 1.5 % 1 = 0.5.
	 */
	private float getProgress() {
		if (running) {
			elapsedTime = AnimationUtils.currentAnimationTimeMillis() - startTime;
		}
		return ((float) elapsedTime / duration) % 1.0f;
	}

	/**
	 * Dot n starts moving at progress n·0.044 and finishes a third of a cycle later, with the raw
	 * value clamped to 0..1 before easing. For example, dot 5 at progress 0.42 gives (0.42 −
	 * 0.22)·3 = 0.6. Dot 14 starts near 0.616 and is done near 0.95, before the cycle wraps.
	 */
	private float getDotAlpha(int dotNumber, float progress) {
		float dotTime = dotNumber * 0.044000003f;
		float alpha = (progress - dotTime) * 3;
		if (alpha < 0) {
			alpha = 0f;
		} else if (alpha > 1) {
			alpha = 1f;
		}
		return interpolator.getInterpolation(alpha);
	}

	public void start() {
		// Elapsed time is wrapped into one cycle and the start time is moved back by it, so a
		// restart continues from the same frame.
		elapsedTime %= duration;
		startTime = AnimationUtils.currentAnimationTimeMillis() - elapsedTime;
		running = true;
		postInvalidate();
	}

	/**
	 * Stops the clock and zeroes the elapsed time, then redraws so the dots return to their
	 * starting positions.
	 */
	public void reset() {
		stop();
		elapsedTime = 0;
		postInvalidate();
	}

	public void stop() {
		running = false;
	}

	public void setInterpolator(TimeInterpolator interpolator) {
		this.interpolator = interpolator;
	}

	/**
	 * Takes effect on the next frame, since getProgress divides by the current value.
	 */
	public void setDuration(long duration) {
		this.duration = duration;
	}

	/**
	 * Scales the circle's radius (a third of the view size) by {@code rScale}.
	 * 
	 * @param rScale
	 *            scale
	 */
	public void setRadius(float rScale) {
		// Stopping first keeps the elapsed time from the last drawn frame, so start resumes from
		// there once the dots have been rebuilt at the new scale.
		stop();
		layoutDots(rScale);
		start();
	}

	/**
	 * A dot's resting offset from the view center, with its fill color; onDraw moves the dot along
	 * the line through the center from here.
	 */
	static class Dot {
		int color;
		float x;
		float y;

		Dot(float x, float y, int color) {
			this.x = x;
			this.y = y;
			this.color = color;
		}
	}

}
