/*
 * Holds a user position as a latitude and longitude pair of doubles.
 */
package com.mireza.sdk.bridge.data

data class UserGeoLocation(
    val latitude: Double,
    val longitude: Double
)
