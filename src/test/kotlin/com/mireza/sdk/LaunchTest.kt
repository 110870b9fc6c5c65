/*
 * Checks where AdPlayXSDK.launchAds leads. With the custom button enabled it starts
 * LaunchpadActivity, whose GameButtonView starts AdCarouselActivity and finishes the launchpad.
 * With the button disabled, or through launchAdsDirect, the host starts the carousel straight
 * away. Each hop is followed by startNext, which builds the next activity from the intent the
 * previous one started. isCustomButtonEnabled is process-wide, so tearDown sets it back to true.
 */
package com.mireza.sdk

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.os.Looper
import android.view.ViewGroup
import android.widget.TextView
import com.mireza.sdk.ui.R
import com.mireza.sdk.ui.carousal.AdCarouselActivity
import com.mireza.sdk.ui.launchpad.LaunchpadActivity
import com.mireza.sdk.ui.views.GameButtonView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private lateinit var host: Activity

    @Before
    fun setUp() {
        resetSdkState()
        initializeSdk()
        host = Robolectric.buildActivity(Activity::class.java).setup().get()
    }

    @After
    fun tearDown() {
        AdPlayXSDK.isCustomButtonEnabled = true
    }

    @Test
    fun customButtonOpensLaunchScreenWhoseButtonOpensCarousel() {
        AdPlayXSDK.launchAds(host)

        val launchpad = startNext(host, LaunchpadActivity::class.java).get()
        val button = launchpad.findViewById<GameButtonView>(R.id.gameButton)
        // The label is the button's first child, and the test expects the same reward text that
        // SdkInitTest reads from getRewardButtonText after initialization.
        assertEquals("Watch & earn 30 coins", (button.getChildAt(0) as TextView).text.toString())
        button.performClick()
        startNext(launchpad, AdCarouselActivity::class.java)
        assertTrue(launchpad.isFinishing)
    }

    @Test
    fun gameButtonDrawsItsShadowBeneathItsFaceAndStopsPulsingWhenRemoved() {
        // Animation frames then run only as the test moves the clock on.
        ShadowChoreographer.setPaused(true)
        AdPlayXSDK.launchAds(host)
        val button = startNext(host, LaunchpadActivity::class.java).get().findViewById<GameButtonView>(R.id.gameButton)
        // Moving the clock 20 ms lets the paused frames run, so the button is laid out and its
        // width and height can size the bitmap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        val drawn = mutableListOf<String>()
        // This canvas records each rounded rectangle instead of drawing it: one painted with a
        // mask filter counts as the shadow and any other counts as the face.
        button.draw(object : Canvas(Bitmap.createBitmap(button.width, button.height, Bitmap.Config.ARGB_8888)) {
            override fun drawRoundRect(rect: RectF, rx: Float, ry: Float, paint: Paint) {
                drawn += if (paint.maskFilter != null) "shadow" else "face"
            }
        })
        assertEquals(listOf("shadow", "face"), drawn)

        (button.parent as ViewGroup).removeView(button)
        // The scale is sampled after removal; if 400 ms of frames leave it unchanged, the pulse
        // animation stopped when the view was detached.
        val scale = button.scaleX to button.scaleY
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
        assertEquals(scale, button.scaleX to button.scaleY)
    }

    @Test
    fun withoutCustomButtonAndDirectLaunchOpenTheCarousel() {
        AdPlayXSDK.isCustomButtonEnabled = false
        AdPlayXSDK.launchAds(host)
        assertEquals(AdCarouselActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        // launchAdsDirect opens the carousel even while the custom button is enabled.
        AdPlayXSDK.isCustomButtonEnabled = true
        AdPlayXSDK.launchAdsDirect(host)
        assertEquals(AdCarouselActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }
}
