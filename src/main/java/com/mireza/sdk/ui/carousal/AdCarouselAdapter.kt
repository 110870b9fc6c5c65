/*
 * Runs a carousel of video ads in a RecyclerView, where only the selected page plays and the other
 * pages are paused. setSelectedPosition drives each change: it rebinds the old and new pages,
 * hands playback to an engine for the new ad's URL, warms its neighbours, restarts the auto-scroll
 * timer and reports the position. Playback progress is kept in
 * PlayerEngineManager.videoPlayStates, keyed by video URL, and pause, resume, bind, recycle and
 * switching all read or write it. setContext must come before any selection, since no engine is
 * created while the context is null, and releaseActiveEngine tears down every engine and clears
 * the saved states.
 */
package com.mireza.sdk.ui.carousal

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.mireza.sdk.core.events.AdLifecycleDispatcher
import com.mireza.sdk.data.PlayableAd
import com.mireza.sdk.network.data.UiConfigs
import com.mireza.sdk.ui.R
import com.mireza.sdk.ui.player.PlayerEngine
import com.mireza.sdk.ui.player.PlayerEngineManager
import com.mireza.sdk.ui.utils.dpToPx

/**
 * Pages are matched by video URL through DiffCallback, so two ads with one URL count as the same
 * item.
 */
class AdCarouselAdapter : ListAdapter<PlayableAd, AdCarouselAdapter.AdViewHolder>(DiffCallback()) {

    companion object {
        private const val TAG = "AdCarouselAdapter"
        private const val DEFAULT_SCROLL_DELAY_MS = 2000L // 2.0 seconds default
    }

