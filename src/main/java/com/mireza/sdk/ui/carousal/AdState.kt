package com.mireza.sdk.ui.carousal

import com.mireza.sdk.data.PlayableAd

/**
 * The carousel's fetch state as its view model publishes it.
 */
sealed class AdState {
    /**
     * A single instance, so every Loading value equals every other one.
     */
    object Loading : AdState()
    data class Success(val ads: List<PlayableAd>) : AdState()
    data class Error(val message: String) : AdState()
}
