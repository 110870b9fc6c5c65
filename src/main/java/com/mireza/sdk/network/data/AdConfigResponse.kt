/*
 * Holds a reward configuration and a UI configuration, which Gson fills from JSON by their
 * serialized names.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

/**
 * The uiConfigs field is read from the JSON key configs.
 */
data class AdConfigResponse(
    /**
     * Reward configuration
     */
    @SerializedName("reward")
    val reward: RewardConfig,

    /**
     * UI configuration
     */
    @SerializedName("configs")
    val uiConfigs: UiConfigs
)
