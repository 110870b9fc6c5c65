/*
 * Gson fills these UI settings from the JSON keys in each SerializedName, several under different
 * property names.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

data class UiConfigs(
    @SerializedName("audio")
    val audio : String,

    @SerializedName("autoScroll")
    val isAutoScrollEnabled : Boolean,

    @SerializedName("scrollInSeconds")
    val scrollInSeconds : Int,

    @SerializedName("prefetch")
    val isPrefetchEnabled : Boolean
)
