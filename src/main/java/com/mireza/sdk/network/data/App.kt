package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

/**
 * Represents application-specific information, including the app's bundle identifier
 * and any additional data represented in the extension object.
 */
data class App(
    /**
     * Bundle identifier of the app (e.g., com.example.myapp).
     */
    @SerializedName("bundle")
    val bundle: String,

    /**
     * Extension object containing additional app-specific information
     * such as the display manager and its version.
     */
    @SerializedName("ext")
    val ext: AppExt
)
