package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

/**
 * Request body for fetching ad configuration; field names in JSON come from the SerializedName
 * values, so renaming properties is safe.
 */
data class AdConfigRequest(
    /**
     * App token of the publisher
     */
    @SerializedName("appToken")
    val appToken: String,

    /**
     * package name of the app
     */
    @SerializedName("bundle")
    val bundle: String,

    /**
     * language code, eg: en-EN, zh-CN
     */
    @SerializedName("language")
    val language: String
)
