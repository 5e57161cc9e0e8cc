/*
 * Sizes a background RelativeLayout from a scale factor and the current orientation, and leaves
 * show, hide, pause, resume, attach and detach to subclasses. The orientation starts from the
 * device rotation and can be replaced through setOrientation. The scale starts at 1. Changing
 * either one only stores the value, so applyLayout must be called again to resize the view.
 */
package com.inmobi.media

import android.content.Context
import android.util.DisplayMetrics
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.RelativeLayout.LayoutParams

internal abstract class BackgroundLayoutController(val backgroundView: RelativeLayout) {
    private var orientation: Orientation =
        OrientationUtils.fromRotation(
            DeviceInfo.getRotation()
        )


    fun applyLayout() {
        val lParams: LayoutParams
        // Only an exact scale of 1f fills the parent in both directions and skips reading the
        // display metrics.
        if (scale == 1f) {
            lParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
            lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
        } else {
            val view = backgroundView
            val context = view.context
            val wm = context.getSystemService(Context.WINDOW_SERVICE) as WindowManager
            val display = wm.defaultDisplay
            val metrics = DisplayMetrics()
            display.getMetrics(metrics)
            val width = metrics.widthPixels
            val height = metrics.heightPixels

            // In portrait only the width is scaled and the view is pinned left. For example, a
            // 1080-pixel-wide screen at scale 0.5 gives a width of 540. In landscape the height is
            // scaled instead and the view is pinned to the top.
            if (OrientationUtils.isPortrait(orientation)) {
                lParams = LayoutParams(
                    UiUtils.NumberConversions.floatToInt(width * scale),
                    LayoutParams.MATCH_PARENT
                )

                lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
            } else {
                lParams = LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    UiUtils.NumberConversions.floatToInt(height * scale)
                )
                lParams.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            }
        }
        backgroundView.layoutParams = lParams
    }

    abstract fun show()
    abstract fun hide()
    abstract fun pause()
    abstract fun resume()
    abstract fun attach()
    abstract fun detach()
    open fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
    }
    var scale = 1f
}
