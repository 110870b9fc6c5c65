/*
 * Exercises FullscreenVideoActivity under Robolectric, opened by open() from an intent carrying a
 * video URL, a start position, a companion image URL, an optional end-card HTML string and a
 * click-through URL. Instead of playing media to its end, the tests call
 * onPlaybackStateChanged(STATE_ENDED) directly. They then check the result code, which end card
 * shows and what the end-card buttons start. setUp resets the SDK's process-wide state,
 * initializes the SDK against StubAdServer and then registers a RecordingLifecycleListener, so
 * left-application events can be counted.
 */
package com.mireza.sdk

import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.ImageView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.mireza.sdk.stubs.StubAdServer
import com.mireza.sdk.ui.FullscreenVideoActivity
import com.mireza.sdk.ui.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FullscreenVideoActivityTest {

    private val lifecycle = RecordingLifecycleListener()

    @Before
    fun setUp() {
        // The reset must come before initializeSdk, and the listener must be set after the reset,
        // because resetSdkState clears the dispatcher's listener.
        resetSdkState()
        initializeSdk()
        AdPlayXSDK.setAdLifecycleListener(lifecycle)
    }

    /**
     * A null endCardHtml leaves the activity to show its own end card, with the companion image
     * and the install and learn-more buttons, which the second test relies on.
     */
    private fun open(endCardHtml: String?): FullscreenVideoActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), FullscreenVideoActivity::class.java)
            .putExtra("video_url", "${StubAdServer.baseUrl}media/ad1.mp4")
            .putExtra("video_position", 4000L)
            .putExtra("companion_ad_image_url", "${StubAdServer.baseUrl}media/companion1.png")
            .putExtra("end_card_raw_html_string", endCardHtml)
            .putExtra("click_through_url", "${StubAdServer.baseUrl}landing?ad=1")
        // setup() takes the activity through create, start and resume, so its player already
        // exists when the test reads it.
        return Robolectric.buildActivity(FullscreenVideoActivity::class.java, intent).setup().get()
    }

    @Test
    fun playsFromPositionAndEndShowsHtmlEndCardWithResult100() {
        val activity = open("<html><body>End card</body></html>")
        val player = activity.findViewById<PlayerView>(R.id.fullscreenPlayerView).player!!
        assertEquals(4000L, player.currentPosition)
        assertEquals(1f, player.volume)
        // The result is already RESULT_LEFT_EARLY before playback ends, so leaving at any earlier
        // moment reports an early exit.
        assertEquals(FullscreenVideoActivity.RESULT_LEFT_EARLY, shadowOf(activity).resultCode)

        activity.onPlaybackStateChanged(Player.STATE_ENDED)
        assertEquals(FullscreenVideoActivity.RESULT_VIDEO_COMPLETED, shadowOf(activity).resultCode)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.postAdView).visibility)
        val webView = activity.findViewById<WebView>(R.id.webView)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals("<html><body>End card</body></html>", shadowOf(webView).lastLoadDataWithBaseURL.data)
        // Pressing back after completion must not replace the completed result with the early one.
        activity.onBackPressed()
        assertEquals(FullscreenVideoActivity.RESULT_VIDEO_COMPLETED, shadowOf(activity).resultCode)
    }

    @Test
    fun ownEndCardShowsCompanionImageAndInstallAndLearnMoreOpenClickThrough() {
        val activity = open(null)
        assertEquals("/media/companion1.png", awaitRequest("/media/companion").path)
        val image = activity.findViewById<ImageView>(R.id.image_ad_companion)
        // The companion image arrives off the main thread, so the main looper is pumped until the
        // drawable is set; the test expects a bitmap 32 pixels wide.
        idleUntil { image.drawable != null }
        assertEquals(32, (image.drawable as BitmapDrawable).bitmap.width)
        activity.onPlaybackStateChanged(Player.STATE_ENDED)
        val install = activity.findViewById<View>(R.id.button_install)
        assertEquals(View.VISIBLE, install.visibility)

        install.performClick()
        assertEquals(Uri.parse("${StubAdServer.baseUrl}landing?ad=1"), shadowOf(activity).nextStartedActivity.data)
        activity.findViewById<View>(R.id.button_learn_more).performClick()
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).nextStartedActivity.action)
        // Idling runs any main-looper work the clicks posted before the events are read; the two
        // clicks must yield exactly two left events and no other event.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("left", "left"), lifecycle.events)

        activity.findViewById<View>(R.id.button_close).performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun leavingBeforeTheEndReturns101() {
        val activity = open(null)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(FullscreenVideoActivity.RESULT_LEFT_EARLY, shadowOf(activity).resultCode)
    }
}
