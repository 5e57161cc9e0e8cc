// Stand-ins for internal classes of the InMobi ads SDK's video ads (not served by any registry; names as
// the app's code uses them): just the members the app calls.
package com.inmobi.media

import android.graphics.Point

class CompanionAd(val width: Int, val height: Int)

class TrackInfo(private val companions: List<CompanionAd>?) {
    fun companionAds(): Iterable<CompanionAd>? = companions
}

open class EventChannel(private val trackInfo: TrackInfo?) {
    fun trackInfo(): TrackInfo? = trackInfo
}

class Geometry(val size: Point)
