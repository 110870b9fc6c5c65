/*
 * Ad lifecycle callbacks with empty default bodies, so implementers override only the events they
 * need.
 */
package com.mireza.sdk.interfaces

interface AdLifecycleListener {
    fun onAdLoaded() {}
    fun onAdFailedToLoad(errorCode: Int) {}
    fun onAdImpression() {}
    fun onAdClicked() {}
    fun onAdOpened() {}
    fun onAdLeftApplication() {}
    fun onAdClosed() {}
}
