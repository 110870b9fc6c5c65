package com.mireza.sdk.di

import com.mireza.sdk.config.AdsConfig
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

/**
 * Service locator for dependency injection using AdsConfig.
 * 
 * Provides dispatchers from the configuration.
 * If config is not set, defaults to standard Dispatchers for safety.
 */
object ServiceLocator {
    
    /**
     * Getters read this without taking the lock, so only writes are serialized; a read racing init
     * may see either the old or the new config.
     */
    private var config: AdsConfig? = null
    private val lock = Any()
    
    /**
     * Initialize the service locator with AdsConfig.
     * 
     * Later calls replace the previous configuration.
     * 
     * @param config Configuration containing custom dispatchers
     */
    fun init(config: AdsConfig) {
        // The lock keeps concurrent init calls from interleaving; the last one to run wins.
        synchronized(lock) {
            this.config = config
        }
    }
    
    /**
     * Get the IO dispatcher for I/O operations.
     * 
     * Returns config dispatcher if set, otherwise Dispatchers.IO.
     */
    val ioDispatcher: CoroutineDispatcher
        get() = config?.ioDispatcher ?: Dispatchers.IO
    
    /**
     * Get the Main dispatcher for UI operations.
     * 
     * Returns config dispatcher if set, otherwise Dispatchers.Main.
     */
    val mainDispatcher: CoroutineDispatcher
        get() = config?.mainDispatcher ?: Dispatchers.Main
    
    /**
     * Get the Default dispatcher for CPU-bound work.
     * 
     * Returns config dispatcher if set, otherwise Dispatchers.Default.
     */
    val defaultDispatcher: CoroutineDispatcher
        get() = config?.defaultDispatcher ?: Dispatchers.Default
}
