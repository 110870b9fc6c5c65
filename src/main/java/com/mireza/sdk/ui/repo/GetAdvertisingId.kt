package com.mireza.sdk.ui.repo

import android.content.Context
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Retrieves the device's Google Advertising ID (GAID) asynchronously.
 * Returns `null` if the advertising ID cannot be retrieved or if ad tracking is limited.
 */
suspend fun AdRepository.getAdvertisingId(context: Context): String? = withContext(Dispatchers.IO) {
    try {
        val adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context)
        // When the user has limited ad tracking, null is returned even though an ID exists.
        if (adInfo.isLimitAdTrackingEnabled) null else adInfo.id
    } catch (e: Exception) {
        // Any failure, such as Play services being unavailable, yields null instead of throwing.
        e.printStackTrace()
        null
    }
}
