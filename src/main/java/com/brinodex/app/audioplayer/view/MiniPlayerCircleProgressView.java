/*
 * Draws a small circular progress indicator: a full ring plus an arc that starts at the top and
 * sweeps clockwise in proportion to a percentage. Paints and geometry are fixed at construction,
 * and the arc color is picked by dark or light theme. setSwipeDegree updates the sweep and
 * triggers a redraw through onDraw.
 */
package com.brinodex.app.audioplayer.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import app.base.ColorIds;

import app.util2.ThemeColors;

public class MiniPlayerCircleProgressView extends View {
	private final Context context;
	private Paint backgroundPaint;
	private Paint progressPaint;
	private float strokeWidth;
	private float sweepDegree;
	private float radius;
	private RectF arcBounds;

	public MiniPlayerCircleProgressView(Context context, @Nullable AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MiniPlayerCircleProgressView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		this.context = context;
		initPaints();
	}

	private void initPaints() {
		progressPaint = new Paint();
		progressPaint.setColor(ContextCompat.getColor(context, ColorIds.miniPlayerCircle));
		strokeWidth = ThemeColors.dpToPx(context, 2.0f);
		progressPaint.setStrokeWidth(strokeWidth);
		progressPaint.setDither(true);
		progressPaint.setAntiAlias(true);
		progressPaint.setStyle(Paint.Style.STROKE);

		radius = ThemeColors.dpToPx(context, 11.5f);

		backgroundPaint = new Paint();
		backgroundPaint.setStyle(Paint.Style.STROKE);
		boolean isDarkMode = ThemeColors.isDarkTheme(context);
		backgroundPaint.setColor(ContextCompat.getColor(context, isDarkMode ? ColorIds.miniPlayerArcDark : ColorIds.miniPlayerArcLight));
		backgroundPaint.setDither(true);
		backgroundPaint.setAntiAlias(true);
		backgroundPaint.setStrokeWidth(ThemeColors.dpToPx(context, 2.0f));
		// The bounds are inset by half the stroke width so the stroke, centered on the path, stays
		// inside the view. With radius 11.5dp and stroke 2dp, the box runs from 1dp to 24dp on
		// each axis.
		arcBounds = new RectF(strokeWidth / 2, strokeWidth /2, radius * 2 + strokeWidth/2, radius * 2 + strokeWidth/2);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The full ring uses progressPaint and is drawn first, so the arc in backgroundPaint
		// appears on top of it.
		canvas.drawCircle(radius + strokeWidth/2, radius + strokeWidth/2, radius, progressPaint);
		canvas.drawArc(arcBounds, -90, sweepDegree, false, backgroundPaint);
	}

	public void setSwipeDegree(float f) {
		// Converts a percentage to degrees: 25 gives 90 and 100 gives a full circle. Values are
		// not clamped.
		sweepDegree = (f / 100) * 360;
		invalidate();
	}
}
