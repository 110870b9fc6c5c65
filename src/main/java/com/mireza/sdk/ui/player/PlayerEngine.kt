package com.mireza.sdk.ui.player

import android.content.Context
import androidx.annotation.OptIn
import androidx.core.net.toUri
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.ui.PlayerView
import com.mireza.sdk.core.logger.Logger
import com.mireza.sdk.data.PlayableAd
import com.mireza.sdk.ui.telemetry.tracker.AdTracker
import com.mireza.sdk.ui.videocache.VideoCacheManager

/**
 * A headless player engine that can be attached to different views.
 * Handles ExoPlayer creation, view attachment, lifecycle, etc.
 */
@OptIn(markerClass = [UnstableApi::class])
class PlayerEngine(private val context: Context) {

    companion object {
        private const val TAG = "PlayerEngine"

        // Keep track of all active instances
        private val instances = mutableMapOf<String, PlayerEngine>()

        fun getInstance(videoUrl: String): PlayerEngine? {
            return instances[videoUrl]
        }

        /**
         * getOrPut builds and prepares an engine only for a URL not yet in the map, so a second
         * call returns the existing engine with its current mute and loop settings.
         */
        fun createInstance(context: Context, videoUrl: String): PlayerEngine {
            return instances.getOrPut(videoUrl) {
                PlayerEngine(context).also {
                    // Prepare immediately
                    it.prepare(videoUrl, muted = true, loop = false)
                }
            }
        }
    }

    private var exoPlayer: ExoPlayer? = null
    private var currentPlayerView: PlayerView? = null
    private var prepared = false
    private var isReleased = false
    private var _adTracker: AdTracker? = null
    val adTracker: AdTracker?
        get() = _adTracker
    private var isMuted = false
    private var shouldLoop = false
    private var currentUrl: String? = null

    // Callbacks
    private var onPreparedListener: (() -> Unit)? = null
    private var onErrorListener: (() -> Unit)? = null

    // Media sources read through the shared video cache
    private val mediaSourceFactory: MediaSource.Factory

    fun attachAdTracker(ad: PlayableAd) {
        // A tracker needs a live player; after release() the call only logs an error.
        exoPlayer?.let { player ->
            // Release any previous tracker
            _adTracker?.release()

            // Create new tracker
            _adTracker = AdTracker(
                player = player,
                allTrackingEvents = ad.trackingEvents,
                clickTrackingUrls = ad.clickTrackingUrls
            )

            // Fire initial events
            _adTracker?.fireImpressionTrackers(ad.impressionTrackers)
            _adTracker?.fireCreativeViewTrackers()

            Logger.i(TAG, "AdTracker attached and initial events fired.")
        } ?: run {
            Logger.e(TAG, "Cannot attach AdTracker, ExoPlayer is null.")
        }
    }
    /**
     * Muted by default so a freshly built engine never starts with sound before prepare or bind
     * sets the volume.
     */
    init {
        isMuted = true
        // Media goes through the shared cache data source, so repeated plays of the same URL can
        // read cached bytes.
        mediaSourceFactory = ProgressiveMediaSource.Factory(VideoCacheManager.getCacheDataSourceFactory())
        initializePlayer()
    }

