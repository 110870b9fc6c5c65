package com.mireza.sdk

import android.app.Activity
import android.os.Looper
import com.mireza.sdk.core.events.AdLifecycleDispatcher
import com.mireza.sdk.core.events.RewardManager
import com.mireza.sdk.interfaces.AdLifecycleListener
import com.mireza.sdk.interfaces.SdkInitListener
import com.mireza.sdk.network.utils.UserDataManager
import com.mireza.sdk.stubs.StubAdServer
import com.mireza.sdk.ui.player.PlayerEngineManager
import com.mireza.sdk.ui.videocache.VideoCacheManager
import java.util.concurrent.TimeUnit
import java.util.concurrent.locks.LockSupport
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/**
 * Runs main-looper work until [condition] holds, while the SDK's background threads go on.
 * Robolectric's clock stands still meanwhile (Thread.sleep would move it on).
 */
fun idleUntil(timeoutMs: Long = 15_000, condition: () -> Boolean) {
    // The deadline uses the wall clock, because Robolectric's clock does not advance in this loop.
    val end = System.currentTimeMillis() + timeoutMs
    while (!condition()) {
        check(System.currentTimeMillis() < end) { "Timed out" }
        shadowOf(Looper.getMainLooper()).idle()
        // Gives the background threads 10 ms of real time on each round.
        LockSupport.parkNanos(10_000_000)
    }
}

/** The next request the ad server gets whose path starts with [pathPrefix]; others are dropped. */
fun awaitRequest(pathPrefix: String): RecordedRequest {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        // takeRequest waits 50 ms of real time. A null result means nothing has arrived yet, so
        // the loop polls again until the 10 s deadline.
        val request = StubAdServer.server.takeRequest(50, TimeUnit.MILLISECONDS) ?: continue
        if (request.path!!.startsWith(pathPrefix)) return request
    }
    throw AssertionError("No request to $pathPrefix")
}

/** Paths of the requests the ad server has got since the last call. */
fun takeRequestPaths(): List<String> = generateSequence {
    // The sequence ends at the first null, that is, after 500 ms with no request. Each call
    // therefore takes at least half a second.
    StubAdServer.server.takeRequest(500, TimeUnit.MILLISECONDS)?.path
}.toList()

/** Clears what one test leaves in the SDK's process-wide state; the server starts on first use. */
fun resetSdkState() {
    // Read only so that the server is running before any URL is built or any request is awaited.
    StubAdServer.baseUrl
    StubAdServer.overrides.clear()
    // An empty list clears the ads that an earlier test cached.
    VideoCacheManager.saveAdsInfoInCache(emptyList())
    // Prefetches of an earlier test wait for a main looper that Robolectric has since reset.
    VideoCacheManager.activeJobs.values.forEach { it.cancel() }
    VideoCacheManager.activeJobs.clear()
    // Engines of a carousel that a test left open keep their trackers, which fire only once.
    PlayerEngineManager.releaseAll()
    RewardManager.reset()
    UserDataManager.clear()
    AdLifecycleDispatcher.setListener(null)
    AdPlayXSDK.setAdsRewardsInfoCallbackListener(null)
    // Drains earlier requests, so awaitRequest and takeRequestPaths see only this test's requests.
    takeRequestPaths()
}

/** Initializes the SDK against the stand-in server, as a host does, and waits for success. */
fun initializeSdk() {
    // onInitSuccess runs on the main looper, which idleUntil drives, so a plain var is enough.
    var done = false
    AdPlayXSDK.initialize(RuntimeEnvironment.getApplication(), "test-token", object : SdkInitListener {
        override fun onInitSuccess() { done = true }
        // A failed initialize fails the test setup at once, carrying the cause.
        override fun onInitFailure(error: Exception) = throw AssertionError(error)
    })
    idleUntil { done }
    // Clears the cached ads and the init requests, so each test starts with an empty cache and no
    // recorded requests.
    VideoCacheManager.saveAdsInfoInCache(emptyList())
    takeRequestPaths()
}

/** Records the lifecycle events the host hears. */
class RecordingLifecycleListener : AdLifecycleListener {
    val events = mutableListOf<String>()
    override fun onAdOpened() { events += "opened" }
    override fun onAdLoaded() { events += "loaded" }
    override fun onAdImpression() { events += "impression" }
    override fun onAdFailedToLoad(errorCode: Int) { events += "failed($errorCode)" }
    override fun onAdClicked() { events += "clicked" }
    override fun onAdLeftApplication() { events += "left" }
    override fun onAdClosed() { events += "closed" }
}

/** Starts the activity that [from] asked for last, as the system would. */
fun <T : Activity> startNext(from: Activity, type: Class<T>): ActivityController<T> {
    val intent = shadowOf(from).nextStartedActivity
    // The message names the component that was actually started, so a wrong screen is visible in
    // the failure.
    check(intent?.component?.className == type.name) { "Started: ${intent?.component}" }
    return Robolectric.buildActivity(type, intent).setup()
}