    // Track the RecyclerView this adapter is attached to
    private var attachedRecyclerView: RecyclerView? = null
    private var enteringFullscreen = false
    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // Always track the attached RecyclerView
        attachedRecyclerView = recyclerView
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Clear reference ONLY if it was attached to this RecyclerView.
        if (attachedRecyclerView == recyclerView) {
            attachedRecyclerView = null // Prevents stale reference from a previous lifecycle
        }
    }

    // Auto-scroll
    private val autoScrollHandler = Handler(Looper.getMainLooper())
    /**
     * Holds the single pending timer so restartAutoScrollTimer and stopAutoScroll can cancel it;
     * without it, repeated restarts would stack several timers that each advance the carousel.
     */
    private var autoScrollRunnable: Runnable? = null
    private var uiConfigs: UiConfigs? = null
    /**
     * Gates restartAutoScrollTimer, so manual selection changes only re-arm the timer after
     * startAutoScroll has set this.
     */
    private var isAutoScrollActive = false

    // Selection & playback state
    private var selectedPosition: Int = 0

    fun getSelectedPosition(): Int = selectedPosition

    /**
     * The engine now playing and its URL always change together; the preload pair is adopted by
     * handleVideoSwitch when its URL matches the new page and then cleared.
     */
    private var currentEngine: PlayerEngine? = null
    private var preloadEngine: PlayerEngine? = null
    private var currentUrl: String? = null
    private var preloadUrl: String? = null
    private var adapterContext: Context? = null

    var onPositionChanged: ((Int) -> Unit)? = null
    /**
     * Arguments, in the order the click handler passes them: video URL, playback position in ms (0
     * with no engine), companion image URL, end-card HTML and click-through URL.
     */
    var onFullscreenRequested: ((String, Long, String?, String?, String?) -> Unit)? = null
    /**
     * Order matters: both pages are rebound first so bind pauses the old page and plays the new
     * one, then the engine is switched, then the timer restarts with a full delay, then the
     * listener hears. Moving from 2 to 3 rebinds items 2 and 3; reselecting the same page rebinds
     * it twice.
     */
    fun setSelectedPosition(pos: Int) {
        val old = selectedPosition
        selectedPosition = pos

        if (old != RecyclerView.NO_POSITION) notifyItemChanged(old)
        if (pos != RecyclerView.NO_POSITION) notifyItemChanged(pos)

        handleVideoSwitch(pos)
        restartAutoScrollTimer()
        onPositionChanged?.invoke(pos)
    }

    /**
     * Stops auto-scroll first so the timer cannot move the selection while paused. Unlike
     * saveCurrentEngineState, this records the position without touching the completed flag.
     */
    fun pauseCurrentVideo() {
        stopAutoScroll()
        currentEngine?.let { engine ->
            // Save current position before pausing
            currentUrl?.let { url ->
                val state = PlayerEngineManager.videoPlayStates.getOrPut(url) {
                    PlayerEngineManager.VideoState()
                }
                state.currentPosition = engine.getCurrentPosition()
                state.hasBeenPlayed = true
            }

            safePause(engine)
        }
    }

    /**
     * startAutoScroll does nothing when the configs disable it, yet the video still resumes.
     */
    fun resumeCurrentVideo() {        // Restart auto-scroll
        startAutoScroll()
        currentEngine?.let { engine ->
            currentUrl?.let { url ->
                val currentState = PlayerEngineManager.videoPlayStates.getOrPut(url) {
                    PlayerEngineManager.VideoState()
                }

                // Update state with current position before resuming
                currentState.currentPosition = engine.getCurrentPosition()
                currentState.hasBeenPlayed = true
            }
            engine.resume()
        }
    }

    /**
     * Logs and swallows any exception from pause; pauseCurrentVideo uses it, while bind calls
     * pause directly.
     */
    private fun safePause(engine: PlayerEngine) {
        try {
            engine.pause()
        } catch (e: Exception) {
            Log.w(TAG, "safePause error", e)
        }
    }

    /**
     * While this is null, handleVideoSwitch returns early and createAndPrepareEngine returns null,
     * so nothing plays.
     */
    fun setContext(context: Context) {
        adapterContext = context
    }

    /**
     * Null configs leave auto-scroll allowed with the two-second default delay.
     */
    fun setUiConfigs(configs: UiConfigs?) {
        this.uiConfigs = configs
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AdViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_ad_carousel, parent, false)
        return AdViewHolder(v)
    }

    /**
     * The selected flag comes from selectedPosition, which is why setSelectedPosition notifies
     * both the old and the new item.
     */
    override fun onBindViewHolder(holder: AdViewHolder, position: Int) {
        val item = getItem(position)
        holder.bind(item, position == selectedPosition)
    }

    /**
     * newPosition must be a valid index or getItem throws. There are three cases: a matching
     * preloaded engine is adopted, a different URL gets an engine from the manager, and the same
     * URL keeps its current engine and only warms the neighbours.
     */
    private fun handleVideoSwitch(newPosition: Int) {
        if (itemCount == 0 || adapterContext == null) return

        val newAd = getItem(newPosition)
        val newUrl = newAd.videoUrl

        Log.i(TAG, "Switching to position $newPosition, url: $newUrl")

        // Must run while currentEngine is still the outgoing one, or its position would be lost
        // when the engine is replaced.
        saveCurrentEngineState()

        if (preloadUrl == newUrl && preloadEngine != null) {
            Log.i(TAG, "Using preloaded engine for $newUrl currentEngine $currentEngine")
            currentEngine = preloadEngine
            currentUrl = newUrl
            preloadEngine = null
            preloadUrl = null
            // Passes the saved position only when it is above 0; otherwise it passes null.
            currentEngine?.enhancedResume(
                PlayerEngineManager.videoPlayStates[currentUrl]?.currentPosition?.takeIf { it > 0 }
            )
        } else if (currentUrl != newUrl) {
            Log.i(TAG, "Creating new engine for $newUrl (current was: $currentUrl)")
            val newEngine = createAndPrepareEngine(newAd)
            if (newEngine == null)
            {
                Log.e(TAG, "Failed to create engine for $newUrl")
                // On failure the previous engine and URL stay current and no neighbours are
                // warmed.
                return
            }
            currentEngine = newEngine
            currentUrl = newUrl
            currentEngine?.enhancedResume(
                PlayerEngineManager.videoPlayStates[currentUrl]?.currentPosition?.takeIf { it > 0 }
            )
        }

        // Preload adjacent videos
        preloadAdjacent(newPosition)
    }

    /**
     * Wraps at both ends: with 5 items, position 4 warms 0 and 3, and position 0 warms 1 and 4.
     * With one item, both neighbours are the current URL, so nothing is created. Engines made here
     * are not stored in preloadEngine.
     */
    private fun preloadAdjacent(position: Int) {
        if (itemCount == 0) return
        val next = (position + 1) % itemCount
        val prev = if (position - 1 < 0) itemCount - 1 else position - 1

        listOf(next, prev).forEach { pos ->
            val url = getItem(pos).videoUrl
            if (url != currentUrl && url != preloadUrl) {
                PlayerEngineManager.getOrCreateInstance(adapterContext!!, url)
            }
        }
    }
    /**
     * A video counts as completed once position reaches 90% of duration; with a duration of 30000
     * ms, 27000 marks it completed and 26999 does not. A duration of 0 or less leaves the
     * completed flag as it was.
     */
    private fun saveCurrentEngineState() {
        currentEngine?.let { engine ->
            currentUrl?.let { url ->
                val position = engine.getCurrentPosition()
                val duration = engine.getDuration()

                val state = PlayerEngineManager.videoPlayStates.getOrPut(url) {
                    PlayerEngineManager.VideoState()
                }
                state.currentPosition = position
                state.hasBeenPlayed = true

                // Mark as completed based on 90% threshold
                if (duration > 0) {
                    state.isCompleted = position >= (duration * 0.90)
                }

                Log.i(TAG, "Saved state for $url: position=$position, duration=$duration, completed=${state.isCompleted}")
            }
        }
    }

    /**
     * An exception or a missing context yields null, and callers then log and go on. The check on
     * adTracker keeps an engine from getting a second tracker on later binds.
     */
    private fun createAndPrepareEngine(ad: PlayableAd): PlayerEngine? {
        return try {
            val context = adapterContext ?: return null

            // Get or create engine instance - engines are managed globally
            val engine = PlayerEngineManager.getOrCreateInstance(context, ad.videoUrl)
            // One tracker per engine, so its once-only events fire once per ad however often
            // the page is bound again.
            if (engine.adTracker == null) engine.attachAdTracker(ad)

            Log.i(TAG, "Using engine for ${ad.videoUrl}")
            engine
        } catch (e: Exception) {
            Log.e(TAG, "Failed to create or retrieve engine for ${ad.videoUrl}", e)
            null
        }
    }

    /**
     * Fills the preload pair for the next page. preloadUrl is set even when the engine comes back
     * null, so a failed preload is not retried for that URL.
     */
    private fun preloadNextVideo(currentPosition: Int) {
        val nextPosition = getNextPosition(currentPosition)
        val nextAd = getItem(nextPosition)
        val nextUrl = nextAd.videoUrl

        if (preloadUrl != nextUrl) {
            Log.i(TAG, "Preloading next video: $nextUrl  $preloadEngine")
            preloadEngine = createAndPrepareEngine(nextAd)
            Log.i(TAG, "Preloading next video after preloadEngine: $nextUrl  $preloadEngine")
            preloadUrl = nextUrl
        }
    }

    /**
     * Returns null when the next position equals the current one, as with a single item, where (0
     * + 1) % 1 = 0.
     */
    private fun getPreloadUrl(position: Int): String? {
        val nextPos = getNextPosition(position)
        return if (nextPos != position) {
            getItem(nextPos).videoUrl
        } else null
    }

    /**
     * Wraps to 0 after the last item and returns 0 for an empty list.
     */
    private fun getNextPosition(currentPos: Int): Int {
        return if (itemCount > 0) (currentPos + 1) % itemCount else 0
    }


    /**
     * With no configs auto-scroll is allowed; with configs that disable it, the flag stays false
     * and no timer is posted.
     */
    fun startAutoScroll() {
        val config = uiConfigs

        if (config != null && !config.isAutoScrollEnabled) return

        isAutoScrollActive = true
        restartAutoScrollTimer()
    }

    fun stopAutoScroll() {
        isAutoScrollActive = false
        autoScrollRunnable?.let { autoScrollHandler.removeCallbacks(it) }
    }

    /**
     * The posted task calls setSelectedPosition, which calls this again, so the timer chains from
     * page to page until stopAutoScroll. With one item or none it fires without moving and does
     * not re-arm. A scrollInSeconds of 3 gives a delay of 3000 ms.
     */
    private fun restartAutoScrollTimer() {
        if (!isAutoScrollActive) return

        autoScrollRunnable?.let { autoScrollHandler.removeCallbacks(it) }

        autoScrollRunnable = Runnable {
            if (itemCount > 1) {
                val nextPosition = getNextPosition(selectedPosition)
                Log.i(TAG, "Auto-scrolling from $selectedPosition to $nextPosition")
                setSelectedPosition(nextPosition)
            }
        }

        val scrollDelay = uiConfigs?.let { config ->
            config.scrollInSeconds.toLong() * 1000
        } ?: DEFAULT_SCROLL_DELAY_MS

        autoScrollHandler.postDelayed(autoScrollRunnable!!, scrollDelay)
    }

    /**
     * Order matters: stop the timer, save state, fire close trackers while the current engine
     * still holds its tracker (only when closing), then release all engines. The states map is
     * cleared last, so nothing saved survives this call.
     */
    fun releaseActiveEngine(closing: Boolean) {
        Log.i(TAG, "Releasing all engines")
        stopAutoScroll()

        // Save current state before releasing
        saveCurrentEngineState()
        // When the carousel closes, the ad on screen reports its close before its tracker goes
        // with the engines.
        if (closing) currentEngine?.adTracker?.fireCloseTrackers()

        // Use global engine manager
        PlayerEngineManager.releaseAll()

        // Clear local references
        currentEngine?.release()
        preloadEngine?.release()
        currentEngine = null
        preloadEngine = null
        currentUrl = null
        preloadUrl = null
        // Clear the play states map
        PlayerEngineManager.videoPlayStates.clear()
    }

    /**
     * Binds one page: a selected page gets an engine and plays, and an unselected page pauses its
     * engine and lets go of the player.
     */
    inner class AdViewHolder(val view: View) : RecyclerView.ViewHolder(view) {
        val playerView: PlayerView = view.findViewById(R.id.playerView)
        fun bind(ad: PlayableAd, isSelected: Boolean)
        {
            val desiredHeightPx = if (isSelected) view.context.dpToPx(420) else view.context.dpToPx(360)
            Log.i(TAG,"bind for url ${ad.videoUrl} isSelected ${isSelected} position ${bindingAdapterPosition}")


            if (!isSelected) {
                // For unselected items, pause the engine if it's the current one, but don't release it
                if (ad.videoUrl == currentUrl) {
                    currentEngine?.pause()
                } else {
                    // For other engines in cache, just pause them
                    PlayerEngineManager.getInstance(ad.videoUrl)?.pause()
                }
                // Detaches the player so this view no longer shows that engine's output.
                playerView.player = null
                // A recycled holder must not keep the click handler of the ad it showed before.
                view.setOnClickListener(null)
                return
            }

            // Playback starts twice: once directly after the seek and again when the engine
            // reports it is prepared.
            val engine = createAndPrepareEngine(ad)
            if (engine != null) {
                engine.attachToView(playerView)
                engine.setOnPreparedListener {
                    Log.i(TAG, "Video prepared for ${ad.videoUrl}")
                    engine.enhancedResume()
                }
                val state = PlayerEngineManager.videoPlayStates[ad.videoUrl]
                // Resumes only a video that was started, not completed and past 1000 ms. A saved
                // position of 800, or a completed video, starts from 0.
                if (state != null && state.hasBeenPlayed && !state.isCompleted && state.currentPosition > 1000) {
                    // Resume from saved position if video was started
                    Log.i(TAG, "Resuming video ${ad.videoUrl} from position ${state.currentPosition}")
                    engine.seekTo(state.currentPosition)
                } else {
                    // Start from beginning
                    Log.i(TAG, "Starting video ${ad.videoUrl} from beginning")
                    engine.seekTo(0)
                }

                engine.enhancedResume()

            } else {
                Log.e(TAG, "Failed to create or retrieve engine for ${ad.videoUrl}")
            }


            // Click handler
            view.setOnClickListener {
                Log.i(TAG, "Starting video currEng ${engine}   endCardRawHtml ${ad.endCardRawHtml}")
                // Fires the click trackers, then the lifecycle event, then the fullscreen request
                // with the position at click time; with no engine, no trackers fire and the
                // position is 0.
                engine?.adTracker?.fireClickTrackers()
                AdLifecycleDispatcher.notifyAdClicked()
                onFullscreenRequested?.invoke(
                    ad.videoUrl,
                    engine?.getCurrentPosition() ?: 0L,
                    ad.companionAdImageUrl,
                    ad.endCardRawHtml,

                    ad.clickThroughUrl,
                )
            }
        }
        /**
         * Saves the adapter's current engine, whichever ad this holder showed, using the same 90%
         * rule as saveCurrentEngineState, then detaches the player.
         */
        fun recycle() {
            Log.i(TAG, "Recycling - saving state for $currentUrl")

            // Save current state before recycling
            currentEngine?.let { engine ->
                currentUrl?.let { url ->
                    val position = engine.getCurrentPosition()
                    val duration = engine.getDuration()

                    val state = PlayerEngineManager.videoPlayStates.getOrPut(url) {
                        PlayerEngineManager.VideoState()
                    }
                    state.currentPosition = position
                    state.hasBeenPlayed = true

                    // Mark as completed based on 90% threshold
                    if (duration > 0) {
                        state.isCompleted = position >= (duration * 0.90)
                    }

                    Log.i(TAG, "Recycling - saved state for $url: position=$position, duration=$duration, completed=${state.isCompleted}")
                }
            }

            playerView.player = null
        }

    }

    class DiffCallback : DiffUtil.ItemCallback<PlayableAd>() {
        override fun areItemsTheSame(old: PlayableAd, new: PlayableAd): Boolean = old.videoUrl == new.videoUrl
        override fun areContentsTheSame(old: PlayableAd, new: PlayableAd): Boolean = old == new
    }

    /**
     * The re-selection is posted to the main looper rather than run inline. If selectedPosition is
     * not below the new list's size, nothing is reselected, so no engine switch or timer follows.
     */
    override fun submitList(list: List<PlayableAd>?) {
        super.submitList(list)

        if (list != null && list.isNotEmpty() && selectedPosition < list.size) {
            Handler(Looper.getMainLooper()).post {
                // Makes the selected page the current one: its engine plays and is tracked for
                // pause and resume, and the auto-scroll timer starts from the new list.
                setSelectedPosition(selectedPosition)
            }
        }
    }

}
