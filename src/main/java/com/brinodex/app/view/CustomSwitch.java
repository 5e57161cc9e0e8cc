/*
 * Self-drawn pill-shaped on/off switch. onSizeChanged stores the size, and onDraw paints a rounded
 * track in currentColor, the on/off labels faded by progress, and a white thumb whose x position
 * follows progress from 0 (off) to 1 (on). A tap, taken from ACTION_UP, starts a 500 ms progress
 * animation and a parallel colour animation, flips isChecked and reports the new state to the
 * listener. setChecked sets state, colour and progress at once, with no animation and no listener
 * call.
 */
package com.brinodex.app.view;

import android.animation.Animator;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import app.base.StyleableIds;

/**
 * Custom switch
 */
public class CustomSwitch extends View implements
        ValueAnimator.AnimatorUpdateListener,
        Animator.AnimatorListener {

    private final String onText;
    private final String offText;
    private final int closedColor;
    private int width;
    private int height;
    private Paint trackPaint;
    private Paint onTextPaint;
    private Paint offTextPaint;
    private Paint thumbPaint;
    /**
     * Thumb position and label fade, from 0 (off) to 1 (on); written by the progress animator or
     * by setChecked.
     */
    private float progress;
    private ValueAnimator animator;
    /**
     * Tracks only the progress animator through the listener callbacks; taps are ignored while it
     * is true.
     */
    private boolean isAnimating;
    private int openColor;
    private int currentColor;
    private CheckedChangeListener checkedListener;
    private boolean isChecked;

    public interface CheckedChangeListener {
        void onCheckedChanged(boolean checked);
    }

    public CustomSwitch(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Attributes the layout does not set fall back to green for on and gray for off; the
        // labels may be null and are then skipped when drawing.
        TypedArray array = context.obtainStyledAttributes(attrs, StyleableIds.customSwitch);
        onText = array.getString(StyleableIds.customSwitchOnText);
        offText = array.getString(StyleableIds.customSwitchOffText);
        openColor = array.getColor(StyleableIds.customSwitchOpenColor, Color.GREEN);
        closedColor = array.getColor(StyleableIds.customSwitchClosedColor, Color.GRAY);
        currentColor = closedColor;
        array.recycle();
        initPaints();
    }

    private void drawTrack(Canvas canvas) {
        Path path = new Path();
        // Builds a pill shape: the left arc sweeps 180° from the bottom (90°) through the left
        // side of a height×height square, and the right arc sweeps from the top (270°) through the
        // square's right side at the far end. For example, with width 100 and height 40, the caps
        // lie in 0..40 and 60..100.
        RectF rectF = new RectF(0, 0, height, height);
        path.arcTo(rectF, 90, 180);
        rectF.left = width - height;
        rectF.right = width;
        path.arcTo(rectF, 270, 180);
        path.close();
        trackPaint.setColor(currentColor);
        canvas.drawPath(path, trackPaint);
        onTextPaint.setTextSize(height/2f);
        offTextPaint.setTextSize(height/2f);
        Paint.FontMetrics fontMetrics = onTextPaint.getFontMetrics();
        // Puts the baseline 30% of the font's full height below the middle; with height 40, the
        // text size is 20 and textY ≈ 20 + 0.3 × lineHeight.
        int textY = (int) (height/2 + ((fontMetrics.bottom - fontMetrics.top) * 0.30));
        if (onText != null && !"".equals(onText)) {
            // The on label fades in as progress rises and the off label fades out; at progress 0.5
            // both are drawn at alpha 127.
            onTextPaint.setAlpha((int) (progress*255));
            canvas.drawText(onText, width*0.4f, textY, onTextPaint);
        }
        if (offText != null && !"".equals(offText)) {
            offTextPaint.setAlpha((int) ((1.0f-progress)*255));
            canvas.drawText(offText, width*0.6f, textY, offTextPaint);
        }
    }

    private void drawThumb(Canvas canvas) {
        // The thumb centre travels from height/2 to width − height/2; with width 100 and height 40
        // it moves from 20 to 80, with radius 13.3.
        canvas.drawCircle(height/2f + (width-height)*progress, height/2f, height/3f, thumbPaint);
    }

    private void initPaints() {
        trackPaint = new Paint();
        trackPaint.setAntiAlias(true);
        trackPaint.setDither(true);
        trackPaint.setColor(Color.GRAY);
        onTextPaint = new Paint();
        onTextPaint.setAntiAlias(true);
        onTextPaint.setDither(true);
        onTextPaint.setStyle(Paint.Style.FILL);
        onTextPaint.setColor(Color.WHITE);
        onTextPaint.setTextAlign(Paint.Align.CENTER);
        offTextPaint = new Paint();
        offTextPaint.setAntiAlias(true);
        offTextPaint.setDither(true);
        offTextPaint.setStyle(Paint.Style.FILL);
        offTextPaint.setColor(Color.WHITE);
        offTextPaint.setTextAlign(Paint.Align.CENTER);
        thumbPaint = new Paint();
        thumbPaint.setColor(Color.WHITE);
        thumbPaint.setAntiAlias(true);
        thumbPaint.setDither(true);
    }

    private void onColorUpdate(ValueAnimator anm) {
        // Only stores the colour; the redraw comes from the progress animator's invalidate, which
        // runs for the same 500 ms.
        currentColor = (Integer) anm.getAnimatedValue();
    }

    private void animateOff() {
        animator = ValueAnimator.ofFloat(1.0f, 0);
        animator.setDuration(500);
        animator.addUpdateListener(CustomSwitch.this);
        animator.addListener(CustomSwitch.this);
        animator.start();
        animateColor();
    }

    private void animateColor() {
        // Reads isChecked before onTouchEvent flips it, so true means a change from on to off:
        // from openColor to closedColor.
        int initColor = isChecked? openColor : closedColor;
        int endColor = isChecked? closedColor : openColor;
        ValueAnimator colorAnim = ValueAnimator.ofObject(new ArgbEvaluator(), initColor, endColor);
        colorAnim.setDuration(500);
        colorAnim.addUpdateListener(CustomSwitch.this::onColorUpdate);
        colorAnim.start();
    }

    private void animateOn() {
        animator = ValueAnimator.ofFloat(0, 1.0f);
        animator.setDuration(500);
        animator.addUpdateListener(CustomSwitch.this);
        animator.addListener(CustomSwitch.this);
        animator.start();
        animateColor();
    }

    public boolean isChecked() {
        return isChecked;
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        isAnimating = false;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        isAnimating = false;
    }

    @Override
    public void onAnimationRepeat(Animator animator) {
        isAnimating = true;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        isAnimating = true;
    }

    @Override
    public void onAnimationUpdate(ValueAnimator animation) {
        progress = (float) animation.getAnimatedValue();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawTrack(canvas);
        drawThumb(canvas);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true for ACTION_DOWN claims the gesture, so the later ACTION_UP is
                // delivered here.
                break;
            case MotionEvent.ACTION_UP:
                if (isAnimating) {
                    return true;
                }
                // The animation starts before isChecked flips, because animateColor chooses its
                // direction from the old value.
                if (isChecked) {
                    animateOff();
                    isChecked = false;
                    if (checkedListener != null) {
                        checkedListener.onCheckedChanged(false);
                    }
                } else {
                    animateOn();
                    isChecked = true;
                    if (checkedListener != null) {
                        checkedListener.onCheckedChanged(true);
                    }
                }
                break;
            default:
                return super.onTouchEvent(event);
        }
        return true;
    }

    public void setChecked(boolean value) {
        // Cancels no running animator; the next animation update overwrites progress, while colour
        // updates continue to change currentColor.
        isChecked = value;
        if (isChecked) {
            currentColor = openColor;
            progress = 1.0f;
        } else {
            currentColor = closedColor;
            progress = 0.0f;
        }
        invalidate();
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        checkedListener = listener;
    }

    public void setOpenColor(int color) {
        openColor = color;
        // Reapplies the current state so the new on colour shows at once when the switch is on.
        setChecked(isChecked);
    }
}
