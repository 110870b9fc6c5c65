package com.mireza.sdk.ui

import android.animation.ValueAnimator
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.net.Uri
import android.os.Message
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.webkit.ConsoleMessage
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.mireza.sdk.core.events.AdLifecycleDispatcher
import com.google.android.material.button.MaterialButton

import java.util.Locale

import kotlin.random.Random

class PostAdView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

    private companion object {
        private const val TAG = "PostAdView"
        const val CONTROL_SCHEME = "mireza"
        const val JS_BRIDGE_NAME = "MireZaEndCard"
    }


    /**
     * Holds the end-card HTML until loadRawHtmlInWebView runs; while it is null, loading does
     * nothing.
     */
    private var rawHtmlString: String? = null;
    private val adCompanionImage: ImageView
    private val titleText: TextView
    private val subtitleText: TextView
    private val installButton: MaterialButton
    private var baseView : View? = null
    private val learnMoreButton: MaterialButton
    private var webView: WebView? = null
    private var popupWebView: WebView? = null

    /**
     * Receives actions from the native buttons, from control urls and from the JavaScript bridge
     * alike; "claim" and "close" both map to onCloseClicked.
     */
    interface ActionListener {
        fun onInstallClicked()
        fun onLearnMoreClicked()
        fun onCloseClicked()
    }

    /**
     * Stays null until setActionListener is called, so any action before that is dropped by the
     * safe calls.
     */
    private var listener: ActionListener? = null
    // ---- Confetti ----
    private data class Confetti(
        var x: Float,
        var y: Float,
        val size: Float,
        val color: Int,
        val velocityY: Float,
        var rotation: Float,
    )

    init {
        // Inflate layout
        LayoutInflater.from(context).inflate(R.layout.view_post_ad, this, true)
        /**
         * ViewGroups skip onDraw by default; without this the confetti would never be painted.
         */
        setWillNotDraw(false)

        // Bind views
        adCompanionImage = findViewById(R.id.image_ad_companion)
        titleText = findViewById(R.id.text_title)
        subtitleText = findViewById(R.id.text_subtitle)
        installButton = findViewById(R.id.button_install)
        learnMoreButton = findViewById(R.id.button_learn_more)
        webView = findViewById(R.id.webView)
        baseView = findViewById(R.id.baseView)

        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.javaScriptCanOpenWindowsAutomatically = true
        /**
         * With multiple windows supported, window.open and target="_blank" links reach
         * onCreateWindow instead of loading in place.
         */
        webView?.settings?.setSupportMultipleWindows(true)

        webView?.addJavascriptInterface(EndCardBridge(), JS_BRIDGE_NAME)
        webView?.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(
                view: WebView?,
                request: WebResourceRequest?
            ): Boolean {
                // Returning true stops the WebView's own navigation; false lets it load the url
                // itself.
                return handleEndCardUrl(request?.url?.toString())
            }

            @Deprecated("Kept for API < 24 which calls the String overload")
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
                handleEndCardUrl(url)

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                Log.i(TAG, "page loaded successfully")
            }
        }

        webView?.webChromeClient = object : WebChromeClient() {
            override fun onCreateWindow(
                view: WebView?,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message?,
            ): Boolean {
                // For a tapped link, the hit test's extra carries its url, so it is handled
                // directly and false is returned so no window is created.
                val href = view?.hitTestResult?.extra?.takeIf { it.isNotBlank() }
                if (href != null) {
                    handleEndCardUrl(href)
                    return false
                }

                // Off-screen WebView that only catches the popup's target url; the one before it
                // is destroyed, and the last one goes when this view is detached.
                popupWebView?.destroy()
                val popup = WebView(context).also { popupWebView = it }
                popup.webViewClient = object : WebViewClient() {
                    override fun shouldOverrideUrlLoading(
                        view: WebView?,
                        request: WebResourceRequest?,
                    ): Boolean = handleEndCardUrl(request?.url?.toString())

                    @Deprecated("Kept for API < 24 which calls the String overload")
                    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean =
                        handleEndCardUrl(url)
                }
                (resultMsg?.obj as? WebView.WebViewTransport)?.let { transport ->
                    transport.webView = popup
                    // Handing the popup to the transport makes the WebView load the target url
                    // there, which lands in the popup's shouldOverrideUrlLoading.
                    resultMsg.sendToTarget()
                }

                // True tells the WebView a new window was supplied.
                return true
            }

            override fun onConsoleMessage(message: ConsoleMessage?): Boolean {
                Log.d(
                    TAG,
                    "endcard JS: ${message?.message()} @${message?.sourceId()}:${message?.lineNumber()}",
                )
                // Returning true marks the message as handled after logging it here.
                return true
            }
        }

        // Add click listeners
        installButton.setOnClickListener { listener?.onInstallClicked() }
        learnMoreButton.setOnClickListener { listener?.onLearnMoreClicked() }
        findViewById<ImageButton>(R.id.button_close).setOnClickListener { listener?.onCloseClicked() }
    }

    fun setRawHtmlString(rawHtmlString: String?) {
        this.rawHtmlString = rawHtmlString;
    }

    fun loadRawHtmlInWebView() {
        rawHtmlString?.let {
            // The HTML is given the base "about:blank", and handleEndCardUrl leaves "about:"
            // navigation to the WebView.
            webView?.loadDataWithBaseURL(
                /* baseUrl = */ "about:blank",
                /* data = */ it,
                /* mimeType = */ "text/html",
                /* encoding = */ "UTF-8",
                 /* historyUrl = */ null,
            )
            // Hides every native element so only the WebView remains visible.
            baseView?.visibility = GONE;
            webView?.visibility = VISIBLE
            installButton.visibility = GONE;
            learnMoreButton.visibility = GONE;
            adCompanionImage.visibility = GONE;
            subtitleText.visibility = GONE;
            titleText.visibility = GONE;
        }
    }

    private fun handleEndCardUrl(url: String?): Boolean {
        // Empty, "about:" and "data:" urls return false so the WebView loads them itself.
        if (url.isNullOrBlank() || url.startsWith("about:") || url.startsWith("data:")) {
            return false;
        }

        if (url.startsWith("$CONTROL_SCHEME://")) {
            when (Uri.parse(url).host?.lowercase(Locale.ROOT)) {
                "install" -> listener?.onInstallClicked()
                "claim",
                "close" -> listener?.onCloseClicked()
                else -> Log.w(TAG, "Unknown end-card control url: $url")
            }
            return true
        }

        // Any other scheme, for example https or market, leaves the app through an intent.
        openExternalUrl(url)
        return true
    }

    private fun openExternalUrl(url: String) {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
                // NEW_TASK lets startActivity work when the context is not an Activity.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
            // Click and left-application events fire only after startActivity returns; a thrown
            // exception skips both.
            AdLifecycleDispatcher.notifyAdClicked()
            AdLifecycleDispatcher.notifyAdLeftApplication()
            Log.d(TAG, "End card opened url: $url")
        } catch (e: ActivityNotFoundException) {
            Log.e(TAG, "No app can handle end-card url: $url", e)
        } catch (e: Exception) {
            Log.e(TAG, "Failed to open end-card url: $url", e)
        }
    }

    fun setActionListener(listener: ActionListener) {
        this.listener = listener
    }

    private inner class EndCardBridge {
        @JavascriptInterface
        fun install(): Boolean = post {
            listener?.onInstallClicked()
        }

        @JavascriptInterface
        fun claim(): Boolean = post {
            listener?.onCloseClicked()
        }

        @JavascriptInterface
        fun close(): Boolean = post {
            listener?.onCloseClicked()
        }

        @JavascriptInterface
        fun openUrl(url: String?): Boolean = post {
            // A null url from the script is ignored.
            url?.let(::openExternalUrl)
        }
    }

    // ------------------- Entry Animations -------------------
    fun startEntryAnimation() {
        // List order sets the stagger: each view starts 100 ms after the previous one, so the
        // fifth starts at 400 ms and settles at 1200 ms.
        val animatedViews = listOf(adCompanionImage, titleText, subtitleText, installButton, learnMoreButton)

        // Hide views initially
        animatedViews.forEach {
            it.alpha = 0f
            // Each view starts 40 dp below its laid-out position and fully transparent.
            it.translationY = dpToPx(40).toFloat()
        }

        // Animate each view in sequence
        animatedViews.forEachIndexed { index, view ->
            view.animate()
                .alpha(1f)
                .translationY(0f)
                .setInterpolator(DecelerateInterpolator(1.5f))
                .setStartDelay(100L * index)
                .setDuration(800)
                .start()
        }
    }

    // ------------------- Confetti -------------------
    private val confettiList = mutableListOf<Confetti>()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private var confettiAnimator: ValueAnimator? = null

    fun launchConfetti() {
        // Width and height are read now. Before layout both are 0, so every particle starts at the
        // origin and is removed on the first update.
        val w = width.toFloat()
        confettiList.clear()
        // Makes 150 squares, 8 to 15 px wide, starting up to one view height above the top and
        // falling 5 to 10 px per update.
        repeat(150) {
            confettiList.add(
                Confetti(
                    x = Random.nextFloat() * w,
                    y = -Random.nextFloat() * height,
                    size = Random.nextInt(8, 16).toFloat(),
                    color = randomBrightColor(),
                    velocityY = Random.nextFloat() * 5 + 5,
                    rotation = Random.nextFloat() * 360
                )
            )
        }

        // Cancels a running burst so two animators never advance the same list.
        confettiAnimator?.cancel()
        confettiAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            // Particles move per update tick, not by elapsed time: about 240 ticks at 60 fps carry
            // a particle 1200 to 2400 px.
            duration = 4000L
            addUpdateListener {
                updateConfetti()
                invalidate()
            }
            start()
        }
    }

    /**
     * Each tick moves every particle down by its own speed and spins it 5 degrees.
     */
    private fun updateConfetti() {
        confettiList.forEach {
            it.y += it.velocityY
            it.rotation += 5
        }
        // Drops particles once they pass the bottom edge, so the list shrinks as the burst falls.
        confettiList.removeAll { it.y > height }
        if (confettiList.isNotEmpty()) invalidate()
    }

    /**
     * Confetti is painted before super.onDraw, and children are drawn after onDraw, so the squares
     * appear behind child views.
     */
    override fun onDraw(canvas: Canvas) {
        confettiList.forEach { c ->
            paint.color = c.color
            canvas.save()
            // Translating to the particle and drawing a rectangle centred on the origin makes the
            // rotation spin each square in place.
            canvas.translate(c.x, c.y)
            canvas.rotate(c.rotation)
            canvas.drawRect(-c.size / 2, -c.size / 2, c.size / 2, c.size / 2, paint)
            canvas.restore()
        }
        super.onDraw(canvas)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancelling stops further updates once the view leaves the window.
        confettiAnimator?.cancel()
        // Destroys the last popup WebView, which onCreateWindow kept alive for the view's
        // lifetime.
        popupWebView?.destroy()
        popupWebView = null
    }

    // ------------------- Utilities -------------------
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()
    /**
     * Picks a random hue with saturation between 0.5 and 1 and full value, so colours are never
     * grey or dark.
     */
    private fun randomBrightColor(): Int {
        val hsv = floatArrayOf(Random.nextFloat() * 360, Random.nextFloat() * 0.5f + 0.5f, 1f)
        return Color.HSVToColor(hsv)
    }
}
