/*
 * Turns player events and explicit calls into ad tracking requests by sending an HTTP GET to each
 * URL listed for an event. The tracker registers itself as a player listener when it is built. It
 * maps play, pause, end and volume changes to event names, while a runnable on the main thread
 * polls the playback position to fire quartile events. Player-driven events go through
 * fireEventOnce, which checks the shared firedEvents set so each one fires at most once per
 * tracker; the public fire methods skip that check. Call release when done to stop polling and
 * detach the listener.
 */
package com.mireza.sdk.ui.telemetry.tracker

import android.os.Handler
import android.os.Looper
import androidx.media3.common.Player
import com.mireza.sdk.core.logger.Logger
import com.mireza.sdk.network.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import okhttp3.Request

class AdTracker(
    private val player: Player,
    private val allTrackingEvents: Map<String, List<String>>?,
    private val clickTrackingUrls: List<String>?
) : Player.Listener {

    /**
     * Holds the names of events that had at least one URL to send. A name whose URL list is
     * missing or empty is never recorded, so it is looked up again on the next attempt.
     */
    private val firedEvents = mutableSetOf<String>()
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Requests run on this IO scope so the blocking execute calls stay off the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO)

    init {
        player.addListener(this)
    }

    fun fireClickTrackers() {
        fireEventUrls(clickTrackingUrls, "click")
    }

    fun fireCreativeViewTrackers() {
        val creativeViewUrls = allTrackingEvents?.get("creativeView") ?: emptyList()
        fireEventUrls(creativeViewUrls, "creativeView")
    }

    fun fireCloseTrackers() {
        val closeTrackers = allTrackingEvents?.get("close") ?: emptyList()
        fireEventUrls(closeTrackers, "close")
    }

    fun fireImpressionTrackers(impressionUrls: List<String>?) {
        fireEventUrls(impressionUrls, "impression")
    }

    override fun onIsPlayingChanged(isPlaying: Boolean) {
        if (isPlaying) {
            // A position under 500 ms counts as the beginning, so start fires; later plays fire
            // resume only, once per tracker.
            if (player.currentPosition < 500) {
                fireEventOnce("start")
            } else {
                fireEventOnce("resume")
            }
            handler.post(progressRunnable)
        } else {
            // When playback ends, isPlaying also turns false, so pause is skipped at STATE_ENDED
            // and only complete is reported.
            if (player.playbackState != Player.STATE_ENDED) {
                fireEventOnce("pause")
            }
            handler.removeCallbacks(progressRunnable)
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED) {
            fireEventOnce("complete")
            handler.removeCallbacks(progressRunnable)
        }
    }

    override fun onVolumeChanged(volume: Float) {
        // Because fireEventOnce skips names already fired, a mute that follows an unmute is not
        // reported again.
        if (volume == 0f || player.isDeviceMuted) {
            fireEventOnce("mute")
        } else {
            fireEventOnce("unmute")
        }
    }

    fun release() {
        handler.removeCallbacksAndMessages(null)
        player.removeListener(this)
    }

    // Polls playback progress every 500 ms while playing to fire quartile events
    private val progressRunnable = object : Runnable {
        override fun run() {
            val duration = player.duration
            if (duration <= 0) return
            val position = player.currentPosition
            // This is an integer percentage: for example, 15000 ms of 60000 ms gives 25 and fires
            // firstQuartile. Later ticks test the lower thresholds again, and the fired set
            // suppresses the repeats.
            val progress = (position * 100) / duration

            if (progress >= 25) fireEventOnce("firstQuartile")
            if (progress >= 50) fireEventOnce("midpoint")
            if (progress >= 75) fireEventOnce("thirdQuartile")

            // Polling stops on its own once the player is not playing, and onIsPlayingChanged
            // posts it again on resume.
            if (player.isPlaying) {
                handler.postDelayed(this, 500)
            }
        }
    }

    private fun fireEventOnce(eventName: String) {
        if (eventName !in firedEvents) {
            val eventUrls = allTrackingEvents?.get(eventName)
            fireEventUrls(eventUrls, eventName)
        }
    }

    private fun fireEventUrls(urls: List<String>?, eventName: String) {
        if (urls.isNullOrEmpty()) return

        Logger.d("AdTracker", "Firing event: '$eventName' for ${urls.size} URLs")
        // The event is recorded before any request finishes, so it still counts as fired even if
        // every request fails.
        firedEvents.add(eventName)
        scope.launch {
            val client = ApiClient.okHttpClient
            // URLs are sent one after another, and a failure on one is logged without stopping the
            // rest.
            urls.forEach { urlString ->
                try {
                    val request = Request.Builder()
                        .url(urlString)
                        .get()
                        .build()
                    client.newCall(request).execute().use { response ->
                        if (response.isSuccessful) {
                            Logger.d("AdTracker", "  -> Fired URL: $urlString with response: ${response.code}")
                        } else {
                            Logger.w("AdTracker", "  -> Failed URL: $urlString with response: ${response.code}")
                        }
                    }
                } catch (e: Exception) {
                    Logger.e("AdTracker", "Failed to fire URL: $urlString", e)
                }
            }
        }
    }
}
