/*
 * Follows each screen's start request: every next screen is built from the intent its predecessor
 * recorded, and the fullscreen result is handed back by hand. Waits on the SDK's network work poll
 * in real time through idleUntil, while timed UI steps move the main looper's clock with idleFor.
 */
package com.mireza.sdk.example

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.mireza.sdk.stubs.StubAdServer
import com.mireza.sdk.ui.carousal.AdCarouselAdapter
import com.mireza.sdk.ui.R
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLog

/**
 * Starts the example host under Robolectric against the stand-in ad server and plays a user's
 * part: tap the game button, watch the carousel past its timer, tap an ad, leave the fullscreen
 * video early. Everything the SDK logs and the host hears is printed.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHostRun {

    @Test
    fun run() {
        // Sends Log output, the SDK's included, to standard output.
        ShadowLog.stream = System.out
        Log.i(TAG, "Stand-in ad server at ${StubAdServer.baseUrl}")
        val host = Robolectric.buildActivity(ExampleHostActivity::class.java).setup()

        val launchpad = openNextScreen(host.get())
        launchpad.get().findViewById<View>(R.id.gameButton).performClick()

        val carousel = openNextScreen(launchpad.get())
        val ads = carousel.get().findViewById<RecyclerView>(R.id.recyclerViewAds)
        // A card must be laid out before it can be tapped, so this waits for both the ads and the
        // first child view.
        idleUntil { (ads.adapter?.itemCount ?: 0) > 0 && ads.childCount > 0 }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(7))

        val selected = (ads.adapter as AdCarouselAdapter).getSelectedPosition()
        ads.findViewHolderForAdapterPosition(selected)!!.itemView.performClick()
        val fullscreen = openNextScreen(carousel.get())
        Log.i(TAG, "User leaves the fullscreen video before its end")
        fullscreen.get().onBackPressed()
        // The result is read before the fullscreen screen is destroyed, then delivered to the
        // carousel as its caller through receiveResult.
        val result = shadowOf(fullscreen.get()).resultCode
        fullscreen.pause().stop().destroy()
        shadowOf(carousel.get()).receiveResult(fullscreen.intent, result, null)
        // A left-early result finishes the carousel; only then is it torn down so its closing work
        // runs.
        if (carousel.get().isFinishing) carousel.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun openNextScreen(from: Activity): ActivityController<Activity> {
        var intent: Intent? = null
        // nextStartedActivity removes the intent it returns, so each call sees only screens
        // started since the previous call.
        idleUntil { shadowOf(from).nextStartedActivity?.also { intent = it } != null }
        val screen = Class.forName(intent!!.component!!.className).asSubclass(Activity::class.java)
        Log.i(TAG, "Screen opened: ${screen.simpleName}")
        @Suppress("UNCHECKED_CAST")
        return Robolectric.buildActivity(screen, intent).setup() as ActivityController<Activity>
    }

    private fun idleUntil(condition: () -> Boolean) {
        // Fails after 20 seconds of wall-clock time; the 20 ms sleeps give background work time
        // between main-looper drains.
        val end = System.currentTimeMillis() + 20_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "Timed out waiting for the SDK" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    private companion object {
        const val TAG = "ExampleHost"
    }
}
