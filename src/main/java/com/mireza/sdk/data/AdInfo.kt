package com.mireza.sdk.data

/**
 * A parsed VAST Ad element; adContent is null when it has neither InLine nor Wrapper.
 */
data class AdInfo(
    val adContent: AdContent?
)
