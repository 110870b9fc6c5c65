/*
 * Holds a user's textual place as state, city and country strings.
 */
package com.mireza.sdk.bridge.data

data class UserLoc(
    val state: String,
    val city: String,
    val country: String
)
