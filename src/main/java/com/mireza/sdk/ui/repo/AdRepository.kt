package com.mireza.sdk.ui.repo

import android.content.Context
import com.mireza.sdk.core.logger.Logger
import com.mireza.sdk.data.PlayableAd
import com.mireza.sdk.network.data.AdResponse
import com.mireza.sdk.network.data.UserMetaData

/**
 * Most VAST wrappers that resolveVastAdChain follows before it gives up.
 */
internal const val MAX_WRAPPER_REDIRECTS = 5

/**
 * Fetches ads for the UI and turns the server's ad response into playable ads. The fetch itself
 * and the VAST resolution live in this package's extension functions.
 */
class AdRepository(
    val context: Context,
    val sdkVersion: String
) {

    /**
     * DEFAULT returns cached ads when there are any, without a network request.
     */
    suspend fun fetchAd(userMetaData: UserMetaData?): List<PlayableAd> =
        fetchAd(AdFetchStrategy.DEFAULT, userMetaData)

    /**
     * Resolves each ad's VAST asset to its InLine ad; ads that don't resolve or have no media file
     * with a url are left out. No ads at all is an error carrying the server's status and reason.
     */
    internal suspend fun processAdResponse(adResponse: AdResponse): List<PlayableAd> {
        val ads = adResponse.ads
        if (ads.isNullOrEmpty()) {
            throw IllegalStateException(
                "No ads in response: status=${adResponse.status}, reason=${adResponse.reason}, message=${adResponse.message}"
            )
        }
        val playableAds = ads.mapNotNull { ad ->
            val vastXml = ad.assets.firstOrNull { it.data.vastString != null }?.data?.vastString
            // End-card HTML comes from the first asset that has HTML, which need not be the VAST
            // asset.
            val endCardHtml = ad.assets.firstOrNull { it.data.html != null }?.data?.html
            // A null VAST string or a chain that fails to resolve drops only this ad; the rest are
            // still processed.
            val inLine = resolveVastAdChain(vastXml, null) ?: return@mapNotNull null
            val creatives = inLine.creatives.orEmpty()
            // Video, click and tracking data come from the first creative with a linear part;
            // later ones are ignored.
            val linear = creatives.firstNotNullOfOrNull { it.linear } ?: return@mapNotNull null
            // Files with a blank url are removed before sorting, so the url!! below cannot throw.
            val mediaFile = linear.mediaFiles
                .filter { !it.url.isNullOrBlank() }
                .sortedWith(BitrateDescendingComparator())
                .firstOrNull() ?: return@mapNotNull null
            // The first non-blank static companion image across all creatives is used, if any.
            val companionImage = creatives
                .flatMap { it.companionAds?.companions.orEmpty() }
                .firstNotNullOfOrNull { it.staticResource?.url?.takeIf(String::isNotBlank) }
            PlayableAd(
                videoUrl = mediaFile.url!!,
                mediaType = mediaFile.type,
                clickTrackingUrls = linear.clickTracking,
                clickThroughUrl = linear.clickThrough,
                companionAdImageUrl = companionImage,
                durationSeconds = parseDurationSeconds(linear.duration),
                impressionTrackers = inLine.impressions,
                trackingEvents = linear.trackingEvents,
                endCardRawHtml = endCardHtml,
                errorUrl = inLine.errorUrl
            )
        }
        if (playableAds.isEmpty()) {
            throw IllegalStateException("No playable ad in response: status=${adResponse.status}")
        }
        Logger.d("AdRepository", "Processed ${playableAds.size} playable ads.")
        return playableAds
    }

    /**
     * Adds the urls of [events] to [merged] under their event names and returns the merged map.
     */
    internal fun mergeTrackingEvents(
        merged: MutableMap<String, MutableList<String>>,
        events: Map<String, List<String>>
    ): Map<String, List<String>> {
        // URLs are appended rather than replaced, so a URL listed by both a wrapper and the InLine
        // appears twice; merged is changed in place and also returned.
        events.forEach { (event, urls) -> merged.getOrPut(event) { mutableListOf() }.addAll(urls) }
        return merged
    }

    /**
     * VAST durations are HH:MM:SS or HH:MM:SS.mmm; anything else counts as 0.
     */
    private fun parseDurationSeconds(duration: String): Int {
        // For example "01:02:03" gives 3723, "00:00:30.500" gives 30, and "30" gives 0.
        val parts = duration.trim().split(":")
        if (parts.size != 3) return 0
        val hours = parts[0].toIntOrNull() ?: return 0
        val minutes = parts[1].toIntOrNull() ?: return 0
        val seconds = parts[2].toDoubleOrNull() ?: return 0
        // Fractional seconds are dropped, not rounded, so 29.9 counts as 29.
        return hours * 3600 + minutes * 60 + seconds.toInt()
    }
}
