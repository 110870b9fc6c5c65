/*
 * Coordinates read from JSON under the short keys lat and lon.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

data class Geo(
    @SerializedName("lat") val latitude: Double,
    @SerializedName("lon") val longitude: Double,
)
