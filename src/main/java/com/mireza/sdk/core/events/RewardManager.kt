/*
 * Claimed tiers go into a set, so repeated claims count once; grantFinalRewardAndReset sums their
 * config amounts, clears the set, and pays only a positive total when a config exists.
 */
package com.mireza.sdk.core.events

import com.mireza.sdk.core.AdConfigManager
import com.mireza.sdk.core.logger.Logger

/**
 * Collects the tiers claimed while the carousel is open and pays their sum once when it closes.
 */
object RewardManager {

    private const val TAG = "RewardManager"

    private val claimedTiers = mutableSetOf<RewardTier>()

    fun claimTier(tier: RewardTier) {
        if (claimedTiers.add(tier)) {
            Logger.d(TAG, "Tier claimed: $tier")
        }
    }

    fun reset() {
        claimedTiers.clear()
    }

    fun grantFinalRewardAndReset() {
        val rewardConfig = AdConfigManager.getRewardConfig()
        // For example, firstScreenReward 10 and secondScreenReward 20 with both tiers claimed
        // gives 30.
        val total = claimedTiers.sumOf { tier ->
            when (tier) {
                RewardTier.CAROUSEL_COMPLETED -> rewardConfig?.firstScreenReward ?: 0
                RewardTier.FULL_AD_VIEWED -> rewardConfig?.secondScreenReward ?: 0
            }
        }
        // Cleared before the checks, so an unpaid session leaves no tiers behind either.
        reset()
        if (rewardConfig == null || total <= 0) {
            Logger.d(TAG, "No reward to grant.")
            return
        }
        AdEventManager.releaseAwardToTheUser(total, rewardConfig.rewardCurrency)
    }
}
