package com.mireza.sdk

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.location.Location
import com.mireza.sdk.bridge.data.UserAgeGroup
import com.mireza.sdk.bridge.data.UserGender
import com.mireza.sdk.bridge.data.UserGeoLocation
import com.mireza.sdk.bridge.data.UserLoc
import com.mireza.sdk.core.AdConfigManager
import com.mireza.sdk.core.events.AdEventManager
import com.mireza.sdk.core.events.AdLifecycleDispatcher
import com.mireza.sdk.core.logger.Logger
import com.mireza.sdk.interfaces.AdLifecycleListener
import com.mireza.sdk.interfaces.AdRewardsInfoCallbackListener
import com.mireza.sdk.interfaces.SdkInitListener
import com.mireza.sdk.network.utils.UserDataManager
import com.mireza.sdk.ui.di.UiServiceLocator
import com.mireza.sdk.ui.launchpad.AdsUI
import com.mireza.sdk.ui.repo.AdRepository
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The main public-facing API for the MireZa SDK.
 * This object is a singleton and serves as the single point of entry for all SDK functionalities.
 */
object AdPlayXSDK {

    private var listener: AdRewardsInfoCallbackListener? = null
    private const val TAG = "AdPlayXSDK"
    private const val ERROR_APP_TOKEN_EMPTY = "appToken cannot be null or empty."


    private var customButtonEnabled: Boolean = true

    // Coroutine scope for all background SDK tasks.
    private val sdkScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    // Internal state to track initialization.
    internal var isInitialized = false

    /**
     * Resolved on first use, which is the initialize coroutine or a later call, not when this
     * object loads.
     */
    private val adRepository: AdRepository by lazy {
        UiServiceLocator.adRepository
    }

    @SuppressLint("HardwareIds")
    fun initialize(context: Context, appToken: String, listener: SdkInitListener) {

        // A repeat call reports success at once without re-reading appToken, so a different token
        // passed later is ignored.
        if (isInitialized) {
            listener.onInitSuccess()
            return
        }

        // A blank token (empty or whitespace only) is only logged; the listener gets no callback
        // of any kind, so a caller waiting on it waits forever.
        if (appToken.isBlank()) {
            val error = IllegalArgumentException(ERROR_APP_TOKEN_EMPTY)
            Logger.e(TAG, "Initialization failed: ${error.message}", error)

            return
        }

        // Runs on the IO scope, so onInitSuccess arrives on a background thread and a caller must
        // switch threads before touching UI. isInitialized is set only after the repository call
        // returns; a second initialize during this window launches another full run.
        sdkScope.launch {
            // This only registers Play Services listeners and returns; the location may arrive
            // after adRepository.initialize has already run, so the first requests can go out
            // without it.
            tryToFetchLastKnownLocation(context)
            adRepository.initialize(appToken)
            isInitialized = true
            listener.onInitSuccess()
        }

    }


    /**
     * Attempts to fetch the device's last known location to enrich the targeting data.
     * The operation is passive and will not trigger new location requests.
     *
     * If the required permissions are not granted or if no location has been
     * cached by the system, the request will fail silently and log the event.
     * An appId or other configuration is not required for this operation.
     *
     * @param context The application context.
     */
    @SuppressLint("MissingPermission")
    private fun tryToFetchLastKnownLocation(context: Context) {
        // If they've manually provided location, don't try to fetch it.
        if (UserDataManager.userMetaData.geoLocation != null) {
            Logger.d(TAG, "Skipping location fetch because user has already provided it.")
            return
        }

        // The lastLocation call itself throws SecurityException when location permission is
        // missing; later failures reach the failure listener instead.
        try {
            val fusedLocationClient: FusedLocationProviderClient =
                LocationServices.getFusedLocationProviderClient(context)

            // .lastLocation is a passive API. It does NOT turn on the GPS radio.
            fusedLocationClient.lastLocation
                .addOnSuccessListener { location: Location? ->
                    if (location != null) {
                        // Only latitude and longitude are kept; accuracy and time of the fix are
                        // dropped.
                        val geoLocation = UserGeoLocation(
                            lat = location.latitude,
                            lon = location.longitude
                        )
                        UserDataManager.setUserGeoLocation(geoLocation)
                        Logger.i(TAG, "Successfully fetched last known location passively.")
                    } else {
                        // No cached location is available; this is not an error.
                        Logger.d(TAG, "lastLocation was null. No cached location available.")
                    }
                }
                .addOnFailureListener { e ->
                    // This can fail if
                    // Google Play Services is unavailable on the device.
                    Logger.w(TAG, "Failed to get last known location. This is non-fatal. Error: ${e.message}")
                }

        } catch (e: Exception) {
            // This will catch a SecurityException if permissions are denied.
            Logger.e(TAG, "An exception occurred while trying to fetch last location.", e)
        }
    }

