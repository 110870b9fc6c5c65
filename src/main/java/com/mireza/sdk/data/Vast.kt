package com.mireza.sdk.data

// Root Model
data class Vast(
    val ad: AdInfo? = null
)
