/*
 * Makes a list row that swipes sideways over a horizontal scroll view. The first layout widens the
 * row's leading view to the viewport, which pushes the buttons past the right edge, so the scroll
 * range beyond the viewport equals the buttons' total width. When the finger lifts, the row snaps
 * open if it has been dragged at least half that width and closes otherwise. The listener hears
 * each touch-down and each snap open. The open flag keeps a relayout from scrolling an open row
 * shut, and canTouch off turns all swiping off.
 */
package com.brinodex.app.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;

/**
 * A list row that slides sideways to reveal its buttons. Its one child is a horizontal group whose
 * first view fills the row unless its holder set it a width; the views after it are the buttons,
 * shown when the row is slid open.
 */
public class SlidingButtonView extends HorizontalScrollView {
    /**
     * onSlidingStarted fires on every ACTION_DOWN, before any scrolling. onSlidingOpened fires
     * only after a release that snaps the row open.
     */
    public interface SlidingButtonListener {
        void onSlidingOpened(View view);

        void onSlidingStarted(SlidingButtonView view);
    }

    private SlidingButtonListener listener;
    private boolean canTouch = true;
    /**
     * Only a release that snaps open sets this to true, and closeMenu clears it. onLayout reads it
     * to decide whether to reset the scroll.
     */
    private boolean open;

    public SlidingButtonView(Context context) {
        this(context, null);
    }

    public SlidingButtonView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
    }

    public void setSlidingButtonListener(SlidingButtonListener listener) {
        this.listener = listener;
    }

    public void setCanTouch(boolean canTouch) {
        this.canTouch = canTouch;
    }

    public void closeMenu() {
        open = false;
        smoothScrollTo(0, 0);
    }

    /** The width of the buttons after the row's content. */
    private int menuWidth() {
        if (getChildCount() == 0) return 0;
        View child = getChildAt(0);
        // With a 1080 px viewport and 360 px of buttons, the child is 1440 wide and this returns
        // 360. max keeps the result at 0 when the child is narrower than the row.
        return Math.max(0, child.getWidth() - getWidth());
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // The leading view's MATCH_PARENT is swapped for the viewport width r - l, so it fills the
        // visible row and not the wider scroll content. requestLayout then lays it out again.
        // After that the width is a pixel value, so this branch skips the view on later passes.
        if (changed && getChildCount() > 0 && getChildAt(0) instanceof ViewGroup) {
            ViewGroup row = (ViewGroup) getChildAt(0);
            if (row.getChildCount() > 0 && row.getChildAt(0).getLayoutParams().width == ViewGroup.LayoutParams.MATCH_PARENT) {
                row.getChildAt(0).getLayoutParams().width = r - l;
                row.getChildAt(0).requestLayout();
            }
        }
        super.onLayout(changed, l, t, r, b);
        // A closed row goes back to scroll 0 after a size change, while an open row keeps its
        // scroll offset.
        if (changed && !open) scrollTo(0, 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // With canTouch false the row never steals a gesture, so its child views get every touch.
        return canTouch && super.onInterceptTouchEvent(ev);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false declines the whole gesture while touches are disabled.
        if (!canTouch) return false;
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onSlidingStarted(this);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                int menu = menuWidth();
                // With 360 px of buttons, a release at scrollX 180 opens the row (180 >= 180), and
                // one at 179 closes it. With no buttons (menu 0) the row always closes.
                if (menu > 0 && getScrollX() >= menu / 2) {
                    open = true;
                    smoothScrollTo(menu, 0);
                    if (listener != null) listener.onSlidingOpened(this);
                } else {
                    closeMenu();
                }
                // The release is consumed here and never passed to super, so the snap started
                // above is the only movement that release begins.
                return true;
            default:
                break;
        }
        return super.onTouchEvent(ev);
    }
}
