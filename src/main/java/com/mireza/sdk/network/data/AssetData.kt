/*
 * Gson model for an asset payload with separate vast2, html and text fields.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

/**
 * Each field is nullable, so Gson leaves a field null when its key is absent from the JSON.
 */
internal data class AssetData(
    @SerializedName("vast2")
    val vastString: String?,
    @SerializedName("html")
    val html: String?,
    @SerializedName("text")
    val text: String?
)
