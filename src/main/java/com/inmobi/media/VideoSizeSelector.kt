package com.inmobi.media

object VideoSizeSelector {

    @JvmStatic
    fun pickBestVideoSize(videoAsset: EventChannel, asset: Asset): CompanionAd? {
        val trackInfo = videoAsset.trackInfo()
        val assetSize = asset.geometry!!.size
        // Stays null when there are no sizes or none passes the filters.
        var optimal: CompanionAd? = null
        val sizes: Iterable<CompanionAd>? = trackInfo?.companionAds()

        // Initial Variable definitions.
        var maxArea = -1.0
        val density = DeviceInfo.screenInfo().density

        // Calculations are done in dp, not px.
        val height1 = (assetSize.y / density).toDouble()
        val width1 = (assetSize.x / density).toDouble()

        val idealRatio = width1 / height1

        val viewArea = width1 * height1

        var idealSizeRatio = 0.0
        if (sizes != null) {
            sizes.forEach {
                val height2 = it.height.toDouble()
                val width2 = it.width.toDouble()

                // These are the effective height and width the video takes into account scaling to
                // maintain aspect ratio.
                var effectiveWidthDp: Double
                var effectiveHeightDp: Double

                // Now we need to calculate the effective height and width of the video.
                val videoRatio = width2 / height2

                // The video is fitted inside the view. Example: a 320x250 dp view and a 640x360
                // video give ratios 1.28 < 1.78, so the width fits: 320x180 dp, area 57600. That
                // is above half of 80000, so the size is kept.
                if (idealRatio > videoRatio){
                    effectiveHeightDp = height1
                    effectiveWidthDp = effectiveHeightDp / height2 * width2

                } else {
                    effectiveWidthDp = width1
                    effectiveHeightDp = effectiveWidthDp / width2 * height2
                }

                // Removes cases where the original is much smaller than its scaled size.
                if (height2 < 0.33 * effectiveHeightDp || width2 < 0.33 * effectiveWidthDp) {
                    return@forEach
                }

                val effectiveVideoArea = effectiveHeightDp * effectiveWidthDp

                // Skips sizes that would fill no more than half of the view.
                if (effectiveVideoArea <= 0.5 * viewArea) return@forEach

                if (effectiveVideoArea > maxArea) {
                    maxArea = effectiveVideoArea
                    // Source height per displayed dp, compared with the screen density on ties.
                    idealSizeRatio = height2 / effectiveHeightDp
                    optimal = it

                } else if (effectiveVideoArea == maxArea) {
                    val currentDensity = DeviceInfo.screenInfo().density.toDouble()
                    val secondRatio = height2 / effectiveHeightDp

                    // On equal area, take a larger ratio while the current one is below the
                    // screen density, or a smaller one that stays above it.
                    if (secondRatio > idealSizeRatio && idealSizeRatio < currentDensity) {
                        idealSizeRatio = secondRatio
                        optimal = it
                    } else if (idealSizeRatio > currentDensity){
                        if (secondRatio < idealSizeRatio && secondRatio > currentDensity){
                            idealSizeRatio = secondRatio
                            optimal = it
                        }
                    }
                }
            }
        }
        return optimal
    }

}
