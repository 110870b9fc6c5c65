package com.mireza.sdk.core.events

import com.mireza.sdk.core.logger.Logger

/**
 * Hands rewards granted inside the SDK on to the callback that AdPlayXSDK registers for the host.
 */
object AdEventManager {

    private const val TAG = "AdEventManager"

    interface InternalAdCallbackListener {
        fun onReleaseAwardToTheUser(rewardAmount: Int, rewardCurr: String)
    }

    /**
     * Holds a single callback; each set replaces the previous one, and null removes it.
     */
    private var adCallbackListener: InternalAdCallbackListener? = null

    fun setAdCallbackListener(listener: InternalAdCallbackListener?) {
        adCallbackListener = listener
    }

    fun releaseAwardToTheUser(rewardAmount: Int, rewardCurr: String) {
        Logger.i(TAG, "Releasing reward: $rewardAmount $rewardCurr")
        // With no callback set, the reward is only logged and then dropped.
        adCallbackListener?.onReleaseAwardToTheUser(rewardAmount, rewardCurr)
    }
}
