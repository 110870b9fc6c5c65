package com.mireza.sdk.ui.utils

import android.content.Context

/**
 * Converts density-independent pixels to whole pixels, truncating.
 */
fun Context.dpToPx(dpVal: Int): Int = (dpVal * resources.displayMetrics.density).toInt()
