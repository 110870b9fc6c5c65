package com.mireza.sdk.ui.launchpad

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.mireza.sdk.core.AdConfigManager
import com.mireza.sdk.ui.R
import com.mireza.sdk.ui.views.GameButtonView

/**
 * The launch screen: one game button, titled with the config's reward text, that opens the
 * carousel in place of this screen.
 */
class LaunchpadActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_launchpad)

        val gameButton = findViewById<GameButtonView>(R.id.gameButton)
        // With no reward config, or blank reward text, the button keeps the title from its layout.
        AdConfigManager.getRewardConfig()?.rewardText?.takeIf { it.isNotBlank() }?.let {
            gameButton.setTitle(it)
        }
        gameButton.setOnClickListener {
            AdsUI.launchAdCarousel(this)
            // Finishing right after the launch means pressing back from the carousel skips this
            // screen.
            finish()
        }
    }
}
