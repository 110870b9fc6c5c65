package com.mireza.sdk.data

/**
 * A parsed VAST Companion; width and height are 0 when missing.
 */
data class Companion(
    val width: Int,
    val height: Int,
    val staticResource: StaticResource?,
    val companionClickThrough: String?
)
