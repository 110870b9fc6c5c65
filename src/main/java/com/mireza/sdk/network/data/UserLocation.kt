/*
 * Location holder without SerializedName annotations; all three fields are non-null.
 */
package com.mireza.sdk.network.data

data class UserLocation(
    val state: String,
    val city: String,
    val country: String
)
