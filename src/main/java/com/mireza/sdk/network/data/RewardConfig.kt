/*
 * Holds reward amounts per screen and event, plus currency, button text and language, all parsed
 * by Gson.
 */
package com.mireza.sdk.network.data

import com.google.gson.annotations.SerializedName

data class RewardConfig(
    @SerializedName("firstScreenReward") val firstScreenReward: Int,
    @SerializedName("secondScreenReward") val secondScreenReward: Int,
    @SerializedName("rewardOnInstall") val rewardOnInstall: Int,
    @SerializedName("rewardOnOneminuteGameplay") val rewardOnOneMinuteGameplay: Int,
    @SerializedName("rewardCurrency") val rewardCurrency: String,
    @SerializedName("buttonRewardText") val rewardText: String,
    @SerializedName("language") val language: String
)
