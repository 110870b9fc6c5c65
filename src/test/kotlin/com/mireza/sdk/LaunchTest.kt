package com.mireza.sdk

import android.app.Activity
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
        assertEquals("Watch & earn 30 coins", (button.getChildAt(0) as TextView).text.toString())
        button.performClick()
        startNext(launchpad, AdCarouselActivity::class.java)
        assertTrue(launchpad.isFinishing)
    }

    @Test
    fun withoutCustomButtonAndDirectLaunchOpenTheCarousel() {
        AdPlayXSDK.isCustomButtonEnabled = false
        AdPlayXSDK.launchAds(host)
        assertEquals(AdCarouselActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)

        AdPlayXSDK.isCustomButtonEnabled = true
        AdPlayXSDK.launchAdsDirect(host)
        assertEquals(AdCarouselActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
    }
}
