package com.mireza.sdk.core.events

/**
 * Milestones of one ad session; each pays its amount from the reward config once.
 */
enum class RewardTier {
    /**
     * A new value needs its own branch in RewardManager's exhaustive when.
     */
    CAROUSEL_COMPLETED,
    FULL_AD_VIEWED
}
