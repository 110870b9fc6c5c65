/*
 * Drives AdTracker through its listener calls with a Proxy-made Player whose position, playing
 * flag and state the test sets by hand, then checks which tracking URLs reached StubAdServer. Each
 * event has the URL track/<event>. fired() drains and sorts the paths, so the assertions check
 * which events fired and how often, not their order. With a duration of 12,000 ms, the quartiles
 * fall at 3,000, 6,000 and 9,000 ms.
 */
package com.mireza.sdk.ui

import android.os.Looper
import androidx.media3.common.Player
import com.mireza.sdk.resetSdkState
import com.mireza.sdk.stubs.StubAdServer
import com.mireza.sdk.takeRequestPaths
import com.mireza.sdk.ui.telemetry.tracker.AdTracker
import java.lang.reflect.Proxy
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AdTrackerTest {

    private var position = 0L
    private var playing = false
    private var state = Player.STATE_READY

    /** Only what the tracker reads of a player; the tracker is driven through its listener calls. */
    private val player = Proxy.newProxyInstance(Player::class.java.classLoader, arrayOf(Player::class.java)) { _, method, _ ->
        when (method.name) {
            "getCurrentPosition" -> position
            "getDuration" -> 12_000L
            "isPlaying" -> playing
            "getPlaybackState" -> state
            "isDeviceMuted" -> false
            else -> null
        }
    } as Player

    private val events = listOf("start", "resume", "firstQuartile", "midpoint", "thirdQuartile", "complete", "pause", "mute", "unmute")
    private lateinit var tracker: AdTracker

    @Before
    fun setUp() {
        resetSdkState()
        tracker = AdTracker(
            player,
            events.associateWith { listOf("${StubAdServer.baseUrl}track/$it") },
            listOf("${StubAdServer.baseUrl}track/click")
        )
    }

    /**
     * Position and the playing flag are set before the callback so the tracker reads them; idling
     * runs the main-looper work the tracker schedules.
     */
    private fun play(at: Long) {
        position = at
        playing = true
        tracker.onIsPlayingChanged(true)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun fired() = takeRequestPaths().map { it.removePrefix("/track/") }.sorted()

    @Test
    fun playingToTheEndFiresStartQuartilesAndCompleteOnceWithoutPause() {
        play(at = 0)
        // Jumping to 9,500 ms and moving the clock 600 ms lets the tracker's scheduled check fire
        // all three quartiles.
        position = 9_500
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        // Playing again without a pause in between fires neither a second start nor a resume.
        play(at = 0)
        position = 12_000
        playing = false
        // The state is ENDED before isPlaying turns false, so no pause fires; the repeated ENDED
        // call fires no second complete.
        state = Player.STATE_ENDED
        tracker.onIsPlayingChanged(false)
        tracker.onPlaybackStateChanged(Player.STATE_ENDED)
        tracker.onPlaybackStateChanged(Player.STATE_ENDED)

        assertEquals(listOf("complete", "firstQuartile", "midpoint", "start", "thirdQuartile"), fired())
    }

    @Test
    fun resumeFiresOnThePlayAfterAPauseNotAtStart() {
        play(at = 0)
        assertEquals(listOf("start"), fired())
        playing = false
        tracker.onIsPlayingChanged(false)
        // Playing from 3,000 ms after the pause fires resume along with the first quartile, which
        // sits at 3,000 ms.
        play(at = 3_000)
        assertEquals(listOf("firstQuartile", "pause", "resume"), fired())
    }

    @Test
    fun laterPlayFiresOnlyResumeAndPauseMuteAndClickFire() {
        // A first play that begins at 3,000 ms fires resume, not start.
        play(at = 3_000)
        playing = false
        tracker.onIsPlayingChanged(false)
        // Volume 0 fires mute, and the return to 1 fires unmute.
        tracker.onVolumeChanged(0f)
        tracker.onVolumeChanged(1f)
        tracker.fireClickTrackers()

        assertEquals(listOf("click", "firstQuartile", "mute", "pause", "resume", "unmute"), fired())
    }
}
