package com.mireza.sdk.core.events

import android.os.Handler
import android.os.Looper
import com.mireza.sdk.core.logger.Logger

/**
 * Forwards ad lifecycle events to the registered [InternalAdLifecycleListener].
 * Each event is logged once and the callback is posted on the main thread.
 */
object AdLifecycleDispatcher {

    private const val TAG = "AdLifecycle"

    /**
     * Receiver of lifecycle events; every callback defaults to a no-op.
     */
    interface InternalAdLifecycleListener {
        fun onAdLoaded() {}

        fun onAdFailedToLoad(errorCode: Int) {}

        fun onAdImpression() {}

        fun onAdClicked() {}

        fun onAdOpened() {}

        fun onAdLeftApplication() {}

        fun onAdClosed() {}
    }

    /**
     * Bound to the main looper when the object is first used, so every callback runs on the main
     * thread whatever thread sends the event.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: InternalAdLifecycleListener? = null

    /**
     * Passing null stops later events, and with no listener nothing is logged either.
     */
    fun setListener(l: InternalAdLifecycleListener?) {
        listener = l
    }

    /**
     * Invoke [block] with the current listener on the main thread, if one is set.
     * Logs the event name for debugging traceability.
     */
    private fun dispatch(event: String, block: (InternalAdLifecycleListener) -> Unit) {
        val l = listener ?: return
        Logger.d(TAG, event)
        mainHandler.post { block(l) }
    }

    fun notifyAdLoaded() {
        val event = "onAdLoaded"
        // The listener is read once here, so a callback already posted still reaches this listener
        // even if setListener replaces or clears it before the main thread runs.
        val l = listener
        if (l != null) {
            Logger.d(TAG, event)
            // Posting always defers the callback to a later main-loop turn, even when called from
            // the main thread, so the listener never runs inside the caller's stack.
            mainHandler.post { l.onAdLoaded() }
        }
    }

    fun notifyAdFailedToLoad(errorCode: Int) {
        // The error code is part of the logged name, so each failure's code shows in the log.
        val event = "onAdFailedToLoad($errorCode)"
        val l = listener
        if (l != null) {
            Logger.d(TAG, event)
            mainHandler.post { l.onAdFailedToLoad(errorCode) }
        }
    }

    fun notifyAdImpression() {
        val event = "onAdImpression"
        val l = listener
        if (l != null) {
            Logger.d(TAG, event)
            mainHandler.post { l.onAdImpression() }
        }
    }

    fun notifyAdClicked() {
        val event = "onAdClicked"
        val l = listener
        if (l != null) {
            Logger.d(TAG, event)
            mainHandler.post { l.onAdClicked() }
        }
    }

    fun notifyAdOpened() {
        val event = "onAdOpened"
        val l = listener
        if (l != null) {
            Logger.d(TAG, event)
            mainHandler.post { l.onAdOpened() }
        }
    }

    fun notifyAdLeftApplication() {
        val event = "onAdLeftApplication"
        val l = listener
        if (l != null) {
            Logger.d(TAG, event)
            mainHandler.post { l.onAdLeftApplication() }
        }
    }

    fun notifyAdClosed() {
        val event = "onAdClosed"
        val l = listener
        if (l != null) {
            Logger.d(TAG, event)
            mainHandler.post { l.onAdClosed() }
        }
    }

    /**
     * Error code constants.
     */
    const val ERROR_NO_FILL = 1
    const val ERROR_NETWORK = 2
    const val ERROR_INTERNAL = 3
}
