/*
 * Serializes to the gdpr and us_privacy keys; both values may be null.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

public data class RegsExt(
    @SerializedName("gdpr") val isGdprApplicable: Int?,
    @SerializedName("us_privacy") val usPrivacy: String?
)
