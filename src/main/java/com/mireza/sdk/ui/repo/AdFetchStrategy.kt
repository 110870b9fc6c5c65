package com.mireza.sdk.ui.repo

/**
 * Caller-facing hint for how to fetch ads.
 */
enum class AdFetchStrategy { CACHE_FIRST, NETWORK_FIRST, DEFAULT }
