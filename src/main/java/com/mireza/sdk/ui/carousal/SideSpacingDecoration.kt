package com.mireza.sdk.ui.carousal

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * Puts [spacing] pixels on the left and right of every carousel page.
 */
class SideSpacingDecoration(private val spacing: Int) : RecyclerView.ItemDecoration() {
    /**
     * Both sides get the full spacing, so neighbouring pages end up twice spacing apart.
     */
    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        outRect.left = spacing
        outRect.right = spacing
    }
}
