package com.mireza.sdk.interfaces

/**
 * Field names are kept as written because callers and data-class component functions depend on
 * them.
 */
data class RewardInfo(val reawardAmt:Int,val rewardCurrency :String)
