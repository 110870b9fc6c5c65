package com.mireza.sdk.ui.videocache

import android.content.Context
import android.util.Log

import androidx.core.net.toUri
import androidx.media3.common.util.UnstableApi
import androidx.media3.database.DatabaseProvider
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.CacheWriter
import androidx.media3.datasource.cache.ContentMetadata
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache

import com.mireza.sdk.data.PlayableAd

import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext

/**
 * A utility object to manage video caching for ExoPlayer.
 *
 * This class should be initialized once before use.
 * It provides a global CacheDataSource.Factory to be used across all players,
 * and a method for proactively pre-fetching videos to an on-disk cache.
 */
@UnstableApi
object VideoCacheManager {

    private const val TAG = "VideoCacheManager"
    private const val DEFAULT_MAX_CACHE_BYTES = 100L * 1024 * 1024 // 100 MB
    private const val DEFAULT_BUFFER_SIZE = 128 * 1024 // 128 KB

    private lateinit var appContext: Context
    private lateinit var cache: SimpleCache
    private lateinit var upstreamDataSourceFactory: DataSource.Factory
    internal lateinit var cacheDataSourceFactory: CacheDataSource.Factory

    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    internal val activeJobs = ConcurrentHashMap<String, Job>()

    private var isInitialized = false

    // Ad data caching ----
    private val cachedAds = mutableListOf<PlayableAd>()
    // End of ad data caching ----

    /**
     * Initializes the VideoCacheManager. Must be called before use.
     *
     * @param context The application context.
     */
    fun init(context: Context) {
        // A second call is ignored, so a different context or cache setup passed later has no
        // effect.
        if (isInitialized) {
            return
        }
        appContext = context.applicationContext
        val cacheDir = File(appContext.cacheDir, "video_cache")
        val databaseProvider: DatabaseProvider = StandaloneDatabaseProvider(appContext)
        val cacheEvictor = LeastRecentlyUsedCacheEvictor(DEFAULT_MAX_CACHE_BYTES)

        // SimpleCache allows only one instance per directory in a process, which is why this is
        // created once behind the guard.
        cache = SimpleCache(cacheDir, cacheEvictor, databaseProvider)
        upstreamDataSourceFactory = DefaultDataSource.Factory(appContext, DefaultHttpDataSource.Factory())

        cacheDataSourceFactory = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstreamDataSourceFactory)