    private fun initializePlayer() {
        // A released engine never rebuilds its ExoPlayer.
        if (isReleased) return

        exoPlayer = ExoPlayer.Builder(context).build().apply {
            addListener(object : Player.Listener {
                override fun onPlaybackStateChanged(playbackState: Int) {
                    when (playbackState) {
                        Player.STATE_READY -> {
                            prepared = true
                            Logger.i(TAG, "Video is ready")
                            onPreparedListener?.invoke()
                        }
                        Player.STATE_ENDED -> {
                            Logger.i(TAG, "Video is STATE_ENDED")
                            // Looping is done by hand on STATE_ENDED instead of a repeat mode, so
                            // shouldLoop set by prepare, play or bind takes effect at the next
                            // end.
                            if (shouldLoop) {
                                seekTo(0)
                                play()
                            }
                        }
                        Player.STATE_BUFFERING -> {
                            Logger.i(TAG, "Video is STATE_BUFFERING")
                        }
                        Player.STATE_IDLE -> {
                            Logger.i(TAG, "Video is STATE_IDLE")
                        }
                    }
                }

                override fun onPlayerError(error: PlaybackException) {
                    // Marks the engine unprepared so isPrepared and setOnPreparedListener stop
                    // reporting ready until the player reaches READY again.
                    prepared = false
                    Logger.e(TAG, "Error occurred: ${error.message}")
                    onErrorListener?.invoke()
                }
            })
        }
        // A second listener used only for state logging; it runs alongside the first and changes
        // nothing.
        exoPlayer?.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) { logState("onPlaybackStateChanged") }
            override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) { logState("onPlayWhenReadyChanged reason=$reason") }
            override fun onRenderedFirstFrame() { Logger.i(TAG, "Rendered first frame") }
        })
    }

    /**
     * Prepare the player with a video URL
     * @param url The video URL to play
     * @param muted Whether the video should start muted
     * @param loop Whether the video should loop
     */
    @OptIn(UnstableApi::class)
    fun prepare(url: String, muted: Boolean = true, loop: Boolean = false) {
        if (isReleased) return

        this.isMuted = muted
        this.shouldLoop = loop
        this.currentUrl = url

        exoPlayer?.apply {
            val mediaItem = MediaItem.fromUri(url.toUri())
            val mediaSource = mediaSourceFactory.createMediaSource(mediaItem)
            setMediaSource(mediaSource)
            prepare()
            volume = if (muted) 0f else 1f
            // Prepared but held paused; playback starts only through play, resume or
            // enhancedResume.
            playWhenReady = false
        }
    }

    /**
     * Start playback with specified settings
     * @param url The video URL to play
     * @param muted Whether the video should start muted
     * @param loop Whether the video should loop
     */
    fun play(url: String, muted: Boolean = true, loop: Boolean = false) {
        if (isReleased) return

        // Re-prepares only when the URL changes, so calling play with the same URL keeps the
        // position and ignores new muted and loop values.
        if (currentUrl != url) {
            prepare(url, muted, loop)
        }

        exoPlayer?.apply {
            playWhenReady = true
            play()
        }
    }

    /**
     * Bind the player to a PlayerView
     */
    fun bind(playerView: PlayerView, muted: Boolean = true, loop: Boolean = false) {
        if (isReleased) return

        this.isMuted = muted
        this.shouldLoop = loop
        attachToView(playerView)
        exoPlayer?.volume = if (muted) 0f else 1f
    }

    /**
     * Attach player to a PlayerView
     */
    fun attachToView(playerView: PlayerView) {
        if (isReleased) {
            Logger.i(TAG, "playerView  already isReleased $playerView")
            return
        }

        currentPlayerView = playerView
        playerView.useController = false
        playerView.player = exoPlayer
    }

    /**
     * Detach player from current PlayerView
     */
    fun detachFromView() {
        // Clearing the view's player unbinds the surface without releasing the ExoPlayer, so the
        // engine can be attached to another view.
        currentPlayerView?.player = null
        currentPlayerView = null
    }

    /**
     * Resume playback
     */
    fun resume() {
        if (isReleased) {
            Logger.w(TAG, "playerView  already isReleased $isReleased")
            return
        }

        exoPlayer?.apply {
            playWhenReady = true
            Logger.d(TAG, "exoplayer calling play")
            play()
        }
    }

    /**
     * Enhanced version of resume, optionally restoring a previously saved position.
     */
    fun enhancedResume(forcePosition: Long? = null) {
        val p = exoPlayer ?: return
        logState("enhancedResume(before)")
        val wasEnded = p.playbackState == Player.STATE_ENDED
        // Handle player states explicitly
        when (p.playbackState) {
            Player.STATE_IDLE -> {
                // Need prepare
                p.prepare()
                logState("enhancedResume(STATE_IDLE)")
            }
            Player.STATE_BUFFERING -> {
                // Just start; it'll continue when ready
                logState("enhancedResume(STATE_BUFFERING)")
            }
            Player.STATE_READY -> {
                // Good to go
                logState("enhancedResume(STATE_READY)")
            }
            // In ENDED the position is at the end, so a resume must seek before play() or nothing
            // is shown; a forced position within 500 ms of the end is dropped for 0 so playback
            // does not end again at once.
            Player.STATE_ENDED -> {
                // If ended, reset position to 0 (or forced position)
                val tgt = if (forcePosition != null && forcePosition < p.duration - 500) forcePosition else 0L
                p.seekTo(tgt)
            }
        }

        // Skipped for ENDED because that branch already chose a target (its seek has since moved
        // the state on); a negative forcePosition is ignored here.
        if (forcePosition != null && forcePosition >= 0 && !wasEnded) {
            p.seekTo(forcePosition)
        }

        p.playWhenReady = true
        p.play()

        // Nudge if stuck on READY but not playing
        currentPlayerView?.postDelayed({
            if (!p.isPlaying && p.playbackState == Player.STATE_READY) {
                p.seekTo(p.currentPosition)
                p.playWhenReady = true
                p.play()
            }
            logState("enhancedResume(after-nudge)")
        }, 80)
    }

    fun logState(prefix: String) {
        val p = exoPlayer ?: return
        val st = when(p.playbackState) {
            Player.STATE_IDLE -> "IDLE"
            Player.STATE_BUFFERING -> "BUFFERING"
            Player.STATE_READY -> "READY"
            Player.STATE_ENDED -> "ENDED"
            else -> p.playbackState.toString()
        }
        Logger.i(TAG, "$prefix state=$st isPlaying=${p.isPlaying} playWhenReady=${p.playWhenReady} suppression=${p.playbackSuppressionReason} pos=${p.currentPosition} dur=${p.duration}")
    }

    /**
     * Pause playback
     */
    fun pause() {
        if (isReleased) return

        exoPlayer?.apply {
            playWhenReady = false
            pause()
        }
    }

    /**
     * Seek to position
     */
    fun seekTo(positionMs: Long) {
        if (isReleased) return
        exoPlayer?.seekTo(positionMs)
    }

    /**
     * Get current position
     */
    fun getCurrentPosition(): Long = exoPlayer?.currentPosition ?: 0

    /**
     * Get duration
     */
    fun getDuration(): Long = exoPlayer?.duration ?: 0

    /**
     * Get playing state
     */
    fun isPlaying(): Boolean = exoPlayer?.isPlaying ?: false

    /**
     * Check if player is prepared
     */
    fun isPrepared(): Boolean = prepared && !isReleased

    /**
     * Set volume (0f to 1f)
     */
    fun setVolume(volume: Float) {
        if (isReleased) return
        exoPlayer?.volume = volume.coerceIn(0f, 1f)
        // Muted state follows the requested value before clamping; a negative volume is stored as
        // 0 but does not count as muted.
        isMuted = volume == 0f
    }

    /**
     * Toggle mute state
     */
    fun toggleMute() {
        // Switches between full volume and silence; a volume set in between counts as unmuted, so
        // the toggle mutes it.
        setVolume(if (isMuted) 1f else 0f)
    }

    /**
     * Release player resources
     */
    fun release() {
        // Release runs once: the tracker, view binding and player are freed, the engine leaves the
        // instance map, and later calls to most methods return early.
        if (isReleased) return
        instances.values.remove(this)
        _adTracker?.release()
        _adTracker = null
        detachFromView()
        exoPlayer?.release()
        exoPlayer = null
        prepared = false
        isReleased = true
        currentUrl = null
    }

    /**
     * Set prepared callback
     */
    fun setOnPreparedListener(listener: () -> Unit) {
        this.onPreparedListener = listener
        // If already prepared, execute callback immediately
        if (prepared && !isReleased) {
            listener()
        }
    }

    fun getExoPlayer(): ExoPlayer? {
        return exoPlayer
    }
    /**
     * Check if player is ready (similar to onPrepared in VideoView)
     */
    fun isReady(): Boolean = exoPlayer?.playbackState == Player.STATE_READY

    /**
     * Set error callback
     */
    fun setOnErrorListener(listener: () -> Unit) {
        this.onErrorListener = listener
    }


}
