package com.mireza.sdk.data

/**
 * A parsed VAST InLine ad.
 */
data class InLine(
    val adTitle: String,
    val impressions: List<String>,
    val creatives: List<Creative>?,
    val errorUrl: String?
)
