/*
 * Gson maps the JSON "message" key into content, which may be null.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

data class EndCardHtmlResponse(
    @SerializedName("status")
    val status: String,
    @SerializedName("message")
    val content: String?
)
