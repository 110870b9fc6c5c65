/*
 * Shows a rounded horizontal banner: a star icon beside a bold points line and a smaller message
 * line, over a left-to-right gradient. Construction slides the banner up into place, starts an
 * endlessly repeating white shimmer sweep, and spawns confetti circles that rise and fade. The end
 * of the slide, and the fade-in in showBanner, both launch the confetti again. Two ValueAnimators
 * change shared state on each frame (the shimmer paint's shader and the confetti list) and then
 * invalidate, and onDraw paints that state. Detaching from the window cancels both animators.
 */
package com.mireza.sdk.ui.views

import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.mireza.sdk.ui.R
import kotlin.random.Random

@SuppressLint("ResourceType")
class FlashyBannerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    private val pointsView = TextView(context)
    private val messageView = TextView(context)
    private val iconView = ImageView(context)

    private var gradientDrawable: GradientDrawable
    private var shimmerAnimator: ValueAnimator? = null
    private var confettiAnimator: ValueAnimator? = null

    private val shimmerPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val confettiPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * Live pieces. launchConfetti refills this list, updateConfetti moves and prunes it on each
     * animator frame, and onDraw reads it.
     */
    private val confettiList = mutableListOf<Confetti>()

    /**
     * One confetti circle. x and y are its centre in view pixels and size is its radius. velocityY
     * is a negative per-step rise, and alpha is its 0 to 255 opacity, which fades until the piece
     * is removed.
     */
    data class Confetti(
        var x: Float,
        var y: Float,
        val size: Float,
        val color: Int,
        val velocityY: Float,
        var alpha: Int
    )

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
        clipToOutline = false
        setPadding(dpToPx(16), dpToPx(12), dpToPx(16), dpToPx(12))
        // ViewGroups skip onDraw by default; clearing this flag lets onDraw paint the confetti and
        // the shimmer.
        setWillNotDraw(false)

        val defaultStartColor = Color.parseColor("#FF6F00")
        val defaultEndColor = Color.parseColor("#FFA000")
        var startColor = defaultStartColor
        var endColor = defaultEndColor
        var pointsText = ""
        var messageText = ""

        // Without XML attributes, the orange defaults and empty texts stay. The TypedArray must be
        // recycled once read.
        if (attrs != null) {
            val arr = context.obtainStyledAttributes(attrs, R.styleable.FlashyBannerView, 0, 0)
            startColor = arr.getColor(R.styleable.FlashyBannerView_bannerStartColor, defaultStartColor)
            endColor = arr.getColor(R.styleable.FlashyBannerView_bannerEndColor, defaultEndColor)
            pointsText = arr.getString(R.styleable.FlashyBannerView_bannerPointsText).orEmpty()
            messageText = arr.getString(R.styleable.FlashyBannerView_bannerMessageText).orEmpty()
            arr.recycle()
        }

        gradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.LEFT_RIGHT,
            intArrayOf(startColor, endColor)
        ).apply {
            cornerRadius = dpToPx(16).toFloat()
        }

        background = gradientDrawable
        elevation = dpToPx(6).toFloat()

        iconView.setImageResource(android.R.drawable.btn_star_big_on)
        iconView.layoutParams = LayoutParams(dpToPx(32), dpToPx(32))

        pointsView.apply {
            text = pointsText
            setTextColor(Color.WHITE)
            textSize = 18f
            typeface = Typeface.DEFAULT_BOLD
            setPadding(dpToPx(8), 0, 0, 0)
        }

        messageView.apply {
            text = messageText
            setTextColor(Color.parseColor("#FFECB3"))
            textSize = 13f
            setPadding(dpToPx(8), 0, 0, 0)
        }

        val textStack = LinearLayout(context).apply {
            orientation = VERTICAL
            gravity = Gravity.CENTER_VERTICAL
            addView(pointsView)
            addView(messageView)
        }

        addView(iconView)
        addView(textStack)

        // These run before layout, so width and height are still 0 here. The shimmer reads width
        // on every frame and so picks up the measured size later.
        startShimmerEffect()
        slideInAnimation()
        launchConfetti()
    }

    private fun launchConfetti() {
        confettiList.clear()
        val confettiCount = 25
        for (i in 0 until confettiCount) {
            // Radius is 6 to 11 and alpha is 180 to 254, since the upper bounds are exclusive.
            // velocityY falls in (-8, -2], so a piece rises 8 to 32 px per step. Pieces start at
            // the current bottom edge, which is y 0 when this is called from init.
            confettiList.add(
                Confetti(
                    x = Random.nextInt(0, 600).toFloat(),
                    y = height.toFloat(),
                    size = Random.nextInt(6, 12).toFloat(),
                    color = randomBrightColor(),
                    velocityY = -Random.nextFloat() * 6 - 2,
                    alpha = Random.nextInt(180, 255)
                )
            )
        }

        // A relaunch replaces a running animator, so only one moves the pieces each frame.
        confettiAnimator?.cancel()
        confettiAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 2000L
            repeatCount = 0
            addUpdateListener {
                updateConfetti()
                invalidate()
            }
            start()
        }
    }

    private fun updateConfetti() {
        confettiList.forEach {
            // Each step moves a piece by 4 times its velocity and fades it by 4, so a piece
            // starting at alpha 200 is removed after 50 steps. The number of steps follows the
            // frame count, not the 2000 ms duration.
            it.y += it.velocityY * 4
            it.alpha -= 4
        }
        confettiList.removeAll { it.alpha <= 0 }
    }

    private fun randomBrightColor(): Int {
        // Random hue with fixed high saturation and full value, so every piece is vivid.
        return Color.HSVToColor(floatArrayOf(Random.nextFloat() * 360, 0.9f, 1f))
    }

    private fun startShimmerEffect() {
        val shimmerWidth = 1.0f
        // A restart replaces the running shimmer, so onDetachedFromWindow cancels the only one.
        shimmerAnimator?.cancel()
        shimmerAnimator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 1600L
            repeatCount = ValueAnimator.INFINITE
            repeatMode = ValueAnimator.RESTART
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                val progress = it.animatedValue as Float
                // The band is one view width wide, with its white peak at the middle. For width
                // 400 at progress 0.5 it spans -200 to 200 with the peak at 0. At progress 1 it
                // spans 0 to 400 with the peak at 200. CLAMP leaves the area outside the band
                // transparent.
                val shimmerStart = width * progress - width * shimmerWidth
                val shimmerEnd = width * progress
                shimmerPaint.shader = LinearGradient(
                    shimmerStart,
                    0f,
                    shimmerEnd,
                    0f,
                    intArrayOf(
                        Color.TRANSPARENT,
                        Color.WHITE,
                        Color.TRANSPARENT
                    ),
                    floatArrayOf(0f, 0.5f, 1f),
                    Shader.TileMode.CLAMP
                )
                invalidate()
            }
            start()
        }
    }

    private fun slideInAnimation() {
        // The banner starts 100 dp below its resting place and fully transparent, then eases up
        // and in over 600 ms. Confetti is launched again at the end, once height is measured.
        translationY = dpToPx(100).toFloat()
        alpha = 0f
        animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(600)
            .setInterpolator(AccelerateDecelerateInterpolator())
            .withEndAction { launchConfetti() }
            .start()
    }

    fun setPointsText(points: String) {
        pointsView.text = points
    }

    fun setMessageText(message: String) {
        messageView.text = message
    }

    fun setColors(startColor: Int, endColor: Int) {
        // Replaces both colour stops of the background built in init.
        gradientDrawable.colors = intArrayOf(startColor, endColor)
        invalidate()
    }

    /**
     * Runs after the background is drawn and before the children are dispatched. So the confetti
     * and the shimmer overlay sit above the gradient but under the icon and text.
     */
    override fun onDraw(canvas: Canvas) {
        confettiList.forEach {
            confettiPaint.color = it.color
            confettiPaint.alpha = it.alpha
            canvas.drawCircle(it.x, it.y, it.size, confettiPaint)
        }
        // The overlay uses the shimmer shader, drawn at a fixed alpha of 80.
        shimmerPaint.alpha = 80
        canvas.drawRoundRect(
            0f, 0f, width.toFloat(), height.toFloat(),
            dpToPx(16).toFloat(), dpToPx(16).toFloat(), shimmerPaint
        )
        super.onDraw(canvas)
    }

    /**
     * Truncates toward zero: 6 dp at density 2.75 gives 16.5, which becomes 16 px.
     */
    private fun dpToPx(dp: Int): Int = (dp * resources.displayMetrics.density).toInt()

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Stopping both animators ends their per-frame invalidate calls once the view leaves the
        // window.
        shimmerAnimator?.cancel()
        confettiAnimator?.cancel()
    }

    fun showBanner() {
        // Acts only when the view is INVISIBLE or GONE. It fades in over 400 ms without the slide,
        // then restarts the shimmer and launches the confetti again.
        if (visibility != VISIBLE) {
            visibility = VISIBLE
            alpha = 0f // Start transparent for fade-in
            animate()
                .alpha(1f)
                .setDuration(400)
                .withEndAction {
                    // Posted so the shimmer restart runs after the current message, by which time
                    // a view that was GONE and is now visible may have been laid out.
                    post { startShimmerEffectSafely() }
                    launchConfetti()
                }
                .start()
        }
    }

    private fun startShimmerEffectSafely() {
        // A zero width would give a zero-width band. So a one-shot listener waits for the next
        // global layout, removes itself, and then starts the shimmer.
        if (width == 0) {
            viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    viewTreeObserver.removeOnGlobalLayoutListener(this)
                    startShimmerEffect()
                }
            })
        } else {
            startShimmerEffect()
        }
    }
}
