/*
 * Declares per-URL callbacks for integer progress, completion, and failure.
 */
package com.mireza.sdk.ui.videocache

interface PrefetchListener {
    fun onProgress(url: String, progress: Int)
    fun onComplete(url: String)
    fun onError(url: String, throwable: Throwable)
}
