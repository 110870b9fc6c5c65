/*
 * Runs AdPlayXSDK.initialize end to end against StubAdServer, covering the config fetch, the ad
 * fetch, caching, video prefetch and the thread the success callback arrives on. It also covers
 * the failure-and-retry path and a blank token. The listener records each outcome as a string and
 * notes, for success, whether it ran on the main looper. setUp clears rewards, config and the
 * private isInitialized flag, since the SDK otherwise stays initialized for the rest of the
 * process.
 */
package com.mireza.sdk

import android.os.Looper
import com.mireza.sdk.core.AdConfigManager
import com.mireza.sdk.interfaces.SdkInitListener
import com.mireza.sdk.stubs.StubAdServer
import com.mireza.sdk.ui.videocache.VideoCacheManager
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger
import okhttp3.OkHttpClient
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class SdkInitTest {

    private val results = mutableListOf<String>()
    private val listener = object : SdkInitListener {
        override fun onInitSuccess() {
            results += "success on main: ${Looper.myLooper() == Looper.getMainLooper()}"
        }
        override fun onInitFailure(error: Exception) { results += "failure" }
    }

    @Before
    fun setUp() {
        resetSdkState()
        // Clearing the config lets the failure test expect null reward text.
        AdConfigManager.clear()
        // The SDK initializes once per process; each test here starts from before that.
        AdPlayXSDK::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(null, false)
    }

    @Test
    fun initializeFetchesConfigCachesAdsAndSucceedsOnMainThread() {
        // OkHttp's logger is tapped to prove the token never appears in a log message; the list is
        // locked because logging can happen on OkHttp's threads while the test reads it.
        val httpLog = mutableListOf<String>()
        val okHttpLogger = Logger.getLogger(OkHttpClient::class.java.name)
        val logHandler = object : Handler() {
            override fun publish(record: LogRecord) { synchronized(httpLog) { httpLog += record.message } }
            override fun flush() {}
            override fun close() {}
        }
        okHttpLogger.addHandler(logHandler)
        AdPlayXSDK.initialize(RuntimeEnvironment.getApplication(), "app-token", listener)
        idleUntil { results.isNotEmpty() }

        assertEquals(listOf("success on main: true"), results)
        // awaitRequest drops non-matching requests, so the config request must come before the ad
        // request, or the second wait fails.
        val configRequest = awaitRequest("/gameplay/config")
        assertEquals("app-token", configRequest.requestUrl!!.queryParameter("appToken"))
        assertEquals("com.mireza.sdk.ui", configRequest.requestUrl!!.queryParameter("bundle"))
        val adRequest = awaitRequest("/v1/ad")
        assertEquals("Bearer app-token", adRequest.getHeader("Authorization"))
        okHttpLogger.removeHandler(logHandler)
        assertTrue(synchronized(httpLog) { httpLog.none { "app-token" in it } })
        assertEquals("Watch & earn 30 coins", AdPlayXSDK.getRewardButtonText())
        assertEquals("coins", AdPlayXSDK.getRewardCurrency())
        assertEquals(2, VideoCacheManager.getAdsFromCache().size)
        // The stand-in's config enables prefetch, so each cached ad's video is requested.
        val media = mutableSetOf<String>()
        // Each pass waits for one more media request and adds its path; the set absorbs repeats,
        // and the loop stops at two distinct videos.
        idleUntil { media.add(awaitRequest("/media/").path!!); media.size == 2 }
        assertEquals(setOf("/media/ad1.mp4", "/media/ad2.mp4"), media)

        // The repeat call, even with another token, reports success before anything is idled, and
        // the count of two shows it reported just once more.
        AdPlayXSDK.initialize(RuntimeEnvironment.getApplication(), "other-token", listener)
        assertEquals("success on main: true", results.last())
        assertEquals(2, results.size)
    }

    @Test
    fun configFailureReachesOnInitFailureAndAllowsRetry() {
        // With the config endpoint answering 500, initialization fails and leaves no reward text.
        StubAdServer.overrides["/gameplay/config"] = MockResponse().setResponseCode(500)
        AdPlayXSDK.initialize(RuntimeEnvironment.getApplication(), "app-token", listener)
        idleUntil { results.isNotEmpty() }
        assertEquals(listOf("failure"), results)
        assertNull(AdPlayXSDK.getRewardButtonText())

        // Once the override is cleared, the same call succeeds, so a failure does not leave the
        // SDK marked as initialized.
        StubAdServer.overrides.clear()
        AdPlayXSDK.initialize(RuntimeEnvironment.getApplication(), "app-token", listener)
        idleUntil { results.size == 2 }
        assertEquals("success on main: true", results.last())
    }

    @Test
    fun blankTokenReportsFailureWithoutRequests() {
        // A whitespace-only token fails before anything is idled; takeRequestPaths then waits 500
        // ms for a request that never comes.
        AdPlayXSDK.initialize(RuntimeEnvironment.getApplication(), "  ", listener)
        assertEquals(listOf("failure"), results)
        assertTrue(takeRequestPaths().isEmpty())
    }
}
