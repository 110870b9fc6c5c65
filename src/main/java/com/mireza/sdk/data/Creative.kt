package com.mireza.sdk.data

/**
 * A parsed VAST Creative; either part may be absent.
 */
data class Creative(
    val linear: Linear?,
    val companionAds: CompanionAds?
)
