/*
 * Wraps a UserExt read by Gson from the JSON key ext.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

data class User(
    @SerializedName("ext") val ext: UserExt
)
