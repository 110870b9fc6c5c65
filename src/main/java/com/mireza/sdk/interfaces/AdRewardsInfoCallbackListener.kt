/*
 * Declares one callback method through which reward information is handed to the implementing
 * listener.
 */
package com.mireza.sdk.interfaces

interface AdRewardsInfoCallbackListener {
    fun onRewardInfoReceived(rewardInfo: RewardInfo)
}
