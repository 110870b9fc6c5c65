/*
 * Gson model of extra device state: dark mode, battery level, battery saver, airplane and charging
 * as integers, and screen orientation as text.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

/**
 * Every field is nullable, so any of them can be left out.
 */
internal data class DeviceExt(
    @SerializedName("darkmode")
    val darkMode: Int?,
    @SerializedName("batterylevel")
    val batteryLevel: Int?,
    @SerializedName("batterysaver")
    val batterySaver: Int?,
    @SerializedName("airplane")
    val airplaneMode: Int?,
    @SerializedName("charging")
    val isCharging: Int?,
    @SerializedName("scro")
    val screenOrientation: String?,
)
