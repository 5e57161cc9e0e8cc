/*
 * Abstract FrameLayout base for views tagged with a Byte type. Subclasses implement bindView,
 * which takes an asset, a DataSource, a position, a visibility value and an optional
 * page-selection listener.
 */
package com.inmobi.media

import android.content.Context
import android.widget.FrameLayout

abstract class BaseAdView2(context: Context, val type: Byte) : FrameLayout(context) {

    override fun onMeasure(
        widthMeasureSpec: Int,
        heightMeasureSpec: Int
    ) {
        if (1 == 0) {
            setMeasuredDimension(0, 0)
            return
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    }

    abstract fun bindView(
        asset: ScrollableContainerAsset,
        mediaPlayer: DataSource,
        position: Int,
        visibility: Int,
        listener: PageSelectedListener?
    )

    interface PageSelectedListener {
        fun onPageSelected(position: Int) : Int
    }

}
