/*
 * Reward amount and currency held as an immutable value type.
 */
package com.mireza.sdk.interfaces

data class RewardInfo(
    val rewardAmt: Int,
    val rewardCurrency: String
) {
    /**
     * Alias only reads rewardAmt and has no backing field, so equals and copy ignore it.
     */
    @Deprecated(
        message = "Misspelled; use rewardAmt",
        replaceWith = ReplaceWith("rewardAmt")
    )
    @Suppress("SpellCheckingInspection")
    val reawardAmt: Int get() = rewardAmt
}
