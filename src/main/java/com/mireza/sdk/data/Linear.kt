/*
 * Immutable value holder for a linear creative's duration text, event-keyed tracking URL lists,
 * click URLs and media files.
 */
package com.mireza.sdk.data

data class Linear(
    val duration: String,
    val trackingEvents: Map<String, List<String>>,
    val clickThrough: String?,
    val clickTracking: List<String>,
    val mediaFiles: List<MediaFile>
)
