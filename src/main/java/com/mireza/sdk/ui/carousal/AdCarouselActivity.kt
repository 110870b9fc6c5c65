/*
 * Shows a horizontally snapping carousel of ads loaded by AdCarousalViewModel, with a countdown
 * that earns a reward tier, an error panel with retry, an exit dialog and a hand-off to a
 * fullscreen video screen. onCreate binds the views, builds the recycler and adapter, asks for ads
 * and then observes AdState. Each Success state fills the adapter, rebuilds the page dots and
 * restarts the countdown. Reward progress lives in RewardManager. The countdown end and a
 * completed fullscreen video each claim a tier, the exit dialog resets progress, and a finishing
 * destroy grants whatever is held.
 */
package com.mireza.sdk.ui.carousal

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.annotation.RequiresPermission
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSnapHelper
import androidx.recyclerview.widget.RecyclerView
import com.mireza.sdk.core.AdConfigManager
import com.mireza.sdk.core.events.AdLifecycleDispatcher
import com.mireza.sdk.core.events.RewardManager
import com.mireza.sdk.core.events.RewardTier
import com.mireza.sdk.core.logger.Logger
import com.mireza.sdk.network.data.UiConfigs
import com.mireza.sdk.ui.FullscreenVideoActivity
import com.mireza.sdk.ui.R
import com.mireza.sdk.ui.dialogs.CustomDialog
import com.mireza.sdk.ui.utils.dpToPx
import com.mireza.sdk.ui.views.FlashyBannerView

class AdCarouselActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var progressBar: ProgressBar
    private lateinit var flashyBannerView: FlashyBannerView
    /**
     * Assigned only in setupAdapter, which onCreate calls, so the lifecycle callbacks and the exit
     * dialog can use it without a null check.
     */
    lateinit var adCarouselAdapter: AdCarouselAdapter
    private lateinit var indicatorLayout: LinearLayout
    private lateinit var btnClose: ImageButton
    /**
     * One instance both snaps pages and, in the scroll listener, reports which page is snapped;
     * onDestroy detaches it.
     */
    val snapHelper = LinearSnapHelper()

    private lateinit var layoutErrorState: View
    private lateinit var txtErrorMessage: TextView
    private lateinit var btnRetry: Button
    private lateinit var contentContainer: View
    private lateinit var circularTimer: ProgressBar
    private lateinit var timerGroup: LinearLayout
    private lateinit var timerText: TextView
    /**
     * Null until the first Success state; each later Success cancels it and replaces it, and
     * onPause and onResume pause and resume it.
     */
    private var timerAnimator: ObjectAnimator? = null

    private val viewModel: AdCarousalViewModel by viewModels()

    private var activityStartTime: Long = 0L

    private var uiConfigs: UiConfigs? = null

    /**
     * Keeps the impression to one report even when a retry delivers a second Success state.
     */
    private var impressionFired = false

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_ad_carousel)

        // Record time when activity starts
        activityStartTime = System.currentTimeMillis()

        progressBar = findViewById(R.id.progressBar)
        // The banner view is bound only here; initViews does not touch it.
        flashyBannerView = findViewById(R.id.pointsBanner)

        initViews()

        // Notify lifecycle listener that the ad opened
        AdLifecycleDispatcher.notifyAdOpened()

        // Order matters here: setupRecyclerView must run before setupAdapter, which assigns the
        // adapter to recyclerView, and uiConfigs must be read before setupAdapter passes it on.
        setupCloseButton()
        setupRecyclerView()
        uiConfigs = AdConfigManager.getUiConfigs()
        Logger.d(TAG, "uiConfigs   $uiConfigs")
        setupAdapter()
        setupOnBackPressed()

        viewModel.fetchAdsFromServer()
        // Observing after the fetch starts loses nothing, because LiveData hands an active
        // observer the latest value it holds.
        observeViewModel()

        btnRetry.setOnClickListener {
            // Shows the spinner while the new request runs; the content container stays hidden
            // until a Success calls showContent.
            hideError()
            viewModel.fetchAdsFromServer()
        }

    }

    private fun initViews() {
        contentContainer = findViewById(R.id.contentContainer)
        progressBar = findViewById(R.id.progressBar)
        recyclerView = findViewById(R.id.recyclerViewAds)
        indicatorLayout = findViewById(R.id.indicatorLayout)
        btnClose = findViewById(R.id.btnClose)

        circularTimer = findViewById(R.id.circularTimer)
        timerGroup = findViewById(R.id.timerGroup)
        timerText = findViewById(R.id.timerText)

        layoutErrorState = findViewById(R.id.layoutErrorState)
        txtErrorMessage = layoutErrorState.findViewById(R.id.txtErrorMessage)
        btnRetry = layoutErrorState.findViewById(R.id.btnRetry)

    }

    private fun setupCloseButton() {
        btnClose.setOnClickListener { showExitConfirmationDialog() }
    }

    private fun showError(message: String) {
        // Hides the whole content container, not only the recycler, so only the message and retry
        // button are visible.
        contentContainer.visibility = View.GONE
        progressBar.visibility = View.GONE
        layoutErrorState.visibility = View.VISIBLE
        txtErrorMessage.text = message
    }

    private fun hideError() {
        layoutErrorState.visibility = View.GONE
        progressBar.visibility = View.VISIBLE
    }

    private fun showContent() {
        progressBar.visibility = View.GONE
        layoutErrorState.visibility = View.GONE
        contentContainer.visibility = View.VISIBLE
    }

    private fun setupOnBackPressed() {
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                showExitConfirmationDialog()
            }
        })
    }

    private fun showExitConfirmationDialog() {
        // Pause the currently playing video
        adCarouselAdapter.pauseCurrentVideo()

        CustomDialog(this)
            .setTitle(getString(R.string.exit_now))
            .setSubtitle(getString(R.string.you_ll_lose_your_reward_if_you_exit_now))
            .setPositiveButton(getString(R.string.keep_watching)) {
                // Resume video if the user cancels
                adCarouselAdapter.resumeCurrentVideo()
            }
            .setNegativeButton(getString(R.string.exit)) {
                RewardManager.reset() // Void partial progress
                finish() // Exit screen
            }
            .show()
    }

    private fun startTimer(duration: Long) {
        // Cancelling first means a second Success does not leave two animators driving the same
        // progress bar; the old listener sees the cancel and claims nothing.
        timerAnimator?.cancel()
        timerAnimator = ObjectAnimator.ofInt(
            circularTimer, "progress", 0, circularTimer.max
        ).apply {
            this.duration = duration

            addUpdateListener { animation ->
                val currentTime = animation.currentPlayTime
                // Whole seconds left plus one. With 6000 ms, 0 ms played gives 7s, 500 ms gives 6s
                // and 5999 ms gives 1s.
                val secondsLeft = ((duration - currentTime) / 1000) + 1
                timerText.text = "${secondsLeft}s"
            }

            addListener(object : Animator.AnimatorListener {
                // Each animator gets its own listener, so this flag covers only the animator it
                // was added to.
                private var cancelled = false
                override fun onAnimationStart(animation: Animator) {}
                override fun onAnimationRepeat(animation: Animator) {}
                override fun onAnimationCancel(animation: Animator) { cancelled = true }

                // Reaching the end claims the carousel tier, shows the first-screen reward banner,
                // and swaps the countdown for the close button; a cancel, which also ends the
                // animation, claims nothing.
                override fun onAnimationEnd(animation: Animator) {
                    if (cancelled) return
                    Logger.i(TAG, "Timer finished. Claiming CAROUSEL_COMPLETED tier.")
                    RewardManager.claimTier(RewardTier.CAROUSEL_COMPLETED)

                    val rewardConfig = AdConfigManager.getRewardConfig()
                    showRewardBanner(rewardConfig?.firstScreenReward)

                    btnClose.visibility = View.VISIBLE
                    timerGroup.visibility = View.GONE
                }
            })
            start()
        }
    }

    private fun showRewardBanner(rewardAmount: Int?) {
        val points = rewardAmount ?: 0
        // A null amount counts as 0, so a missing config and an amount of zero or less both skip
        // the banner.
        if (points <= 0) {
            Logger.d(TAG, "No reward configured for this milestone; skipping banner.")
            return
        }
        val rewardConfig = AdConfigManager.getRewardConfig()
        val currency = rewardConfig?.rewardCurrency ?: ""
        // trim drops any leading or trailing whitespace from the formatted text, for example
        // around an empty currency.
        val textValue = getString(R.string.reward_earned_format, points, currency).trim()

        flashyBannerView.setPointsText(textValue)
        flashyBannerView.showBanner()
    }

    private fun observeViewModel() {
        // Bound to this activity's lifecycle, so states arrive only while it is started and stop
        // after destroy.
        viewModel.adState.observe(this) { state ->
            when (state) {
                is AdState.Loading -> {
                    Logger.d(TAG, "State: Loading")
                    progressBar.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                    hideError()
                }

                is AdState.Success -> {
                    showContent()
                    Logger.i(TAG, "State: Success - ${state.ads.size} ads loaded")
                    progressBar.visibility = View.GONE
                    recyclerView.visibility = View.VISIBLE
                    // The adapter gets a mutable copy of the state's list, not the list itself.
                    adCarouselAdapter.submitList(state.ads.toMutableList())
                    setupIndicators(state.ads.size)
                    // Every Success restarts the countdown from the full TIMER_VAL, so a retry
                    // resets the timer too.
                    startTimer(TIMER_VAL)
                    // Loaded is reported on every Success; the impression below is not.
                    AdLifecycleDispatcher.notifyAdLoaded()
                    // Report the impression only once per activity
                    if (!impressionFired) {
                        impressionFired = true
                        AdLifecycleDispatcher.notifyAdImpression()
                    }
                }

                is AdState.Error -> {
                    Logger.e(TAG, "State: Error - ${state.message}")
                    progressBar.visibility = View.GONE
                    recyclerView.visibility = View.GONE
                    showError(state.message)

                    // Notify lifecycle listener on failure
                    val code = if (state.message.contains("no_bid", ignoreCase = true)) {
                        AdLifecycleDispatcher.ERROR_NO_FILL
                    } else {
                        AdLifecycleDispatcher.ERROR_INTERNAL
                    }
                    AdLifecycleDispatcher.notifyAdFailedToLoad(code)
                }
            }
        }
    }

    /// ---- Recycler View -------
    private fun setupRecyclerView() {
        // Binds the same views that initViews already bound.
        recyclerView = findViewById(R.id.recyclerViewAds)
        indicatorLayout = findViewById(R.id.indicatorLayout)

        recyclerView.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)

        snapHelper.attachToRecyclerView(recyclerView)
        // 16 dp is turned into pixels before it is used as the side spacing between pages.
        recyclerView.addItemDecoration(SideSpacingDecoration(spacing = recyclerView.context.dpToPx(dpVal = 16)))
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                super.onScrollStateChanged(recyclerView, newState)
                // Waiting for the idle state means the dots change once a snap has settled, not on
                // every frame of a drag.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Sync the indicators with the snapped page
                    val snapView = snapHelper.findSnapView(recyclerView.layoutManager) ?: return
                    val position = recyclerView.getChildAdapterPosition(snapView)
                    // A child that is no longer bound to an adapter item reports NO_POSITION and
                    // is ignored.
                    if (position != RecyclerView.NO_POSITION) {
                        updateIndicators(position)
                    }
                }
            }
        })
    }

    /**
     * CREATE & CONFIGURE ADAPTER
     */
    private fun setupAdapter() {
        adCarouselAdapter = AdCarouselAdapter().apply {
            setContext(this@AdCarouselActivity)
            setUiConfigs(uiConfigs)
            // Scrolls smoothly to the position the adapter reports and moves the selected dot to
            // match.
            onPositionChanged = { newPosition ->
                scrollToPosition(newPosition)
                updateIndicators(newPosition)
            }

            onFullscreenRequested = { videoUrl, videoPosition, companionUrl, rawHtmlString, clickThroughUrl ->
                val intent = Intent(this@AdCarouselActivity, FullscreenVideoActivity::class.java).apply {
                    putExtra("video_url", videoUrl)
                    putExtra("video_position", videoPosition)
                    putExtra("companion_ad_image_url", companionUrl)
                    putExtra("end_card_raw_html_string", rawHtmlString)
                    putExtra("click_through_url", clickThroughUrl)
                }
                startActivityForResult(intent, FULLSCREEN_REQUEST_CODE)
            }
        }
        recyclerView.adapter = adCarouselAdapter
    }

    private fun scrollToPosition(position: Int) {
        // Posting defers the scroll to a later message on the view's queue rather than running it
        // inside the adapter's callback.
        recyclerView.post {
            recyclerView.smoothScrollToPosition(position)
        }
    }

    private fun setupIndicators(count: Int) {
        // Clearing first keeps repeated Success states from stacking extra dots; a count of zero
        // leaves the row empty.
        indicatorLayout.removeAllViews()

        for (i in 0 until count) {
            val dot = createIndicatorDot(i == 0)
            indicatorLayout.addView(dot)

            // Add margin between dots (except for last one)
            if (i < count - 1) {
                // The cast holds because createIndicatorDot sets LinearLayout.LayoutParams and
                // addView keeps the dot's own params.
                dot.layoutParams = (dot.layoutParams as LinearLayout.LayoutParams).apply {
                    marginEnd = dpToPx(dpVal = 8)
                }
            }
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun createIndicatorDot(isSelected: Boolean): View {
        return View(this).apply {
            // The selected dot is 12 dp square and the others are 8 dp; updateIndicators uses the
            // same two sizes.
            val size = if (isSelected) context.dpToPx(dpVal = 12) else context.dpToPx(dpVal = 8)
            layoutParams = LinearLayout.LayoutParams(size, size)

            // Set drawable based on selection state
            background = resources.getDrawable(
                if (isSelected) R.drawable.indicator_selected
                else R.drawable.indicator_unselected,
                null
            )
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private fun updateIndicators(selectedPosition: Int) {
        // Works on the dots that already exist; a position outside 0 until childCount leaves every
        // dot unselected.
        for (i in 0 until indicatorLayout.childCount) {
            val dot = indicatorLayout.getChildAt(i)
            val isSelected = i == selectedPosition

            // Update dot size
            val size = if (isSelected) dpToPx(dpVal = 12) else dpToPx(dpVal = 8)
            // The existing params object is changed in place, so the end margins from
            // setupIndicators are kept.
            val params = dot.layoutParams as LinearLayout.LayoutParams
            params.width = size
            params.height = size
            dot.layoutParams = params

            // Update dot drawable
            dot.background = resources.getDrawable(
                if (isSelected) R.drawable.indicator_selected
                else R.drawable.indicator_unselected,
                null
            )
        }
    }

    override fun onResume() {
        super.onResume()
        Logger.d(TAG, "Activity resumed - starting auto scroll")
        adCarouselAdapter.startAutoScroll()
        // Does nothing while the animator is null; the animator is paused in onPause.
        timerAnimator?.resume()
    }

    override fun onPause() {
        super.onPause()
        Logger.d(TAG, "Activity paused - stopping auto scroll")
        adCarouselAdapter.stopAutoScroll()
        timerAnimator?.pause()
    }

    override fun onDestroy() {
        super.onDestroy()
        Logger.d(TAG, "Activity destroyed - releasing engines")
        // Passes whether the activity is finishing, so the adapter can tell a final exit from a
        // recreation.
        adCarouselAdapter.releaseActiveEngine(isFinishing)
        // Detaching removes the snap helper's listeners from the recycler this activity is
        // dropping.
        snapHelper.attachToRecyclerView(null)
        // The reward is granted when the screen finishes, so an exit through the dialog depends
        // on the reset done before finish(); a destroy for a configuration change keeps the
        // progress for the screen that replaces this one.
        timerAnimator?.cancel()
        if (isFinishing) {
            // 🎁 REWARD!
            RewardManager.grantFinalRewardAndReset()

            // Notify host app activity closed
            AdLifecycleDispatcher.notifyAdClosed()
        }
    }

    companion object {
        private const val TAG = "AdCarouselActivity"
        /**
         * Matched in onActivityResult to pick out results from FullscreenVideoActivity.
         */
        private const val FULLSCREEN_REQUEST_CODE = 1001
        /**
         * The countdown length in milliseconds, six seconds, which startTimer receives on each
         * Success.
         */
        private const val TIMER_VAL = 6000L
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A completed video claims FULL_AD_VIEWED and leaves the carousel open. Leaving early
        // finishes this screen, so onDestroy runs with isFinishing true and grants whatever tiers
        // are already held. Other result codes change nothing.
        if (requestCode == FULLSCREEN_REQUEST_CODE) {
            if (resultCode == FullscreenVideoActivity.RESULT_VIDEO_COMPLETED) {
                Logger.d(TAG, "Received successful completion from Fullscreen. Claiming FULL_AD_VIEWED tier.")
                RewardManager.claimTier(RewardTier.FULL_AD_VIEWED)
            }
            if (resultCode == FullscreenVideoActivity.RESULT_LEFT_EARLY) {
                finish()
            }
        }
    }
}
