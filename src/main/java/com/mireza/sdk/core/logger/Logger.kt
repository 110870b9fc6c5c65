/*
 * Each method forwards tag, message and throwable unchanged to the matching android.util.Log
 * level.
 */
package com.mireza.sdk.core.logger

import android.util.Log

/**
 * The SDK's log calls, passed to android.util.Log under the caller's tag.
 */
object Logger {

    /**
     * throwable defaults to null, so callers may pass only a tag and a message.
     */
    fun d(tag: String, message: String, throwable: Throwable? = null) {
        Log.d(tag, message, throwable)
    }

    fun i(tag: String, message: String, throwable: Throwable? = null) {
        Log.i(tag, message, throwable)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
    }
}
