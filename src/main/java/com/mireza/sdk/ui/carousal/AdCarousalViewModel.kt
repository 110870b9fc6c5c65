/*
 * Fetches ads for a carousel and publishes the outcome as LiveData: each fetch emits Loading,
 * gathers user metadata, asks the repository for ads, then ends in Success with the list or Error
 * with a message.
 */
package com.mireza.sdk.ui.carousal

import android.Manifest
import androidx.annotation.RequiresPermission
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.mireza.sdk.core.logger.Logger
import com.mireza.sdk.network.utils.UserDataManager
import com.mireza.sdk.ui.di.UiServiceLocator
import com.mireza.sdk.ui.repo.AdRepository
import kotlinx.coroutines.launch

class AdCarousalViewModel : ViewModel() {

    private val _adState = MutableLiveData<AdState>()
    val adState: LiveData<AdState> = _adState

    /**
     * Resolved from the service locator on first access, inside the first fetch's coroutine, not
     * at construction.
     */
    private val adRepository: AdRepository by lazy {
        UiServiceLocator.adRepository
    }

    @RequiresPermission(Manifest.permission.ACCESS_NETWORK_STATE)
    fun fetchAdsFromServer() {
        // setValue must run on the main thread, so callers invoke this from it.
        _adState.value = AdState.Loading
        Logger.i(TAG, "Starting to fetch ad...")

        viewModelScope.launch {
            try {
                val userMetaData = UserDataManager.getUserMetaData()
                val ads = adRepository.fetchAd(userMetaData)
                _adState.value = AdState.Success(ads)
                Logger.i(TAG, "Successfully fetched ad: ${ads.size}")
            } catch (e: Exception) {
                Logger.e(TAG, "Failed to fetch ad", e)
                // A null message falls back to fixed text, so Error always carries a string.
                val errorMessage = e.message ?: "An unknown error occurred while fetching ad."
                _adState.value = AdState.Error(errorMessage)
            }
        }
    }

    private companion object {
        private const val TAG = "AdCarousalViewModel"
    }
}