        isInitialized = true
        Log.i(TAG, "VideoCacheManager initialized. Cache dir: $cacheDir")
    }

    /**
     * Starts pre-fetching a video file to the on-disk cache in a background thread.
     * If the file is already fully cached, it will not be re-downloaded.
     *
     * @param url The URL of the video to prefetch.
     * @param listener An optional listener to track progress. Called on the main thread.
     */
    fun prefetchVideo(
        url: String,
        listener: PrefetchListener? = null
    ) {
        if (!isInitialized) {
            val e = IllegalStateException("VideoCacheManager must be initialized before use.")
            Log.e(TAG, "Prefetch failed for $url", e)
            listener?.onError(url, e)
            return
        }

        // Don't start a new job if one is already running for the same URL
        if (activeJobs.containsKey(url)) {
            Log.d(TAG, "Prefetch for $url is already in progress.")
            return
        }

        val job = coroutineScope.launch(start = CoroutineStart.LAZY) {
            try {
                if (isFullyCached(url)) {
                    Log.d(TAG, "Video already fully cached: $url")
                    withContext(Dispatchers.Main) {
                        listener?.onProgress(url, 100)
                        listener?.onComplete(url)
                    }
                    return@launch
                }

                Log.d(TAG, "Starting prefetch for: $url")
                val dataSpec = DataSpec(url.toUri())
                val progressListener = CacheWriter.ProgressListener { requestLength: Long, bytesCached: Long, newBytesCached: Long ->
                    if (requestLength > 0) {
                        // Example: 3,000,000 of 12,000,000 bytes gives 25; the multiply happens
                        // before the divide so the result is not rounded down to 0.
                        val percentage = (bytesCached * 100 / requestLength).toInt()
                        // Launched as a child of the prefetch job, so cancelling the prefetch also
                        // drops progress updates still waiting to run.
                        launch(Dispatchers.Main) {
                            listener?.onProgress(url, percentage)
                        }
                    }
                }

                val cacheWriter = CacheWriter(
                    cacheDataSourceFactory.createDataSource(),
                    dataSpec,
                    ByteArray(DEFAULT_BUFFER_SIZE),
                    progressListener
                )
                // runInterruptible turns coroutine cancellation into a thread interrupt, which
                // stops the blocking cache() call instead of waiting for it to finish.
                runInterruptible { cacheWriter.cache() }
                Log.i(TAG, "Prefetch complete for: $url")
                withContext(Dispatchers.Main) { listener?.onComplete(url) }

            } catch (e: CancellationException) {
                Log.i(TAG, "Prefetch cancelled for: $url")
                withContext(Dispatchers.Main) { listener?.onError(url, e) }
            } catch (e: Exception) {
                Log.e(TAG, "Prefetch failed for: $url", e)
                withContext(Dispatchers.Main) { listener?.onError(url, e) }
            } finally {
                // Runs on success, failure and cancel, so the URL can be prefetched again
                // afterwards; a newer job's entry for the URL is left in place.
                activeJobs.remove(url, coroutineContext.job)
            }
        }
        // The job is registered before it starts, so its finally block always removes its own
        // entry and a finished job never blocks later prefetches of the same URL; a job that
        // loses the race with another prefetch of the URL is dropped unstarted.
        if (activeJobs.putIfAbsent(url, job) != null) {
            job.cancel()
            return
        }
        job.start()
    }

    /**
     * Retrieves the URI for a given video URL.
     *
     * @param url The video URL.
     * @return The URL itself, suitable for use with a CacheDataSource.
     */
    fun getVideoUri(url: String): String {
        // When using CacheDataSource, the original URI is sufficient.
        return url
    }

    /**
     * Provides the CacheDataSource.Factory for setting up the player.
     *
     * @return The shared CacheDataSource.Factory instance.
     */
    fun getCacheDataSourceFactory(): CacheDataSource.Factory {
        if (!isInitialized) {
            throw IllegalStateException("VideoCacheManager is not initialized.")
        }
        return cacheDataSourceFactory
    }

    /**
     * Checks if the given URL is already fully cached in the on-disk cache.
     * @param url The video URL to check.
     * @return `true` if the file is fully in the cache and can be played offline, `false` otherwise.
     */
    fun isFullyCached(url: String): Boolean {
        // Open a cache data source on the URL to reach the cache
        val dataSpec = DataSpec(url.toUri())
        // Length of the data cached from the start of the resource, keyed by the URL.
        val cacheSource: CacheDataSource = cacheDataSourceFactory.createDataSource()
        try {
            cacheSource.open(dataSpec)
            // The cache key is the URL string itself, so this only matches entries written under
            // the default key for the same URL; a different query string or redirect target counts
            // as uncached. The full length is the one the cache stored once a download learnt it.
            val totalLength = ContentMetadata.getContentLength(cacheSource.cache.getContentMetadata(url))
            // Zero or negative means the length is not known yet or the resource is empty.
            if (totalLength <= 0) {
                return false
            }
            // Counts bytes actually present in the range; a gap in the middle makes this smaller
            // than totalLength, so a partly cached file returns false.
            val cachedLength = cache.getCachedBytes(url, 0, totalLength)

            // If the cached length is equal to the total length, the file is fully cached.
            return cachedLength >= totalLength
        } catch (e: Exception) {
            Log.w(TAG, "Could not determine cache status for $url", e)
            return false
        } finally {
            // Closing in finally releases the cache span opened above, even when an early return
            // or an exception leaves the block.
            cacheSource.close()
        }
    }

    /**
     * Cancels an ongoing prefetch operation for a specific URL.
     * @param url The URL of the video to cancel prefetching for.
     */
    fun cancelPrefetch(url: String) {
        activeJobs[url]?.cancel()
        // Removing here as well as in the job's finally block means a new prefetch for this URL
        // may start before the cancelled one has stopped writing.
        activeJobs.remove(url)
        Log.d(TAG, "Cancellation requested for prefetch: $url")
    }

    /**
     * Cancels all ongoing prefetch operations.
     */
    fun cancelAllPrefetches() {
        // Only the children are cancelled, so the scope can launch later prefetches.
        coroutineScope.coroutineContext.cancelChildren() // Cancels all the scope's child coroutines
        activeJobs.clear()
        Log.i(TAG, "All prefetching jobs cancelled.")
    }

    /**
     * Releases the cache resources.
     */
    fun release() {
        // Running prefetches are cancelled first, so their writers are interrupted before the
        // cache is released.
        cancelAllPrefetches()
        if (::cache.isInitialized) {
            cache.release()
        }
        isInitialized = false
        Log.i(TAG,"VideoCacheManager released.")
    }

    // --- For storing ads info in memory ----

    fun saveAdsInfoInCache(ads: List<PlayableAd>) {
        cachedAds.clear()
        cachedAds.addAll(ads)
    }

    /**
     * Returns the live mutable list, so later saves change what an earlier caller holds.
     */
    fun getAdsFromCache(): List<PlayableAd> = cachedAds
}
