/*
 * Reads its ad from intent extras, starts a PlayerEngine at the passed position and, when the
 * player reports STATE_ENDED, swaps the player view for the PostAdView end card. The result is set
 * to left-early at creation and raised only in showEndCard, so leaving during playback reports
 * early. The end card's install and learn-more actions both open the click-through url, and close
 * just finishes.
 */
package com.mireza.sdk.ui

import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.mireza.sdk.core.events.AdLifecycleDispatcher
import com.mireza.sdk.core.logger.Logger
import com.mireza.sdk.network.ApiClient
import com.mireza.sdk.ui.player.PlayerEngine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.Request

/**
 * Plays the tapped ad with sound from the carousel's position, then shows the end card. The result
 * is RESULT_VIDEO_COMPLETED once the video has played to its end, RESULT_LEFT_EARLY before that.
 */
class FullscreenVideoActivity : AppCompatActivity(), Player.Listener, PostAdView.ActionListener {

    private lateinit var playerView: PlayerView
    private lateinit var postAdView: PostAdView
    private var engine: PlayerEngine? = null
    private var clickThroughUrl: String? = null
    /**
     * Set once by showEndCard; it blocks a second end card and keeps onResume from restarting a
     * finished video.
     */
    private var videoCompleted = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fullscreen_video)
        playerView = findViewById(R.id.fullscreenPlayerView)
        postAdView = findViewById(R.id.postAdView)

        clickThroughUrl = intent.getStringExtra("click_through_url")
        postAdView.setRawHtmlString(intent.getStringExtra("end_card_raw_html_string"))
        postAdView.setActionListener(this)
        intent.getStringExtra("companion_ad_image_url")?.let(::loadCompanionImage)
        // Set before any exit path, including the finish below for a missing url.
        setResult(RESULT_LEFT_EARLY)

        val videoUrl = intent.getStringExtra("video_url")
        if (videoUrl == null) {
            Logger.e(TAG, "No video url given.")
            finish()
            return
        }
        // The listener is added before resume, so the end of playback reaches
        // onPlaybackStateChanged.
        engine = PlayerEngine(this).apply {
            prepare(videoUrl, muted = false)
            bind(playerView, muted = false)
            getExoPlayer()?.addListener(this@FullscreenVideoActivity)
            // Without a position extra, playback starts at 0.
            seekTo(intent.getLongExtra("video_position", 0L))
            resume()
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (playbackState == Player.STATE_ENDED && !videoCompleted) {
            showEndCard()
        }
    }

    private fun showEndCard() {
        Logger.i(TAG, "Video completed, showing end card.")
        videoCompleted = true
        setResult(RESULT_VIDEO_COMPLETED)
        playerView.visibility = View.GONE
        postAdView.visibility = View.VISIBLE
        postAdView.loadRawHtmlInWebView()
        postAdView.startEntryAnimation()
        // Posted so the confetti is spread over the card's laid-out size.
        postAdView.post { postAdView.launchConfetti() }
    }

    /** Shows the end card's companion image; the card keeps its placeholder when it can't be had. */
    private fun loadCompanionImage(url: String) {
        // Runs in lifecycleScope, so the load is cancelled if the activity is destroyed first; the
        // request itself runs on the IO dispatcher.
        lifecycleScope.launch {
            val bitmap = withContext(Dispatchers.IO) {
                try {
                    // use closes the response; a non-success status or an undecodable body yields
                    // null.
                    ApiClient.okHttpClient.newCall(Request.Builder().url(url).build()).execute().use { response ->
                        if (response.isSuccessful) BitmapFactory.decodeStream(response.body?.byteStream()) else null
                    }
                } catch (e: Exception) {
                    Logger.e(TAG, "Failed to load companion image: $url", e)
                    null
                }
            }
            // Back on the main dispatcher here, so the view can be updated.
            bitmap?.let { postAdView.findViewById<ImageView>(R.id.image_ad_companion).setImageBitmap(it) }
        }
    }

    override fun onInstallClicked() = openClickThrough()

    override fun onLearnMoreClicked() = openClickThrough()

    override fun onCloseClicked() = finish()

    private fun openClickThrough() {
        // Without a url, both end-card buttons do nothing.
        val url = clickThroughUrl ?: return
        try {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            // Reported only if startActivity did not throw, for example when no app handles the
            // url.
            AdLifecycleDispatcher.notifyAdLeftApplication()
        } catch (e: Exception) {
            Logger.e(TAG, "Failed to open click-through url: $url", e)
        }
    }

    override fun onPause() {
        super.onPause()
        engine?.pause()
    }

    override fun onResume() {
        super.onResume()
        if (!videoCompleted) engine?.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cleared after release so the ?. calls elsewhere skip the released engine.
        engine?.release()
        engine = null
    }

    companion object {
        private const val TAG = "FullscreenVideoActivity"
        /**
         * The tests show the carousel staying open on the completed code and finishing on the
         * left-early one.
         */
        const val RESULT_VIDEO_COMPLETED = 100
        const val RESULT_LEFT_EARLY = 101
    }
}
