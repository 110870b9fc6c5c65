/*
 * Tests AdRepository's VAST handling. resolveVastAdChain follows each Wrapper's VASTAdTagURI to
 * the InLine ad it ends in and merges every level's impressions, start trackers and error URL. It
 * yields null when the chain cannot finish. processAdResponse turns an AdResponse into playable
 * ads by choosing a media file, parsing the duration and attaching the HTML end card, and it fails
 * when none is playable. tagServer answers over HTTPS with a certificate made for localhost.
 */
package com.mireza.sdk.ui

import com.mireza.sdk.network.data.Ad
import com.mireza.sdk.network.data.AdResponse
import com.mireza.sdk.network.data.Asset
import com.mireza.sdk.network.data.AssetData
import com.mireza.sdk.ui.repo.AdRepository
import com.mireza.sdk.ui.repo.resolveVastAdChain
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AdRepositoryTest {

    private val repository = AdRepository(RuntimeEnvironment.getApplication(), "1.0.0")
    private val tagServer = MockWebServer()

    @Before
    fun setUp() {
        val certificate = HeldCertificate.Builder().addSubjectAlternativeName("localhost").build()
        tagServer.useHttps(HandshakeCertificates.Builder().heldCertificate(certificate).build().sslSocketFactory(), false)
        // This default socket factory trusts only the certificate above and is process-wide, so it
        // applies to every later HttpsURLConnection not given its own factory.
        HttpsURLConnection.setDefaultSSLSocketFactory(
            HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate).build().sslSocketFactory()
        )
        tagServer.start()
    }

    @After
    fun tearDown() = tagServer.shutdown()

    /**
     * Each wrapper's id marks its impression, error and start URLs, so the merged lists show which
     * level each one came from.
     */
    private fun wrapper(tagUri: String, id: String) = """
        <VAST><Ad><Wrapper><VASTAdTagURI>$tagUri</VASTAdTagURI><Impression>https://t/imp-$id</Impression>
        <Error>https://t/err-$id</Error>
        <TrackingEvents><Tracking event="start">https://t/start-$id</Tracking></TrackingEvents></Wrapper></Ad></VAST>
    """.trimIndent()

    /**
     * error is raw XML inserted into the InLine, so the empty default gives the inline no Error
     * URL.
     */
    private fun inline(mediaFiles: String = "", error: String = "", duration: String = "00:00:30") = """
        <VAST><Ad><InLine><AdTitle>Inline</AdTitle><Impression>https://t/imp-inline</Impression>$error
        <Creatives><Creative><Linear><Duration>$duration</Duration>
        <TrackingEvents><Tracking event="start">https://t/start-inline</Tracking></TrackingEvents>
        <MediaFiles>$mediaFiles</MediaFiles></Linear></Creative></Creatives></InLine></Ad></VAST>
    """.trimIndent()

    private fun resolve(xml: String?) = runBlocking { repository.resolveVastAdChain(xml, "test") }

    @Test
    fun wrapperChainMergesImpressionsTrackingAndErrorIntoInline() {
        // MockWebServer serves queued bodies in order, whatever the path: w1 points to /wrapper2,
        // which returns w2, which points to /inline.
        tagServer.enqueue(MockResponse().setBody(wrapper(tagServer.url("/inline").toString(), "w2")))
        tagServer.enqueue(MockResponse().setBody(inline()))

        val resolved = resolve(wrapper(tagServer.url("/wrapper2").toString(), "w1"))!!

        assertEquals(listOf("https://t/imp-w1", "https://t/imp-w2", "https://t/imp-inline"), resolved.impressions)
        // The inline has no Error here, and the outermost wrapper's URL is the one kept.
        assertEquals("https://t/err-w1", resolved.errorUrl)
        assertEquals(
            mapOf("start" to listOf("https://t/start-w1", "https://t/start-w2", "https://t/start-inline")),
            resolved.creatives!![0].linear!!.trackingEvents
        )
        assertEquals(listOf("/wrapper2", "/inline"), List(2) { tagServer.takeRequest().path })
    }

    @Test
    fun chainEndsWithNullOnRedirectLimitFailedFetchPlainHttpOrBadXml() {
        val loop = tagServer.url("/loop").toString()
        // Every queued body is a wrapper pointing back to /loop, so the chain never reaches an
        // InLine; a requestCount of 5 shows that resolution stops after five fetches.
        repeat(5) { tagServer.enqueue(MockResponse().setBody(wrapper(loop, "loop"))) }
        assertNull(resolve(wrapper(loop, "first")))
        assertEquals(5, tagServer.requestCount)

        tagServer.enqueue(MockResponse().setResponseCode(404))
        assertNull(resolve(wrapper(tagServer.url("/missing").toString(), "w")))
        assertNull(resolve(wrapper("http://localhost:${tagServer.port}/plain", "w")))
        // The InLine element is never closed, so the XML is malformed.
        assertNull(resolve("<VAST><Ad><InLine></Ad></VAST>"))
        assertNull(resolve(null))
    }

    /**
     * Builds one Ad per VAST document, each with a vast asset and an html asset holding the end
     * card; status and reason pass through to the response.
     */
    private fun response(vararg vastDocuments: String, status: String = "ok", reason: String? = null) = AdResponse(
        status, null, null,
        vastDocuments.map { Ad(1, listOf(Asset("vast", AssetData(it, null, null)), Asset("html", AssetData(null, "<p>end</p>", null))), emptyList(), emptyList()) },
        reason, null, null
    )

    @Test
    fun processAdResponsePicksHighestBitrateMediaFileWithUrlAndParsesDuration() {
        // The 3000-bitrate file has a blank URL, so the 1200 webm outranks the 400 mp4 and is the
        // one chosen.
        val mediaFiles = """
            <MediaFile delivery="progressive" type="video/mp4" bitrate="400">https://cdn/low.mp4</MediaFile>
            <MediaFile delivery="progressive" type="video/webm" bitrate="1200">https://cdn/high.webm</MediaFile>
            <MediaFile delivery="progressive" type="video/mp4" bitrate="3000"> </MediaFile>
        """
        // The second document has no media files, so only one ad survives, as single() checks.
        val ads = runBlocking {
            repository.processAdResponse(
                response(inline(mediaFiles, "<Error>https://t/err</Error>", "00:01:05.500"), inline(""))
            )
        }

        val ad = ads.single()
        assertEquals("https://cdn/high.webm", ad.videoUrl)
        assertEquals("video/webm", ad.mediaType)
        // 00:01:05.500 is 1 minute and 5 seconds, giving 65; the half second is dropped.
        assertEquals(65, ad.durationSeconds)
        assertEquals("<p>end</p>", ad.endCardRawHtml)
        assertEquals("https://t/err", ad.errorUrl)
        assertEquals(listOf("https://t/imp-inline"), ad.impressionTrackers)
    }

    @Test
    fun processAdResponseWithoutAdsFailsWithTheServersReason() {
        // An empty ad list fails with an exception whose message carries the server's reason.
        val noBid = runCatching { runBlocking { repository.processAdResponse(response(status = "no_bid", reason = "no_bid")) } }
        assertTrue(noBid.exceptionOrNull()!!.message!!.contains("no_bid"))
        // A response whose only ad has nothing to play also fails.
        val unplayable = runCatching { runBlocking { repository.processAdResponse(response(inline(""))) } }
        assertTrue(unplayable.isFailure)
    }
}
