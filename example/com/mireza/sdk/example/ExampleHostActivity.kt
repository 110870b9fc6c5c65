/*
 * Registers the reward and lifecycle listeners first, then calls initialize and launches the ads
 * only from its success callback. Every callback just writes to the log under TAG, so the activity
 * keeps no state and does nothing further when initialization fails.
 */
package com.mireza.sdk.example

import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.mireza.sdk.AdPlayXSDK
import com.mireza.sdk.interfaces.AdLifecycleListener
import com.mireza.sdk.interfaces.AdRewardsInfoCallbackListener
import com.mireza.sdk.interfaces.RewardInfo
import com.mireza.sdk.interfaces.SdkInitListener

/**
 * The host app's part: initialize the SDK with the app token, listen for rewards and ad events,
 * and launch the ads once initialization succeeds.
 */
class ExampleHostActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        AdPlayXSDK.setAdsRewardsInfoCallbackListener(object : AdRewardsInfoCallbackListener {
            override fun onRewardInfoReceived(rewardInfo: RewardInfo) {
                Log.i(TAG, "Reward received: ${rewardInfo.rewardAmt} ${rewardInfo.rewardCurrency}")
            }
        })
        AdPlayXSDK.setAdLifecycleListener(object : AdLifecycleListener {
            // The trailing let {} turns the Int that Log.i returns into Unit, so each
            // expression-bodied override keeps the Unit return type of the listener method.
            override fun onAdOpened() = Log.i(TAG, "Ad opened").let {}
            override fun onAdLoaded() = Log.i(TAG, "Ad loaded").let {}
            override fun onAdImpression() = Log.i(TAG, "Ad impression").let {}
            override fun onAdFailedToLoad(errorCode: Int) = Log.i(TAG, "Ad failed to load: $errorCode").let {}
            override fun onAdClicked() = Log.i(TAG, "Ad clicked").let {}
            override fun onAdLeftApplication() = Log.i(TAG, "Ad left application").let {}
            override fun onAdClosed() = Log.i(TAG, "Ad closed").let {}
        })
        AdPlayXSDK.initialize(this, APP_TOKEN, object : SdkInitListener {
            override fun onInitSuccess() {
                // The reward button text is read only once initialization has reported success.
                Log.i(TAG, "SDK initialized; reward button text: ${AdPlayXSDK.getRewardButtonText()}")
                // this@ExampleHostActivity is needed because a plain this here is the anonymous
                // SdkInitListener, not an Activity.
                AdPlayXSDK.launchAds(this@ExampleHostActivity)
            }

            override fun onInitFailure(error: Exception) {
                Log.e(TAG, "SDK initialization failed", error)
            }
        })
    }

    private companion object {
        const val TAG = "ExampleHost"
        const val APP_TOKEN = "example-app-token"
    }
}
