package com.mireza.sdk.ui.repo

import com.mireza.sdk.core.AdConfigManager
import com.mireza.sdk.core.logger.Logger
import com.mireza.sdk.data.PlayableAd
import com.mireza.sdk.network.ApiClient
import com.mireza.sdk.network.data.UserMetaData
import com.mireza.sdk.network.factory.AdRequestFactory
import com.mireza.sdk.ui.videocache.VideoCacheManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches ads either from cache or from the server, based on the provided fetch strategy.
 *
 * - If the strategy is `DEFAULT` or `CACHE_FIRST` and cached ads are available, they will be returned immediately.
 * - Otherwise, the method fetches ads from the server using the ad request and user metadata.
 * - If unable to retrieve the Advertising ID (GAID), it will proceed without it.
 *
 * @param fetchStrategy The strategy to determine whether to use the cache or always fetch from the server.
 * @param userMetaData Optional user metadata to personalize the ad request.
 * @return A list of [PlayableAd] objects, either from cache or a fresh server response.
 */
internal suspend fun AdRepository.fetchAd(
    fetchStrategy: AdFetchStrategy,
    userMetaData: UserMetaData?
): List<PlayableAd> = withContext(Dispatchers.IO) {
    Logger.d("AdRepository", "Fetching ad...")

    // Only DEFAULT and CACHE_FIRST consult the cache; any other strategy always goes to the
    // server.
    if (fetchStrategy == AdFetchStrategy.DEFAULT || fetchStrategy == AdFetchStrategy.CACHE_FIRST) {
        val cachedAds = VideoCacheManager.getAdsFromCache()
        // An empty cache is treated the same as no cache, so the request still goes out.
        if (cachedAds.isNotEmpty()) {
            Logger.d("AdRepository", "returning from cache ...")
            return@withContext cachedAds
        }
    }
    Logger.d("AdRepository", "fetching from server ... please wait...")

    // getAdvertisingId already returns null on its own failures; this catch also keeps any
    // exception escaping it from aborting the request, so the ad is requested without a GAID.
    val gaid = try {
        getAdvertisingId(context)
    } catch (e: Exception) {
        Logger.e("AdRepository", "Failed to fetch GAID: ${e.message}")
        null
    }

    val adRequest = AdRequestFactory.createAdRequest(
        context = context,
        userMetaData = userMetaData ?: UserMetaData(),
        gaid = gaid,
        sdkVersion = sdkVersion
    )

    Logger.d("AdRepository", "AdRequest created: $adRequest")

    // When no app token is set, an empty string is sent instead of failing here.
    val adsResponse = ApiClient.instance.requestAd(
        ApiClient.getAppToken() ?: "",
        adRequest
    )
    Logger.d("AdRepository", "AdResponse received: $adsResponse")

    // The processed ads are cached, their videos prefetched when the config enables it, and
    // returned as the value of the whole withContext block.
    processAdResponse(adsResponse).also { ads ->
        VideoCacheManager.saveAdsInfoInCache(ads)
        if (AdConfigManager.getUiConfigs()?.isPrefetchEnabled == true) {
            ads.forEach { VideoCacheManager.prefetchVideo(it.videoUrl) }
        }
    }

}
