/*
 * Builds a pill-shaped button with a top-to-bottom gradient background, a blurred shadow painted
 * beneath it, a bold title, an optional subtitle and a continuous pulse. The init block reads the
 * XML attributes first, because the gradient and the vertical padding are built from the values it
 * stores. The draw method paints the shadow and then hands off to the normal drawing. The two
 * scale animators start in init and are cancelled when the view leaves its window, while
 * setGradientColors changes the existing drawable in place.
 */
package com.mireza.sdk.ui.views

import android.animation.ObjectAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.BlurMaskFilter
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.LinearLayout
import android.widget.TextView

import com.mireza.sdk.ui.R

/**
 * JvmOverloads produces both the (Context) and the (Context, AttributeSet) constructors, so the
 * view can be created from code or inflated from XML.
 */
class GameButtonView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null
) : LinearLayout(context, attrs) {

    // Default values
    private var startColor = Color.parseColor("#FF9800") // Default: Orange
    private var endColor = Color.parseColor("#F44336")   // Default: Red
    private var shadowColor = Color.parseColor("#55000000")
    private var topPaddingPx = 16
    private var bottomPaddingPx = 16

    private val titleView = TextView(context)
    private val subtitleView = TextView(context)

    /**
     * Assigned once in init, after the attributes are read; setGradientColors later changes its
     * colors instead of replacing it.
     */
    private var gradientDrawable: GradientDrawable

    private var pulseAnimatorX: ObjectAnimator? = null
    private var pulseAnimatorY: ObjectAnimator? = null

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        clipToOutline = false

        // Needed so that draw is called and the shadow is painted
        setWillNotDraw(false)

        // Read XML attributes
        val typedArray = context.theme.obtainStyledAttributes(attrs, R.styleable.GameButtonView, 0, 0)
        try {
            startColor =
                typedArray.getColor(R.styleable.GameButtonView_buttonStartColor, startColor)
            endColor = typedArray.getColor(R.styleable.GameButtonView_buttonEndColor, endColor)
            shadowColor = typedArray.getColor(R.styleable.GameButtonView_buttonShadowColor, shadowColor)
            // These hold pixels: getDimensionPixelSize returns px, and the 16 dp fallback is
            // converted before it is stored, so setPadding uses them as they are.
            topPaddingPx = typedArray.getDimensionPixelSize(R.styleable.GameButtonView_buttonPaddingTop, dpToPx(16))
            bottomPaddingPx = typedArray.getDimensionPixelSize(R.styleable.GameButtonView_buttonPaddingBottom, dpToPx(16))
            val titleAttr = typedArray.getString(R.styleable.GameButtonView_buttonTitle)
            // With no title attribute the fallback text is used; the subtitle has no attribute and
            // stays empty until setSubtitle is called.
            setTitle(titleAttr ?: "Play Now")
        } finally {
            typedArray.recycle()
        }

        // Background gradient
        gradientDrawable = GradientDrawable(
            GradientDrawable.Orientation.TOP_BOTTOM,
            intArrayOf(startColor, endColor)
        ).apply {
            cornerRadius = dpToPx(30).toFloat()
        }
        background = gradientDrawable

        // Padding
        val sidePaddingDp = 40
        // The sides are fixed at 40 dp, which is 80 px at density 2.0, while the top and bottom
        // come from the attributes.
        setPadding(dpToPx(sidePaddingDp), topPaddingPx, dpToPx(sidePaddingDp), bottomPaddingPx)

        // Software layer so the blur mask filter of the shadow is rendered
        setLayerType(View.LAYER_TYPE_SOFTWARE, null)

        // Title and subtitle
        titleView.setTextColor(Color.WHITE)
        titleView.textSize = 18f
        titleView.typeface = Typeface.DEFAULT_BOLD

        subtitleView.setTextColor(Color.parseColor("#EEEEEE"))
        subtitleView.textSize = 12f

        addView(titleView)
        addView(subtitleView)

        startPulseAnimation()
    }

    @SuppressLint("DrawAllocation")
    override fun draw(canvas: Canvas) {
        // Draw shadow
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = shadowColor
            maskFilter = BlurMaskFilter(20f, BlurMaskFilter.Blur.NORMAL)
        }
        // The rect is inset 6 dp from every edge, so a 300×150 px view at density 3.0 gets a rect
        // from (18,18) to (282,132), and the 20 px blur softens its outline.
        val rect = RectF(
            dpToPx(6).toFloat(),
            dpToPx(6).toFloat(),
            width.toFloat() - dpToPx(6),
            height.toFloat() - dpToPx(6)
        )
        // The radius matches the 30 dp corners of the gradient, so the shadow follows the outline
        // of the button.
        canvas.drawRoundRect(rect, dpToPx(30).toFloat(), dpToPx(30).toFloat(), paint)

        // The shadow is painted first so that the background, the children and anything drawn by
        // super.draw sit on top of it.
        super.draw(canvas)
    }

    private fun startPulseAnimation() {
        // Both animators are kept in fields so that onDetachedFromWindow cancels them.
        pulseAnimatorX = ObjectAnimator.ofFloat(this, "scaleX", 1f, 1.05f).apply {
            duration = 800
            interpolator = AccelerateDecelerateInterpolator()
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
            start()
        }

        pulseAnimatorY = ObjectAnimator.ofFloat(this, "scaleY", 1f, 1.05f).apply {
            duration = 800
            interpolator = AccelerateDecelerateInterpolator()
            repeatMode = ObjectAnimator.REVERSE
            repeatCount = ObjectAnimator.INFINITE
            start()
        }
    }


    fun setTitle(title: String) {
        titleView.text = title
    }

    fun setSubtitle(subtitle: String) {
        subtitleView.text = subtitle
        // GONE removes an empty subtitle from the layout, so the title stays centred on its own.
        subtitleView.visibility = if (subtitle.isEmpty()) View.GONE else View.VISIBLE
    }

    fun setGradientColors(start: Int, end: Int) {
        startColor = start
        endColor = end
        // Assigning colors to the existing drawable keeps its corner radius and orientation;
        // invalidate asks for a redraw.
        gradientDrawable.colors = intArrayOf(startColor, endColor)
        invalidate()
    }

    // Helper: convert dp to px
    private fun dpToPx(dp: Int): Int {
        // The result is truncated toward zero: 30 dp is 45 px at density 1.5, and at density 1.75
        // the 52.5 becomes 52.
        return (dp * resources.displayMetrics.density).toInt()
    }

    /**
     * Cancelling stops the infinite animators, which hold this view as their target; nothing
     * restarts them if the view is attached again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pulseAnimatorX?.cancel()
        pulseAnimatorY?.cancel()
    }
}
