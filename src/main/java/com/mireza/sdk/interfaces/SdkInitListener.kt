package com.mireza.sdk.interfaces

/**
 * Listener for SDK initialization callbacks.
 *
 * This interface allows the SDK consumer to handle successful or failed initialization.
 */
interface SdkInitListener {

    /**
     * Called when initialization succeeds.
     */
    fun onInitSuccess()

    /**
     * Called when initialization fails.
     *
     * @param error The exception that caused the failure
     */
    fun onInitFailure(error: Exception)
}
