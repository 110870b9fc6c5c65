package com.mireza.sdk.data

/**
 * Represents a VAST wrapper ad container with tracking information.
 *
 * This class contains any wrapper-specific data that was in the
 * wrapper response before resolving to the final inline ad.
 *
 * ## Wrapper Features
 *
 * - **Impression Tracking**: URLs fired when ad is displayed
 * - **Error Tracking**: URLs fired on playback errors
 * - **Event Tracking**: Custom tracking URLs by event type
 * - **Chain Continuation**: Control over further wrapper resolution
 *
 * @property vastAdTagUri The URI to the next ad in the wrapper chain
 * @property impressions List of impression tracking URLs
 * @property errorUrls List of error tracking URLs
 * @property trackingEvents Map of event type to list of tracking URLs
 * @property followRedirects Whether to follow redirect to next wrapper
 * @property allowMultipleAds Whether multiple ads are allowed in chain
 */
data class WrapperAdInfo(
    val vastAdTagUri: String,
    val impressions: List<String> = emptyList(),
    val errorUrls: List<String> = emptyList(),
    val trackingEvents: Map<String, List<String>> = emptyMap(),
    val followRedirects: Boolean = true,
    val allowMultipleAds: Boolean = false
)
