/*
 * Gson model of the device object, which maps short JSON keys such as ua, ip, ifa, osv and pxratio
 * to readable Kotlin property names.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

/**
 * All fields are declared non-nullable, but Gson does not call the Kotlin constructor, so a
 * missing key can still leave a field null at runtime.
 */
internal data class Device(
    @SerializedName("ua")
    val userAgent: String,
    @SerializedName("ip")
    val ipAddress: String,
    @SerializedName("os")
    val os: String,
    @SerializedName("osv")
    val osVersion: String,
    @SerializedName("make")
    val make: String,
    @SerializedName("model")
    val model: String,
    @SerializedName("devicetype")
    val deviceType: Int,
    @SerializedName("h")
    val height: Int,
    @SerializedName("w")
    val width: Int,
    @SerializedName("pxratio")
    val pixelRatio: Float,
    @SerializedName("language")
    val language: String,
    @SerializedName("connectiontype")
    val connectionType: Int,
    @SerializedName("geo")
    val geo: Geo,
    @SerializedName("ifa")
    val advertisingId: String,
    @SerializedName("ext")
    val ext: DeviceExt
)
