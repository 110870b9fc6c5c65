/*
 * Checks VastParser.parse against hand-written VAST strings: one inline ad with a linear and a
 * companion creative, one wrapper, an empty Ad, an empty root, and two inputs that must throw
 * XmlPullParserException. Each test parses a string, then walks the result through ad and
 * adContent, casts to the expected Inline or Wrapper case and asserts its fields. Together the
 * expectations fix how the parser treats surrounding whitespace, repeated elements, tracking
 * entries that lack an event or text, ignored extensions and attributes that are not numbers.
 */
package com.mireza.sdk.ui

import com.mireza.sdk.data.AdContent
import com.mireza.sdk.ui.utils.VastParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.xmlpull.v1.XmlPullParserException

@RunWith(RobolectricTestRunner::class)
class VastParserTest {

    @Test
    fun parsesInlineAdWithGroupedTrackingMediaFilesAndCompanions() {
        // This input also carries an Extensions block, a Tracking with no event attribute, a blank
        // pause Tracking, a media url wrapped in newlines and a companion height of "x", so each
        // of those cases reaches the asserts below.
        val vast = VastParser.parse(
            """
            <VAST version="3.0"><Ad id="7"><InLine>
              <AdTitle>Title</AdTitle><Impression>https://t/imp1</Impression><Impression>https://t/imp2</Impression>
              <Error>https://t/err</Error><Extensions><Extension><Tag>ignored</Tag></Extension></Extensions>
              <Creatives><Creative><Linear>
                <Duration>00:00:30</Duration>
                <TrackingEvents>
                  <Tracking event="start">https://t/start1</Tracking><Tracking event="start">https://t/start2</Tracking>
                  <Tracking event="complete">https://t/complete</Tracking><Tracking>https://t/no-event</Tracking>
                  <Tracking event="pause"> </Tracking>
                </TrackingEvents>
                <VideoClicks><ClickThrough>https://landing</ClickThrough><ClickTracking>https://t/click</ClickTracking></VideoClicks>
                <MediaFiles><MediaFile delivery="progressive" type="video/mp4" bitrate="800" width="640" height="360">
                  https://cdn/video.mp4
                </MediaFile></MediaFiles>
              </Linear></Creative>
              <Creative><CompanionAds><Companion width="300" height="x">
                <StaticResource creativeType="image/png"> https://cdn/companion.png </StaticResource>
                <CompanionClickThrough>https://landing/companion</CompanionClickThrough>
              </Companion></CompanionAds></Creative></Creatives>
            </InLine></Ad></VAST>
            """.trimIndent()
        )

        // If the parser returned the Wrapper case instead, this cast throws and the test fails.
        val inLine = (vast.ad!!.adContent as AdContent.Inline).inLine
        assertEquals("Title", inLine.adTitle)
        assertEquals(listOf("https://t/imp1", "https://t/imp2"), inLine.impressions)
        assertEquals("https://t/err", inLine.errorUrl)
        val linear = inLine.creatives!![0].linear!!
        assertEquals("00:00:30", linear.duration)
        // Trackings are grouped by event name in document order, so start holds two urls; the
        // entry without an event and the blank pause entry both leave no key at all.
        assertEquals(
            mapOf("start" to listOf("https://t/start1", "https://t/start2"), "complete" to listOf("https://t/complete")),
            linear.trackingEvents
        )
        assertEquals("https://landing", linear.clickThrough)
        assertEquals(listOf("https://t/click"), linear.clickTracking)
        // single() also fails the test unless exactly one MediaFile was read, and the url must
        // come back without its surrounding newline and indent.
        val media = linear.mediaFiles.single()
        assertEquals(listOf("https://cdn/video.mp4", "progressive", "video/mp4"), listOf(media.url, media.delivery, media.type))
        assertEquals(listOf(800, 640, 360), listOf(media.bitrate, media.width, media.height))
        val companion = inLine.creatives!![1].companionAds!!.companions.single()
        // The height "x" is not a number and reads as 0 instead of failing the parse.
        assertEquals(listOf(300, 0), listOf(companion.width, companion.height))
        assertEquals("https://cdn/companion.png", companion.staticResource!!.url)
        assertEquals("image/png", companion.staticResource!!.creativeType)
        assertEquals("https://landing/companion", companion.companionClickThrough)
        // Creatives keep document order, and the companion-only creative at index 1 has no linear
        // part.
        assertNull(inLine.creatives!![1].linear)
    }

    @Test
    fun parsesWrapperAndAdWithoutContent() {
        val vast = VastParser.parse(
            """
            <VAST><Ad><Wrapper>
              <VASTAdTagURI>https://next/vast.xml</VASTAdTagURI><Impression>https://t/w-imp</Impression>
              <Error>https://t/w-err1</Error><Error>https://t/w-err2</Error>
              <TrackingEvents><Tracking event="start">https://t/w-start</Tracking></TrackingEvents>
            </Wrapper></Ad></VAST>
            """.trimIndent()
        )
        val wrapper = (vast.ad!!.adContent as AdContent.Wrapper).wrapper
        assertEquals("https://next/vast.xml", wrapper.vastAdTagUri)
        assertEquals(listOf("https://t/w-imp"), wrapper.impressions)
        // A wrapper keeps every Error url as a list, while the inline ad above exposes one
        // errorUrl.
        assertEquals(listOf("https://t/w-err1", "https://t/w-err2"), wrapper.errorUrls)
        assertEquals(mapOf("start" to listOf("https://t/w-start")), wrapper.trackingEvents)

        // A self-closing Ad still gives a non-null ad whose adContent is null, and a VAST root
        // with no Ad gives a null ad.
        assertNull(VastParser.parse("<VAST><Ad id=\"1\"/></VAST>").ad!!.adContent)
        assertNull(VastParser.parse("<VAST/>").ad)
    }

    /**
     * AdTitle is left open, so the mismatched end tag must surface as this exception instead of a
     * partial result.
     */
    @Test(expected = XmlPullParserException::class)
    fun malformedDocumentThrows() {
        VastParser.parse("<VAST><Ad><InLine><AdTitle>x</InLine></Ad></VAST>")
    }

    /**
     * The input is well-formed, but a root other than VAST is rejected with the same exception.
     */
    @Test(expected = XmlPullParserException::class)
    fun otherRootElementThrows() {
        VastParser.parse("<html><Ad/></html>")
    }
}
