/*
 * Optional text, number and currency fields; any key absent from the JSON leaves null.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

data class MetaData(
    @SerializedName("text") val text: String?,
    @SerializedName("number") val number: Int?,
    @SerializedName("currency") val currency: String?
)
