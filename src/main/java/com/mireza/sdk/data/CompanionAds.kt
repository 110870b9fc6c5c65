/*
 * Wraps the Companion list parsed from a VAST CompanionAds element.
 */
package com.mireza.sdk.data

data class CompanionAds(
    val companions: List<Companion>
)
