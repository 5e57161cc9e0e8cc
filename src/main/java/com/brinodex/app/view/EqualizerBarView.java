/*
 * Single animated bar centred vertically in the padded area, coloured for the dark or light theme
 * at construction. onSizeChanged works out the bar width, usable height and a 20% minimum step,
 * then draws one frame. While animating, updateBar runs every 20 ms on the handler of the
 * constructing thread's looper: after reaching a target it picks a random new one in [step,
 * viewHeight) and a random divisor of 2..6, then closes gap/divisor of the distance each tick, at
 * least 1 pixel, so the bar eases toward each target.
 */
package com.brinodex.app.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import app.base.ColorIds;

import java.util.Random;

import app.util2.ThemeColors;

public class EqualizerBarView extends View {

    private final Handler handler;
    private final Runnable updateTask;
    private final Paint barPaint;
    private int viewHeight;
    private int paddingTop = 0;
    private int barWidth;
    private int barHeight = 0;
    private int targetHeight = 0;
    private int step;
    private final Random random;
    private boolean isAnimating = false;
    private int speedFactor;

    public EqualizerBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The theme is read once here; a later theme switch leaves this bar's colour unchanged.
        boolean isDarkTheme = ThemeColors.isDarkTheme(context);

        int color = ContextCompat.getColor(context, isDarkTheme? ColorIds.equalizerBarDark : ColorIds.equalizerBarLight);

        barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        barPaint.setColor(color);
        barPaint.setStyle(Paint.Style.FILL);

        handler = new Handler(Looper.myLooper());
        updateTask = EqualizerBarView.this::updateBar;
        random = new Random();
    }

    private void updateBar() {
        int growFactor;
        if (barHeight == targetHeight) {
            targetHeight = (step + (int)((viewHeight - step) * random.nextFloat()));
            // When not animating the divisor is 1, so a resize jumps the bar to its new target in
            // a single step.
            growFactor = isAnimating? random.nextInt(5) + 2 : 1;
            speedFactor = growFactor;
        }
        if (targetHeight > barHeight) {
            growFactor = (targetHeight - barHeight) / speedFactor;
            // For example, a target of 60 reached from 0 with divisor 3 gives heights 20, 33, 42,
            // …, with the step never dropping below 1.
            barHeight += Math.max(growFactor, 1);
        } else {
            growFactor = (barHeight - targetHeight) / speedFactor;
            barHeight -= Math.max(growFactor, 1);
        }
        invalidate();
        if (isAnimating) {
            handler.postDelayed(updateTask, 20);
        }
    }

    public void stopAnimation() {
        isAnimating = false;
        handler.removeCallbacks(updateTask);
    }

    public void startAnimation() {
        isAnimating = true;
        // Removing the pending task first ensures only one update loop runs however often this is
        // called.
        handler.removeCallbacks(updateTask);
        handler.postDelayed(updateTask,20);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int startX = getPaddingLeft();
        int endX = startX + barWidth;
        // Splits the unused height equally above and below; with viewHeight 100 and barHeight 60,
        // the bar spans paddingTop+20 to paddingTop+80.
        int totalPadding = viewHeight - barHeight;
        int startY = paddingTop + totalPadding / 2;
        int endY = startY + barHeight;
        canvas.drawRect(startX, startY, endX, endY, barPaint);
    }

    @Override
    protected void onSizeChanged(int newWidth, int newHeight, int oldWidth, int oldHeight) {
        super.onSizeChanged(newWidth, newHeight, oldWidth, oldHeight);
        paddingTop = getPaddingTop();
        int paddingBottom = getPaddingBottom();
        int paddingLeft = getPaddingLeft();
        int paddingRight = getPaddingRight();
        int horizontalPadding = paddingLeft + paddingRight;
        int verticalPadding = paddingTop + paddingBottom;
        barWidth = newWidth - horizontalPadding;
        viewHeight = newHeight - verticalPadding;
        step = (int)(viewHeight * 0.2f);
        handler.removeCallbacks(updateTask);
        // Clears pending ticks before drawing one frame at the new size; the animation continues
        // only if startAnimation is called again.
        updateBar();
    }
}
