/*
 * Enumerates six contiguous user age bands, from under 18 through over 55.
 */
package com.mireza.sdk.bridge.data

enum class UserAgeGroup {
    BELOW_18,
    BETWEEN_18_AND_20,
    BETWEEN_21_AND_24,
    BETWEEN_25_AND_34,
    BETWEEN_35_AND_55,
    ABOVE_55
}
