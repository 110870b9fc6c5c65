/*
 * Bundles an ad settings string with three coroutine dispatchers; every field has a default, so
 * AdsConfig() can be built with no arguments.
 */
package com.mireza.sdk.config

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers

data class AdsConfig(
    val sampleCustomParam: String = "default_value",
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    val mainDispatcher: CoroutineDispatcher = Dispatchers.Main,
    val defaultDispatcher: CoroutineDispatcher = Dispatchers.Default
)
