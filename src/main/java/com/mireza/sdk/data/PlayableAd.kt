/*
 * Immutable bundle of what one ad needs to play: video URL and type, click URLs, and duration in
 * whole seconds.
 */
package com.mireza.sdk.data

data class PlayableAd(
    val videoUrl: String,
    val mediaType: String,
    val clickTrackingUrls: List<String>,
    val clickThroughUrl: String?,
    val companionAdImageUrl: String?,
    val durationSeconds: Int,
    val impressionTrackers: List<String>?,
    val trackingEvents: Map<String, List<String>>?,
    val endCardRawHtml: String? = null,
    val errorUrl: String? = null
)
