/*
 * Checks RewardManager's payout. configure sets a config whose first two RewardConfig amounts back
 * the CAROUSEL_COMPLETED and FULL_AD_VIEWED tiers in gems, and the registered listener collects
 * each RewardInfo that is paid. Claims count once per tier, and grantFinalRewardAndReset pays
 * their sum once and clears them. A zero sum or a missing config pays nothing.
 */
package com.mireza.sdk.core

import com.mireza.sdk.AdPlayXSDK
import com.mireza.sdk.core.events.RewardManager
import com.mireza.sdk.core.events.RewardTier
import com.mireza.sdk.interfaces.AdRewardsInfoCallbackListener
import com.mireza.sdk.interfaces.RewardInfo
import com.mireza.sdk.network.data.AdConfigResponse
import com.mireza.sdk.network.data.RewardConfig
import com.mireza.sdk.network.data.UiConfigs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RewardManagerTest {

    private val rewards = mutableListOf<RewardInfo>()

    private fun configure(first: Int, second: Int) = AdConfigManager.setConfig(
        AdConfigResponse(RewardConfig(first, second, 0, 0, "gems", "Play", "en"), UiConfigs("on", false, 3, false))
    )

    @Before
    fun setUp() {
        // RewardManager is process-wide, so claims left by earlier tests are cleared first.
        RewardManager.reset()
        AdPlayXSDK.setAdsRewardsInfoCallbackListener(object : AdRewardsInfoCallbackListener {
            override fun onRewardInfoReceived(rewardInfo: RewardInfo) { rewards += rewardInfo }
        })
    }

    @Test
    fun grantPaysEachClaimedTierOnceThenResets() {
        configure(first = 10, second = 25)
        // The carousel tier, claimed twice, still counts 10; adding 25 for the full view gives one
        // payment of 35, and the second grant finds no claims to pay.
        RewardManager.claimTier(RewardTier.CAROUSEL_COMPLETED)
        RewardManager.claimTier(RewardTier.CAROUSEL_COMPLETED)
        RewardManager.claimTier(RewardTier.FULL_AD_VIEWED)
        RewardManager.grantFinalRewardAndReset()
        RewardManager.grantFinalRewardAndReset()
        assertEquals(listOf(RewardInfo(35, "gems")), rewards)

        // Claims made after a grant are paid again: 25 for the full view alone.
        RewardManager.claimTier(RewardTier.FULL_AD_VIEWED)
        RewardManager.grantFinalRewardAndReset()
        assertEquals(RewardInfo(25, "gems"), rewards.last())
    }

    @Test
    fun resetVoidsClaimsAndNothingIsPaidAtZero() {
        configure(first = 10, second = 25)
        RewardManager.claimTier(RewardTier.CAROUSEL_COMPLETED)
        RewardManager.reset()
        RewardManager.grantFinalRewardAndReset()

        // With both amounts at zero the sum is 0 and no callback fires.
        configure(first = 0, second = 0)
        RewardManager.claimTier(RewardTier.CAROUSEL_COMPLETED)
        RewardManager.claimTier(RewardTier.FULL_AD_VIEWED)
        RewardManager.grantFinalRewardAndReset()

        AdConfigManager.clear()
        RewardManager.claimTier(RewardTier.CAROUSEL_COMPLETED)
        RewardManager.grantFinalRewardAndReset()
        assertTrue(rewards.isEmpty())
    }
}
