package com.mireza.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import com.mireza.sdk.bridge.data.UserAgeGroup
import com.mireza.sdk.bridge.data.UserGender
import com.mireza.sdk.bridge.data.UserGeoLocation
import com.mireza.sdk.bridge.data.UserLoc
import com.mireza.sdk.config.AdsConfig
import com.mireza.sdk.core.AdConfigManager
import com.mireza.sdk.core.events.AdEventManager
import com.mireza.sdk.core.events.AdLifecycleDispatcher
import com.mireza.sdk.core.logger.Logger
import com.mireza.sdk.di.ServiceLocator
import com.mireza.sdk.interfaces.AdLifecycleListener
import com.mireza.sdk.interfaces.AdRewardsInfoCallbackListener
import com.mireza.sdk.interfaces.RewardInfo
import com.mireza.sdk.interfaces.SdkInitListener
import com.mireza.sdk.network.ApiClient
import com.mireza.sdk.network.utils.UserDataManager
import com.mireza.sdk.ui.di.UiServiceLocator
import com.mireza.sdk.ui.launchpad.AdsUI
import com.mireza.sdk.ui.repo.AdRepository
import com.mireza.sdk.ui.videocache.VideoCacheManager
import com.google.android.gms.location.LocationServices
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The main entry point for the MireZa SDK.
 *
 * This singleton is responsible for initializing the SDK and launching ad carousels.
 * The singleton pattern ensures that there is only one instance of the SDK's core
 * configuration and services throughout the host application's lifecycle.
 */
object AdPlayXSDK {

    /*
     * A dedicated coroutine scope for the SDK's internal asynchronous operations.
     * This ensures that SDK work is isolated from the host application's lifecycle and does
     * not block the main UI thread. SupervisorJob prevents a failure in one child coroutine
     * from cancelling others.
     */
    private val sdkScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // A private flag to ensure the SDK is only initialized once.
    private var isInitialized = false

    private const val TAG = "AdPlayXSDK"
    private const val ERROR_APP_TOKEN_EMPTY = "appToken cannot be null or empty."

    /**
     * Lazy so UiServiceLocator is not read until first use; the first use in initialize comes
     * after UiServiceLocator.init.
     */
    private val adRepository: AdRepository by lazy {
        // Obtains it from the central UiServiceLocator
        UiServiceLocator.adRepository
    }

    internal fun getAdRepository(): AdRepository {
        return this.adRepository
    }

    /**
     * Initializes the MireZa SDK with application context and an authentication token.
     *
     * @param context The application context of the host app.
     * @param appToken The authentication token for your app. This is required to fetch configuration.
     * @param listener Notified on the main thread when initialization succeeds or fails.
     */
    @SuppressLint("HardwareIds")
    fun initialize(context: Context, appToken: String, listener: SdkInitListener) {
        // Once initialized, a repeat call reports success at once; the new context, token and
        // config fetch are not used.
        if (isInitialized) {
            listener.onInitSuccess()
            return
        }

        // Blank covers whitespace-only tokens as well; this path reports the failure and stops
        // before any service or coroutine is started.
        if (appToken.isBlank()) {
            val error = IllegalArgumentException(ERROR_APP_TOKEN_EMPTY)
            Logger.e(TAG, "Initialization failed: ${error.message}", error)
            listener.onInitFailure(error)
            return
        }

        sdkScope.launch {
            try {
                // The services below receive the application context, so a short-lived Activity
                // passed in is not what they get.
                val appContext = context.applicationContext
                tryToFetchLastKnownLocation(appContext)

                VideoCacheManager.init(appContext)
                Logger.d(TAG, "VideoCacheManager initialized.")

                ServiceLocator.init(AdsConfig())

                // The UI-specific services (like AdRepository) need an Application context.
                UiServiceLocator.init(appContext)
                Logger.d(TAG, "UiServiceLocator initialized.")

                Logger.i(TAG, "Fetching remote ad configuration...")

                // The network call to fetch the configuration uses the provided appToken.
                val adHostConfig = ApiClient.instance.getHostConfig(
                    appToken = appToken,
                    bundle = appContext.packageName,
                    language = Locale.getDefault().language
                )

                // The returned configuration is stored in a central manager for the SDK's lifecycle.
                AdConfigManager.setConfig(adHostConfig)

                // Initialize the ApiClient with the auth token.
                ApiClient.initialize(appToken)
                Logger.d(TAG, "ApiClient initialized with auth token.")

                Logger.i(TAG, "Ad configuration received and cached successfully.")

                // The pre-fetch has its own catch so its failure never reaches the outer handler;
                // initialization still reports success without a cached ad.
                try {
                    getAdRepository().fetchAd(UserDataManager.getUserMetaData())
                } catch (pfe: Exception) {
                    Logger.w(TAG, "Ad pre-fetch failed (non-fatal, init still succeeds): ${pfe.message}")
                }

                // The flag is set only after the config fetch and ApiClient setup succeed, so any
                // earlier exception leaves it false and a later initialize call reruns the whole
                // sequence.
                isInitialized = true

                // sdkScope runs on IO, so callbacks are switched to the main thread as the
                // listener contract requires.
                withContext(Dispatchers.Main) {
                    listener.onInitSuccess()
                }

            } catch (e: Exception) {
                // Exceptions from cache setup, service setup, the config fetch or ApiClient setup
                // all end here and reach onInitFailure on the main thread.
                e.printStackTrace()
                withContext(Dispatchers.Main) {
                    listener.onInitFailure(e)
                }
            }
        }
    }

