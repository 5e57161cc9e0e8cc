/*
 * Adds a video's URL, duration, optional click URL, trackers and companion ads to an Entity built
 * from the given entity and array.
 */
package com.inmobi.media

import org.json.JSONArray

class VideoAd(
    ad: Entity,
    array: JSONArray?,
    val videoUrl: String,
    val videoDuration: String,
    val clickUrl: String?,
    val trackers: List<Tracker>,
    val companionAds: List<CompanionAd>
) : Entity(ad, array)
