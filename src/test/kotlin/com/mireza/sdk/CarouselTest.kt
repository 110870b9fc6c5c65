/*
 * Drives AdCarouselActivity, its reward banner, exit dialog, player engines and fullscreen
 * hand-off under Robolectric against StubAdServer, checking the views shown, the lifecycle events
 * recorded, the tracking requests and the rewards paid. Each test resets and initializes the SDK
 * again and installs a recording lifecycle listener and a reward list, so assertions can compare
 * exact sequences. Timer-based steps move the main looper's clock with idleFor, while
 * network-backed loads are awaited with idleUntil.
 */
package com.mireza.sdk

import android.app.Activity
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.mireza.sdk.core.AdConfigManager
import com.mireza.sdk.interfaces.AdRewardsInfoCallbackListener
import com.mireza.sdk.interfaces.RewardInfo
import com.mireza.sdk.stubs.StubAdServer
import com.mireza.sdk.ui.FullscreenVideoActivity
import com.mireza.sdk.ui.R
import com.mireza.sdk.ui.carousal.AdCarouselActivity
import com.mireza.sdk.ui.carousal.AdCarouselAdapter
import com.mireza.sdk.ui.player.PlayerEngine
import com.mireza.sdk.ui.player.PlayerEngineManager
import com.mireza.sdk.ui.views.FlashyBannerView
import java.time.Duration
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CarouselTest {

    /**
     * Its events list is compared against names such as "opened", "failed(1)" and "closed".
     */
    private val lifecycle = RecordingLifecycleListener()
    /**
     * Every reward delivered is appended here; an empty list means nothing was paid.
     */
    private val rewards = mutableListOf<RewardInfo>()

    @Before
    fun setUp() {
        resetSdkState()
        initializeSdk()
        AdPlayXSDK.setAdLifecycleListener(lifecycle)
        AdPlayXSDK.setAdsRewardsInfoCallbackListener(object : AdRewardsInfoCallbackListener {
            override fun onRewardInfoReceived(rewardInfo: RewardInfo) { rewards += rewardInfo }
        })
    }

    private fun openCarousel(): ActivityController<AdCarouselActivity> {
        val controller = Robolectric.buildActivity(AdCarouselActivity::class.java).setup()
        val carousel = controller.get()
        // Returns on either outcome, ads or the error layout, so the error tests can use it too.
        idleUntil { carousel.adCarouselAdapter.itemCount > 0 || carousel.isVisible(R.id.layoutErrorState) }
        // One frame's time, for the list to lay out its pages.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return controller
    }

    /**
     * In these tests, seven seconds of looper time is enough for the carousel timer to run out and
     * the close button to show.
     */
    private fun passTimer() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))

    private fun AdCarouselActivity.isVisible(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @Test
    fun showsServerAdsWithDotsThenTimerShowsRewardBannerAndClose() {
        val carousel = openCarousel().get()

        // StubAdServer returns two ads by default, and each one gets an indicator dot.
        assertEquals(2, carousel.adCarouselAdapter.itemCount)
        assertTrue(carousel.isVisible(R.id.recyclerViewAds))
        assertFalse(carousel.isVisible(R.id.progressBar))
        assertEquals(2, carousel.findViewById<LinearLayout>(R.id.indicatorLayout).childCount)

        passTimer()
        assertTrue(carousel.isVisible(R.id.btnClose))
        assertFalse(carousel.isVisible(R.id.timerGroup))
        assertTrue(carousel.isVisible(R.id.pointsBanner))
        val banner = carousel.findViewById<LinearLayout>(R.id.pointsBanner)
        // Relies on the banner's layout: its second child holds the amount text as its own first
        // child.
        assertEquals("+10 coins", ((banner.getChildAt(1) as LinearLayout).getChildAt(0) as TextView).text.toString())
        // By the end of the timer the listener has seen exactly opened, loaded and impression, and
        // ad 1's impression url was requested once.
        assertEquals(listOf("opened", "loaded", "impression"), lifecycle.events)
        assertEquals(1, takeRequestPaths().count { it == "/track/impression?ad=1" })
    }

    @Test
    fun rewardBannerDrawsConfettiInTheirOwnColorsAndStopsShimmeringWhenRemoved() {
        // Pausing frames here keeps the draws below from racing the banner's animations.
        ShadowChoreographer.setPaused(true)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val banner = FlashyBannerView(activity)
        activity.setContentView(banner)
        val confettiShaders = mutableListOf<Shader?>()
        var overlayShader: Shader? = null
        // A one-pixel canvas that draws nothing and records the shader of each confetti circle and
        // of the last overlay round rect.
        val canvas = object : Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)) {
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { confettiShaders += paint.shader }
            override fun drawRoundRect(l: Float, t: Float, r: Float, b: Float, rx: Float, ry: Float, paint: Paint) { overlayShader = paint.shader }
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        banner.draw(canvas)
        // Confetti must be painted in plain colors, so every circle's shader is null, while the
        // overlay uses a shader.
        assertTrue(overlayShader != null && confettiShaders.isNotEmpty() && confettiShaders.all { it == null })

        // Shown again after it was hidden, it fades in and starts another shimmer.
        banner.visibility = View.GONE
        banner.showBanner()
        // Thirty-five steps of 15 ms move the clock 525 ms, covering the fade-in and the start of
        // a new shimmer.
        repeat(35) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(15)) }
        (banner.parent as ViewGroup).removeView(banner)
        banner.draw(canvas)
        val shimmer = overlayShader
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        banner.draw(canvas)
        // Once the banner is detached, its overlay shader stays the same object across 100 ms,
        // which the test takes to mean the shimmer has stopped.
        assertSame(shimmer, overlayShader)
    }

    @Test
    fun errorsShowErrorStateWithCodesAndRetryLoadsAds() {
        // Without an ads field, processAdResponse throws a message carrying the status and reason,
        // which is why the error text contains no_bid.
        StubAdServer.overrides["/v1/ad"] = MockResponse().setHeader("Content-Type", "application/json")
            .setBody("""{"status":"no_bid","reason":"no_bid"}""")
        val carousel = openCarousel().get()
        assertTrue(carousel.isVisible(R.id.layoutErrorState))
        assertTrue(carousel.findViewById<TextView>(R.id.txtErrorMessage).text.contains("no_bid"))
        // The no-bid case and the HTTP 500 below end in different codes, 1 and 3.
        assertEquals("failed(1)", lifecycle.events.last())

        StubAdServer.overrides["/v1/ad"] = MockResponse().setResponseCode(500)
        carousel.findViewById<View>(R.id.btnRetry).performClick()
        // Retry completes asynchronously, so the test waits for a new last event before checking
        // it.
        idleUntil { lifecycle.events.last() != "failed(1)" }
        assertEquals("failed(3)", lifecycle.events.last())

        StubAdServer.overrides.clear()
        carousel.findViewById<View>(R.id.btnRetry).performClick()
        idleUntil { carousel.adCarouselAdapter.itemCount == 2 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        assertFalse(carousel.isVisible(R.id.layoutErrorState))
        val list = carousel.findViewById<RecyclerView>(R.id.recyclerViewAds)
        assertTrue(list.isShown && list.childCount > 0)
        assertTrue(carousel.findViewById<View>(R.id.indicatorLayout).isShown)
        // A successful retry ends with loaded and then impression.
        assertEquals(listOf("loaded", "impression"), lifecycle.events.takeLast(2))
    }

    @Test
    fun aCardReboundAsUnselectedIgnoresTaps() {
        val carousel = openCarousel().get()
        val selected = carousel.adCarouselAdapter.getSelectedPosition()
        val holder = carousel.findViewById<RecyclerView>(R.id.recyclerViewAds).findViewHolderForAdapterPosition(selected)!!
        // Rebinding with 1 - selected gives the other of the two positions, so the same view now
        // holds an unselected card.
        carousel.adCarouselAdapter.bindViewHolder(holder as AdCarouselAdapter.AdViewHolder, 1 - selected)
        holder.itemView.performClick()
        // Neither an activity start nor a click event follows the tap.
        assertNull(shadowOf(carousel).nextStartedActivityForResult)
        assertFalse("clicked" in lifecycle.events)
    }

    @Test
    fun releasedEngineLeavesTheInstanceMap() {
        val url = "${StubAdServer.baseUrl}media/ad1.mp4"
        // Engines are kept per url; release must drop the entry so the next createInstance builds
        // a new engine.
        val engine = PlayerEngine.createInstance(RuntimeEnvironment.getApplication(), url)
        engine.release()
        assertNull(PlayerEngine.getInstance(url))
        val next = PlayerEngine.createInstance(RuntimeEnvironment.getApplication(), url)
        assertNotSame(engine, next)
        next.release()
    }

    @Test
    fun exitDialogKeepWatchingResumesAndExitVoidsTheReward() {
        // Without auto-scroll, only the list's arrival makes its first page the current one.
        val config = AdConfigManager.getConfig()!!
        AdConfigManager.setConfig(config.copy(uiConfigs = config.uiConfigs.copy(isAutoScrollEnabled = false)))
        val controller = openCarousel()
        // The config is restored right after opening, so the later steps run with the normal
        // settings.
        AdConfigManager.setConfig(config)
        val carousel = controller.get()
        val selected = carousel.adCarouselAdapter.getSelectedPosition()
        // Stub media urls number ads from 1, so position 0 plays ad1.mp4.
        val player = PlayerEngineManager.getInstance("${StubAdServer.baseUrl}media/ad${selected + 1}.mp4")!!.getExoPlayer()!!
        assertTrue(player.playWhenReady)

        // Back pauses playback and shows the exit dialog; its positive button resumes playback
        // without finishing.
        carousel.onBackPressed()
        assertFalse(player.playWhenReady)
        var dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(carousel.getString(R.string.exit_now), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        assertEquals(carousel.getString(R.string.you_ll_lose_your_reward_if_you_exit_now),
            dialog.findViewById<TextView>(android.R.id.message)!!.text)
        assertEquals(carousel.getString(R.string.keep_watching), dialog.getButton(DialogInterface.BUTTON_POSITIVE).text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(dialog.isShowing)
        assertFalse(carousel.isFinishing)
        assertTrue(player.playWhenReady)

        passTimer()
        // After the timer, the close button raises an exit dialog, and its negative Exit button
        // finishes the carousel.
        carousel.findViewById<View>(R.id.btnClose).performClick()
        dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(carousel.getString(R.string.exit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(carousel.isFinishing)
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        // Even with the timer run out, leaving through Exit pays nothing, yet the closed event is
        // still sent.
        assertTrue(rewards.isEmpty())
        assertEquals("closed", lifecycle.events.last())
    }

    @Test
    fun exitBeforeTheTimerEndsPaysNothing() {
        // Animation frames then run only as the test moves the clock on.
        ShadowChoreographer.setPaused(true)
        val controller = openCarousel()
        assertTrue(controller.get().isVisible(R.id.timerGroup))
        // Back before the timer ends also raises the dialog, and its negative button finishes the
        // carousel.
        controller.get().onBackPressed()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // One frame, for the shown dialog's layout to let its click through.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        assertTrue(controller.get().isFinishing)
        controller.pause().stop().destroy()
        assertTrue(rewards.isEmpty())
    }

    @Test
    fun rotationKeepsTheClaimedRewardAndSendsNoClose() {
        val controller = openCarousel()
        passTimer()
        // Drains the recorded requests so the count below sees only requests made since the
        // rotation.
        takeRequestPaths()
        // Recreating the activity, as a rotation does, must neither pay the reward nor send a
        // close, and the ads load again.
        controller.recreate()
        idleUntil { controller.get().adCarouselAdapter.itemCount > 0 }
        assertTrue(rewards.isEmpty())
        assertFalse("closed" in lifecycle.events)
        assertEquals(0, takeRequestPaths().count { it.startsWith("/track/close") })

        // Only a real finish pays the timer's 10 coins, once, and sends closed.
        controller.get().finish()
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf(RewardInfo(10, "coins")), rewards)
        assertEquals("closed", lifecycle.events.last())
    }

    @Test
    fun tappingAnAdOpensFullscreenAndItsResultsClaimRewardAndClose() {
        val controller = openCarousel()
        val carousel = controller.get()
        passTimer()
        takeRequestPaths()

        val list = carousel.findViewById<RecyclerView>(R.id.recyclerViewAds)
        val selected = carousel.adCarouselAdapter.getSelectedPosition()
        list.findViewHolderForAdapterPosition(selected)!!.itemView.performClick()
        val id = selected + 1
        // The tap starts the fullscreen screen for a result, passing the ad's urls, its end card
        // html and the current video position as extras.
        val intent = shadowOf(carousel).nextStartedActivityForResult.intent
        assertEquals(FullscreenVideoActivity::class.java.name, intent.component!!.className)
        assertEquals("${StubAdServer.baseUrl}media/ad$id.mp4", intent.getStringExtra("video_url"))
        assertEquals("${StubAdServer.baseUrl}landing?ad=$id", intent.getStringExtra("click_through_url"))
        assertEquals("${StubAdServer.baseUrl}media/companion$id.png", intent.getStringExtra("companion_ad_image_url"))
        assertTrue(intent.getStringExtra("end_card_raw_html_string")!!.contains("Stand-in ad $id"))
        assertTrue(intent.hasExtra("video_position"))
        // The click is tracked with the ad's id; the clicked event arrives only after the main
        // looper is idled.
        assertEquals("/track/click?ad=$id", awaitRequest("/track/click").path)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("clicked", lifecycle.events.last())

        // A completed video keeps the carousel open; the left-early result that follows finishes
        // it.
        shadowOf(carousel).receiveResult(intent, FullscreenVideoActivity.RESULT_VIDEO_COMPLETED, null)
        assertFalse(carousel.isFinishing)
        shadowOf(carousel).receiveResult(intent, FullscreenVideoActivity.RESULT_LEFT_EARLY, null)
        assertTrue(carousel.isFinishing)
        controller.pause().stop().destroy()
        // Destroying then pays 30 coins as one reward, more than the timer's 10 alone, and sends
        // exactly one close request for the ad.
        assertEquals(listOf(RewardInfo(30, "coins")), rewards)
        assertEquals("/track/close?ad=$id", awaitRequest("/track/close").path)
        assertEquals(0, takeRequestPaths().count { it.startsWith("/track/close") })
    }
}
