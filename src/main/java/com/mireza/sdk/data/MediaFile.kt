/*
 * Immutable description of one media file: optional URL, delivery and type strings, bitrate and
 * pixel dimensions.
 */
package com.mireza.sdk.data

data class MediaFile(
    val url: String?,
    val delivery: String,
    val type: String,
    val bitrate: Int,
    val width: Int,
    val height: Int
)