    /**
     * Without location permission the call below can throw, and that is caught and logged instead
     * of propagating.
     */
    @SuppressLint("MissingPermission")
    private fun tryToFetchLastKnownLocation(context: Context) {
        // If the host app has already provided a location, we skip the fetch entirely
        if (UserDataManager.getUserMetaData().geoLocation != null) {
            // A host-set geoLocation is checked once, before the request is made.
            Logger.d(TAG, "Skipping location fetch because user has already provided it.")
            return
        }

        try {
            val fusedLocationClient = LocationServices.getFusedLocationProviderClient(context)
            // lastLocation returns only a cached fix and starts no new location request; it yields
            // null when nothing is cached.
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        val geoLocation = UserGeoLocation(
                            latitude = location.latitude,
                            longitude = location.longitude
                        )
                        UserDataManager.setUserGeoLocation(geoLocation)
                        Logger.i(TAG, "Successfully fetched last known location passively.")
                    } else {
                        Logger.d(TAG, "lastLocation was null. No cached location available.")
                    }
                }
                .addOnFailureListener { e ->
                    Logger.w(TAG, "Failed to get last known location. This is non-fatal. Error: ${e.message}")
                }
        } catch (e: Exception) {
            Logger.e(TAG, "An exception occurred while trying to fetch last location.", e)
        }
    }

    /**
     * Sets the user's current location (city, state, country).
     *
     * @param city The user's city.
     * @param state The user's state.
     * @param country The user's country.
     */
    fun setUserLocation(city: String, state: String, country: String) {
        val newLocation = UserLoc(state, city, country)
        UserDataManager.setUserLocation(newLocation)
    }

    /**
     * Sets the user's gender.
     *
     * @param gender The user's gender from the UserGender enum.
     */
    fun setGender(gender: UserGender) {
        UserDataManager.setGender(gender)
    }

    /**
     * Sets the user's age.
     *
     * @param age The user's age as a String.
     */
    fun setAge(age: String) {
        UserDataManager.setAge(age)
    }

    /**
     * Sets the user's age group.
     *
     * @param ageGroup The user's age group from the UserAgeGroup enum.
     */
    fun setAgeGroup(ageGroup: UserAgeGroup) {
        UserDataManager.setAgeGroup(ageGroup)
    }

    /**
     * Sets the User Test Param.
     * @param shouldUseTest The integer value of test param.
     */
    fun setAdRequestWithTestFlag(shouldUseTest: Int = 0) {
        // Called with no argument it passes 0.
        UserDataManager.setUserTestParam(shouldUseTest)
    }

    /**
     * Sets the user's specific geographical location.
     *
     * @param geoLocation A UserGeoLocation object containing latitude and longitude.
     */
    fun setUserGeoLocation(geoLocation: UserGeoLocation) {
        UserDataManager.setUserGeoLocation(geoLocation)
    }

    /**
     * Sets a flag indicating whether the user is age-restricted.
     *
     * @param isRestricted Set to true if the user is age-restricted, otherwise false.
     */
    fun setIsAgeRestricted(isRestricted: Boolean) {
        UserDataManager.setIsAgeRestricted(isRestricted)
    }

    /**
     * Sets the COPPA (Children's Online Privacy Protection Act) value.
     *
     * @param isCoppaEnabled The integer value indicating COPPA status.
     */
    fun setCoppaValue(isCoppaEnabled: Int) {
        UserDataManager.setCoppaEnabled(isCoppaEnabled)
    }

    /**
     * Sets a piece of custom data with a key-value pair.
     *
     * @param key The custom key.
     * @param value The custom value.
     */
    fun setCustomData(key: String, value: String) {
        UserDataManager.setCustomData(key, value)
    }

    /**
     * Sets the user's GDPR consent string.
     *
     * @param consentString The GDPR consent string.
     */
    fun setGDPRConsentString(context: Context, consentString: String) {
        UserDataManager.setGDPRConsent(context, consentString)
    }

    /**
     * Sets whether the user's region is subject to GDPR rules.
     *
     * @param isGDPRApplicable `true` if GDPR is applicable, otherwise `false`.
     */
    fun setGDPRApplicable(context: Context, isGDPRApplicable: Boolean) {
        UserDataManager.setGDPRApplicable(context, isGDPRApplicable)
    }

    /**
     * Sets the user's CCPA consent string.
     *
     * @param consentString The CCPA consent string.
     */
    fun setCCPAConsentString(context: Context, consentString: String) {
        UserDataManager.setCCPAConsentString(context, consentString)
    }

    /**
     * Sets whether the user's region is subject to CCPA rules.
     *
     * @param isCCPApplicable `true` if CCPA is applicable, otherwise `false`.
     */
    fun setCCPAApplicable(context: Context, isCCPApplicable: Boolean) {
        UserDataManager.setIfCCPAApplicable(context, isCCPApplicable)
    }

    // Shows the custom button flow when enabled, otherwise opens the carousel directly.
    fun launchAds(activity: Activity) {
        // The flag defaults to true, so the custom button flow is used unless the host sets it to
        // false.
        if (isCustomButtonEnabled) {
            AdsUI.launchAd(activity)
        } else {
            AdsUI.launchAdCarousel(activity)
        }
    }

    /**
     * Ignores isCustomButtonEnabled and always opens the carousel.
     */
    fun launchAdsDirect(activity: Activity) {
        AdsUI.launchAdCarousel(activity)
    }

    /**
     * Null until a reward config has been stored, which happens only after a successful config
     * fetch in initialize.
     */
    fun getRewardButtonText(): String? {
        return AdConfigManager.getRewardConfig()?.rewardText
    }

    fun getRewardCurrency(): String? {
        return AdConfigManager.getRewardConfig()?.rewardCurrency
    }

    var isCustomButtonEnabled = true

    internal var listener: AdRewardsInfoCallbackListener? = null

    /**
     * Each call registers a fresh internal callback with AdEventManager. That callback reads the
     * property at reward time, so passing null later silences rewards without re-registering.
     */
    fun setAdsRewardsInfoCallbackListener(callbackListener: AdRewardsInfoCallbackListener?) {
        this.listener = callbackListener

        AdEventManager.setAdCallbackListener(object : AdEventManager.InternalAdCallbackListener {
            override fun onReleaseAwardToTheUser(rewardAmount: Int, rewardCurr: String) {
                listener?.onRewardInfoReceived(RewardInfo(rewardAmount, rewardCurr))
            }
        })
    }

    fun setAdLifecycleListener(lifecycleListener: AdLifecycleListener?) {
        if (lifecycleListener == null) {
            AdLifecycleDispatcher.setListener(null)
            return
        }

        // Each method forwards to the caller's listener unchanged; the null case above clears the
        // dispatcher instead of registering a wrapper.
        AdLifecycleDispatcher.setListener(object : AdLifecycleDispatcher.InternalAdLifecycleListener {
            override fun onAdLoaded() = lifecycleListener.onAdLoaded()
            override fun onAdFailedToLoad(errorCode: Int) = lifecycleListener.onAdFailedToLoad(errorCode)
            override fun onAdImpression() = lifecycleListener.onAdImpression()
            override fun onAdClicked() = lifecycleListener.onAdClicked()
            override fun onAdOpened() = lifecycleListener.onAdOpened()
            override fun onAdLeftApplication() = lifecycleListener.onAdLeftApplication()
            override fun onAdClosed() = lifecycleListener.onAdClosed()
        })
    }

}