    // --- User Data Setters ---
    // These are proxies to the UserDataManager. They can be called anytime.
    fun setUserLocation(city: String, state: String, country: String) {
        // Now, create our clean data object from the user-provided inputs.
        val newLocation = UserLoc(city, state, country)

        // Pass the clean data object to the manager.
        UserDataManager.setUserLocation(newLocation)
    }

    fun setGender(gender: UserGender){
        UserDataManager.setGender(gender)
    }
    fun setAge(age: String){
        UserDataManager.setAge(age)
    }
    fun setAgeGroup(ageGroup: UserAgeGroup) {
        UserDataManager.setAgeGroup(ageGroup)
    }

    /**
     * Passed through as an Int; 0 is the default when called with no argument.
     */
    fun setAdRequestWithTestFlag(shouldUseTest: Int = 0) {
        UserDataManager.setUserTestParam(shouldUseTest)
    }

    fun setUserGeoLocation(geoLocation: UserGeoLocation) {
        UserDataManager.setUserGeoLocation(geoLocation)
    }

    fun setIsAgeRestricted(isRestricted: Boolean) {
        UserDataManager.setIsAgeRestricted(isRestricted)
    }

    fun setCoppaValue(isCoppaEnabled: Int) {
        UserDataManager.setCoppaEnabled(isCoppaEnabled)
    }

    fun setCustomData(key: String, value : String) {
        UserDataManager.setCustomData(key, value)
    }


    /**
     * The consent setters take a Context, unlike the other setters, and pass it to UserDataManager
     * with the value.
     */
    fun setGDPRConsentString(context: Context,consentString : String) {
        UserDataManager.setGDPRConsent(context,consentString)
    }

    fun setGDPRApplicable(context: Context,isGDPRApplicable : Boolean) {
        UserDataManager.setGDPRApplicable(context,isGDPRApplicable)
    }

    fun setCCPAConsentString(context: Context,consentString : String) {
        UserDataManager.setCCPAConsentString(context,consentString)
    }

    fun setCCPAApplicable(context: Context,isCCPApplicable : Boolean) {
        UserDataManager.setIfCCPAApplicable(context,isCCPApplicable)
    }



    /**
     * Launches the ad experience based on the current UI mode.
     * Shows the custom button screen when it is enabled, otherwise opens the ad carousel directly.
     *
     * @param activity The calling [Activity] context.
     */
    fun launchAds(activity: Activity) {
        // customButtonEnabled starts true, so the button screen is shown unless
        // setCustomButtonEnabled(false) was called first.
        if (customButtonEnabled) {
            AdsUI.launchAd(activity)
        } else {
            AdsUI.launchAdCarousel(activity)
        }
    }

    /**
     * Directly opens the full ad carousel, bypassing the intermediate button screen.
     * This is ideal for immediate ad presentation scenarios.
     *
     * @param activity The calling [Activity] context.
     */
    fun launchAdsDirect(activity: Activity) {
        // Ignores customButtonEnabled and always opens the carousel.
        AdsUI.launchAdCarousel(activity)
    }


    fun setCustomButtonEnabled(enabled: Boolean) {
        customButtonEnabled = enabled
    }


    fun isCustomButtonEnabled(): Boolean {
        return customButtonEnabled
    }


    /**
     * Null until AdConfigManager holds a reward config, for example before initialization has
     * finished.
     */
    fun getRewardButtonText(): String? {
        return AdConfigManager.rewardConfig?.rewardText
    }

    fun getRewardCurrency(): String? {
        return AdConfigManager.rewardConfig?.rewardCurrency
    }

    fun setAdsRewardsInfoCallbackListener(callbackListener: AdRewardsInfoCallbackListener?) {
        listener = callbackListener
        // The wrapper reads the field, not callbackListener, so passing null here silences rewards
        // while the wrapper stays registered.
        val internalCallBackListener = object : AdEventManager.InternalAdCallbackListener {
            override fun onRewardsInfoReceived(rewardAmount: Int, rewardCurrency: String?) {
                listener?.onRewardsInfoReceived(rewardAmount, rewardCurrency)
            }
        }
        AdEventManager.setAdCallbackListener(internalCallBackListener)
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
