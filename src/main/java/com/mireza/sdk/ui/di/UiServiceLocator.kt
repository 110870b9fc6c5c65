package com.mireza.sdk.ui.di

import android.content.Context
import com.mireza.sdk.ui.repo.AdRepository

/**
 * Holds the UI layer's services; init must run before adRepository is read.
 */
object UiServiceLocator {

    private const val SDK_VERSION = "1.0.0"

    lateinit var adRepository: AdRepository
        private set

    fun init(context: Context) {
        // Later calls do nothing, so the first context and version stay for the life of the
        // process.
        if (!::adRepository.isInitialized) {
            // The repository holds only the application context, never the calling activity.
            adRepository = AdRepository(context.applicationContext, SDK_VERSION)
        }
    }
}
