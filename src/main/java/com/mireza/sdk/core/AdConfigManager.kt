/*
 * Holds a single process-wide ad configuration in a singleton object; setConfig replaces it
 * wholesale and clear drops it back to null.
 */
package com.mireza.sdk.core

import com.mireza.sdk.network.data.AdConfigResponse
import com.mireza.sdk.network.data.RewardConfig
import com.mireza.sdk.network.data.UiConfigs

object AdConfigManager {
    
    /**
     * Null until setConfig runs and again after clear; the getters then return null.
     */
    private var currentConfig: AdConfigResponse? = null
    
    fun setConfig(newConfig: AdConfigResponse) {
        currentConfig = newConfig
    }
    
    fun getConfig(): AdConfigResponse? {
        return currentConfig
    }
    
    fun getRewardConfig(): RewardConfig? {
        return currentConfig?.reward
    }
    
    fun getUiConfigs(): UiConfigs? {
        return currentConfig?.uiConfigs
    }
    
    fun clear() {
        currentConfig = null
    }
}
