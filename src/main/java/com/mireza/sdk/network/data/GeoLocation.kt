/*
 * Coordinate pair without Gson key annotations, so Gson uses the property names lat and long.
 */
package com.mireza.sdk.network.data

data class GeoLocation(
    val lat: Double,
    val long: Double,
)
