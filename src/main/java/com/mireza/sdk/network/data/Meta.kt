/*
 * Pairs a type label with a nested MetaData object from JSON.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

data class Meta(
    @SerializedName("type") val type: String,
    @SerializedName("data") val data: MetaData
)
