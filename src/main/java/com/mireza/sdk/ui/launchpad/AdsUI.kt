/*
 * Each method starts one SDK screen with plain startActivity, so no result returns to the caller.
 */
package com.mireza.sdk.ui.launchpad

import android.app.Activity
import android.content.Intent
import com.mireza.sdk.ui.carousal.AdCarouselActivity

/**
 * Opens the SDK's screens from the host's activity.
 */
object AdsUI {

    /**
     * The launchpad later opens the carousel itself.
     */
    fun launchAd(activity: Activity) {
        activity.startActivity(Intent(activity, LaunchpadActivity::class.java))
    }

    fun launchAdCarousel(activity: Activity) {
        activity.startActivity(Intent(activity, AdCarouselActivity::class.java))
    }
}
