/*
 * Lists the three gender values a user can be assigned.
 */
package com.mireza.sdk.bridge.data

enum class UserGender {
    MALE,
    FEMALE,
    OTHER
}
