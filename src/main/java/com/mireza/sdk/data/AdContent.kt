package com.mireza.sdk.data

/**
 * What a VAST Ad element holds: the ad itself (InLine) or a pointer to the next document (Wrapper).
 */
sealed class AdContent {
    /**
     * Sealed, so a when over AdContent must handle both Inline and Wrapper.
     */
    data class Inline(val inLine: InLine) : AdContent()
    data class Wrapper(val wrapper: WrapperAdInfo) : AdContent()
}
