/*
 * Regulation block with nested ext data plus coppa, which defaults to 0 in Kotlin.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

public data class Regs(
    @SerializedName("ext") val ext: RegsExt,
    @SerializedName("coppa") val coppa: Int = 0
)
