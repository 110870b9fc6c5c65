/*
 * Tests VideoCacheManager prefetching against StubAdServer, with the media path overridden to
 * serve a 4096-byte body. Before each test the SDK state is reset, the manager is initialised with
 * the application context and the override is put in place. The listener records outcomes in
 * completed, which the tests poll with idleUntil. One test seeds a partial cache entry and expects
 * the prefetch to finish the file; the other expects a prefetch to run after cancelAllPrefetches
 * and activeJobs to empty afterwards.
 */
package com.mireza.sdk.ui

import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheWriter
import com.mireza.sdk.awaitRequest
import com.mireza.sdk.idleUntil
import com.mireza.sdk.resetSdkState
import com.mireza.sdk.stubs.StubAdServer
import com.mireza.sdk.takeRequestPaths
import com.mireza.sdk.ui.videocache.PrefetchListener
import com.mireza.sdk.ui.videocache.VideoCacheManager
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class VideoCacheTest {

    /**
     * Holds the url on success or an "error: ..." string on failure, so a failed prefetch shows up
     * in the assert message.
     */
    private val completed = mutableListOf<String>()
    private val listener = object : PrefetchListener {
        override fun onProgress(url: String, progress: Int) {}
        override fun onComplete(url: String) { completed += url }
        override fun onError(url: String, throwable: Throwable) { completed += "error: $throwable" }
    }

    @Before
    fun setUp() {
        resetSdkState()
        VideoCacheManager.init(RuntimeEnvironment.getApplication())
        // Overrides are matched by encoded path, so the ?case= queries below still get this body
        // while giving each test a distinct url.
        StubAdServer.overrides["/media/video.mp4"] = MockResponse().setBody(Buffer().write(ByteArray(4096)))
    }

    @Test
    fun partlyCachedVideoIsPrefetchedToItsEnd() {
        val url = "${StubAdServer.baseUrl}media/video.mp4?case=partly-cached"
        // The first 100 bytes, as an interrupted download leaves them.
        CacheWriter(VideoCacheManager.cacheDataSourceFactory.createDataSource(),
            DataSpec.Builder().setUri(url).setLength(100).build(), null, null).cache()
        // Called before the prefetch, so the request checked below comes from the prefetch and not
        // from the 100-byte seeding write.
        takeRequestPaths()

        VideoCacheManager.prefetchVideo(url, listener)
        idleUntil { completed.isNotEmpty() }
        assertEquals(listOf(url), completed)
        // The query string reaches the server unchanged, and isFullyCached then needs the
        // remaining 3996 of 4096 bytes to have been written.
        assertEquals("/media/video.mp4?case=partly-cached", awaitRequest("/media/video.mp4").path)
        assertTrue(VideoCacheManager.isFullyCached(url))
    }

    @Test
    fun prefetchRunsAfterAllPrefetchesWereCancelled() {
        // Cancelling while nothing is running must not stop later prefetches from starting.
        VideoCacheManager.cancelAllPrefetches()
        val url = "${StubAdServer.baseUrl}media/video.mp4?case=after-cancel"
        VideoCacheManager.prefetchVideo(url, listener)
        idleUntil { completed.isNotEmpty() }
        assertEquals(listOf(url), completed)
        idleUntil { VideoCacheManager.activeJobs.isEmpty() }
    }
}
