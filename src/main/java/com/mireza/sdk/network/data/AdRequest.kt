package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

/**
 * Data class that represents the request structure for ad-related information.
 * This class holds various parameters to be sent to the server to request ads.
 */
internal data class AdRequest(
    /**
     * Request ID that identifies the ad request.
     */
    @SerializedName("id")
    val id: String,

    /**
     * Device information about the user device making the ad request.
     */
    @SerializedName("device")
    val device: Device,

    /**
     * App information associated with the ad request.
     * This includes information such as the app bundle identifier.
     */
    @SerializedName("app")
    val app: App,

    /**
     * User background information.
     */
    @SerializedName("user")
    val user: User,

    /**
     * Regulatory information.
     */
    @SerializedName("regs")
    val regs: Regs,

    /**
     * Specifies whether the ad request originates from a test user.
     */
    @SerializedName("test")
    val test: Int
)
