/*
 * Keeps one PlayerEngine per video URL in its own map, separate from the engine's companion map,
 * so entries leave only through releaseInstance or releaseAll. New engines are prepared muted,
 * without looping.
 */
package com.mireza.sdk.ui.player

import android.content.Context
import android.util.Log

object PlayerEngineManager {

    data class VideoState(
        var hasBeenPlayed: Boolean = false,
        var currentPosition: Long = 0,
        var isCompleted: Boolean = false
    )

    private val instances = mutableMapOf<String, PlayerEngine>()
    val videoPlayStates = mutableMapOf<String, VideoState>()

    fun getOrCreateInstance(context: Context, videoUrl: String): PlayerEngine {
        /**
         * Only the first call for a URL builds an engine; later calls return it and ignore the
         * context passed.
         */
        return instances.getOrPut(videoUrl) {
            PlayerEngine(context).also {
                // Prepare immediately
                it.prepare(videoUrl, muted = true, loop = false)
                Log.i("PlayerEngineManager", "Created and prepared engine for $videoUrl")
            }
        }
    }

    fun getInstance(videoUrl: String): PlayerEngine? {
        return instances[videoUrl]
    }

    fun releaseInstance(videoUrl: String) {
        instances[videoUrl]?.release()
        // Removed here because release clears only the companion map.
        instances.remove(videoUrl)
        Log.i("PlayerEngineManager", "Released engine for $videoUrl")
    }

    fun releaseAll() {
        instances.values.forEach { it.release() }
        instances.clear()
        Log.i("PlayerEngineManager", "Released all engines")
    }
}
