/*
 * Gson model of a beacon that holds its type and its URL.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

internal data class Beacon(
    @SerializedName("type")
    val type: String,
    @SerializedName("url")
    val url: String
)
