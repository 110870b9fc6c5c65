/*
 * User details Gson reads by the annotated keys; every field is nullable, so missing keys yield
 * null.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

data class UserExt(
    @SerializedName("consent") val consentString: String?,
    @SerializedName("yob") val yearOfBirth: Int?,
    @SerializedName("gender") val gender: String?,
    @SerializedName("keywords") val keywords: String?,
    @SerializedName("email") val email: String?
)
