/*
 * Hosts a ViewPager narrower than this view, so neighbouring pages show beside it, and routes
 * every touch on this view into the pager. bindView sets the pager's layout, adapter, start page
 * and a listener whose returned gravity moves the pager on each page change. Touches are shifted
 * by the offset between their down point and the view's center before reaching the pager. A tap
 * that starts and ends outside the pager's span is cancelled and pages toward that side instead.
 */
package com.inmobi.media

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Point
import android.view.MotionEvent
import android.widget.FrameLayout
import androidx.viewpager.widget.ViewPager

/**
 * Hosts a [ViewPager] and forwards touches to it, so that taps on the neighbouring pages
 * page the pager to them.
 */
@SuppressLint("ViewConstructor")
class PagerContainerView(context: Context, creativeType: Byte) :
    BaseAdView2(context, creativeType), ViewPager.OnPageChangeListener {
    private val tag = PagerContainerView::class.java.simpleName
    private val pager: ViewPager
    private var scrolling: Boolean = false
    /**
     * Half of the latest size from onSizeChanged; touch events are moved relative to this point.
     */
    private val center = Point()
    /**
     * Down point of the current gesture, kept for the offset of later events and for the tap test
     * on release.
     */
    private val touchOrigin = Point()
    private var listener: BaseAdView2.PageSelectedListener? = null
    override fun bindView(
        asset: ScrollableContainerAsset,
        dataSource: DataSource,
        selectedIndex: Int,
        gravity: Int,
        listener: BaseAdView2.PageSelectedListener?
    ) {
        // Only the first child asset shapes the pager's layout params.
        val nas = if (asset.childCount > 0) asset.children[0] else null
        var layoutParams: FrameLayout.LayoutParams? = null
        if (nas != null) {
            val fcp =
                LayoutHelper.instance.layoutParamsFor(nas, this) as FrameLayout.LayoutParams
            // A 20 px margin on each side narrows the pager so the neighbouring pages show beside
            // it; with no child asset the pager keeps its current layout params.
            fcp.marginStart = 20
            fcp.marginEnd = 20
            fcp.gravity = gravity
            layoutParams = fcp
        }
        if (layoutParams != null) {
            pager.layoutParams = layoutParams
        }
        pager.adapter = dataSource as? PagerDataAdapter
        // Keeps two pages on each side of the current one built, so the side pages are ready to
        // show.
        pager.offscreenPageLimit = 2
        pager.pageMargin = 16
        pager.currentItem = selectedIndex
        this.listener = listener
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val shouldHide = 1 == 0
        if (shouldHide) {
            setMeasuredDimension(0, 0)
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {
        // True while dragging or settling, so onPageScrolled redraws only during motion.
        scrolling = state != ViewPager.SCROLL_STATE_IDLE
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
        if (scrolling) {
            invalidate()
        }
    }

    /**
     * Updates the gravity of the pager with the one returned from listener to adjust its position
     * in this view
     *
     * @param position position of the selected page.
     */
    override fun onPageSelected(position: Int) {
        ("Page Selected:"
                + position)
        // Gravity changes only when a listener is set and the pager has FrameLayout params;
        // requestLayout applies it.
        val layoutParams = pager.layoutParams
        val params =
            if (layoutParams is FrameLayout.LayoutParams) layoutParams else null
        if (null != listener) {
            params?.gravity = listener!!.onPageSelected(position)
            pager.requestLayout()
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        center.x = w / 2
        center.y = h / 2
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(motionEvent: MotionEvent): Boolean {
        when (motionEvent.action) {
            MotionEvent.ACTION_DOWN -> {
                touchOrigin.x = motionEvent.x.toInt()
                touchOrigin.y = motionEvent.y.toInt()
                // Moves the down event to this view's center, inside the pager, so the pager
                // accepts the gesture; later events get the same shift, keeping the relative
                // motion of a drag.
                motionEvent.offsetLocation((center.x - touchOrigin.x).toFloat(),
                    (center.y - touchOrigin.y).toFloat())
            }
            MotionEvent.ACTION_UP -> {
                val pageWidth = pager.width
                val measuredWidth = width
                val startX = touchOrigin.x.toFloat()
                val currentX = motionEvent.x
                val position = pager.currentItem
                // Relies on bindView having set a PagerDataAdapter.
                val count = pager.adapter!!.count
                var pageChangeCount = 0
                // Edge pages use one margin width. With width 1000 and pager 600 the margin is
                // 400; on page 0, a tap starting and ending at 700 gives ceil(300/600) = 1, one
                // page forward.
                if (0 == position || count - 1 == position) {
                    val pagingMarginWidth = measuredWidth - pageWidth
                    if (0 == position && startX > pagingMarginWidth && currentX > pagingMarginWidth) {
                        pageChangeCount =
                            (Math.ceil(((currentX - pagingMarginWidth) / pageWidth).toDouble())).toInt()
                    } else if (0 != position
                        && startX < pagingMarginWidth && currentX < pagingMarginWidth
                    ) {
                        pageChangeCount =
                            ((-Math.ceil(((pagingMarginWidth - currentX) / pageWidth).toDouble())).toInt())
                    }
                } else {
                    // A middle page leaves equal margins. With width 1000 and pager 600 the edges
                    // are 200 and 800: a tap at 900 gives +1, a tap at 100 gives -ceil(100/600) =
                    // -1.
                    val leadingEdge = (measuredWidth - pageWidth) / 2
                    val trailingEdge = (measuredWidth + pageWidth) / 2
                    // Both the start and the end must lie in the same margin, so drags that cross
                    // onto the pager are not treated as side taps.
                    if (startX < leadingEdge && currentX < leadingEdge) {
                        pageChangeCount =
                            ((-Math.ceil(((leadingEdge - currentX) / pageWidth).toDouble())).toInt())
                    } else if (startX > trailingEdge && currentX > trailingEdge) {
                        pageChangeCount =
                            (Math.ceil(((currentX - trailingEdge) / pageWidth).toDouble())).toInt()
                    }
                }
                if (0 != pageChangeCount) {
                    // Cancelling stops the pager from also treating the release as a tap or the
                    // end of a drag, and the jump is made directly.
                    motionEvent.action = MotionEvent.ACTION_CANCEL
                    pager.currentItem = pager.currentItem + pageChangeCount
                }
                motionEvent.offsetLocation((center.x - touchOrigin.x).toFloat(),
                    (center.y - touchOrigin.y).toFloat())
            }
            else -> {
                motionEvent.offsetLocation((center.x - touchOrigin.x).toFloat(),
                    (center.y - touchOrigin.y).toFloat())
            }
        }
        // The pager's handling decides whether this view reports the event as consumed.
        return pager.dispatchTouchEvent(motionEvent)
    }

    init {
        // Disabled clipping lets the side pages outside the pager's bounds be drawn.
        setClipChildren(false)
        setLayerType(LAYER_TYPE_SOFTWARE, null)
        pager = ViewPager(getContext())
        // Registers this view for the scroll state, scroll and selection callbacks used above.
        pager.addOnPageChangeListener(this)
        addView(pager)
    }
}
