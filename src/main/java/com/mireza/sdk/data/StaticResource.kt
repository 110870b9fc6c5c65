/*
 * Immutable pairing of a creative type string with an optional resource URL.
 */
package com.mireza.sdk.data

data class StaticResource(
    val creativeType: String,
    val url: String?
)
