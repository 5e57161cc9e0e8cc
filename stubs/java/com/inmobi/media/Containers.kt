// Stand-ins for internal classes of the InMobi ads SDK (not served by any registry; names as the app's
// code uses them): a scrollable container asset, its pages' data source and the layout helper.
package com.inmobi.media

import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.viewpager.widget.PagerAdapter

interface DataSource

abstract class PagerDataAdapter : PagerAdapter(), DataSource

class ScrollableContainerAsset(val children: List<Asset>) {
    val childCount: Int
        get() = children.size
}

class LayoutHelper {
    /** Layout params sized as the asset's style says. */
    fun layoutParamsFor(asset: Asset, parent: ViewGroup): ViewGroup.LayoutParams =
        FrameLayout.LayoutParams(asset.style.width, asset.style.height)

    companion object {
        @JvmField
        val instance = LayoutHelper()
    }
}
