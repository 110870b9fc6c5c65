/*
 * Gson model that pairs an asset's type string with its payload data.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

internal data class Asset(
    @SerializedName("type")
    val type: String,
    @SerializedName("data")
    val data: AssetData
)
