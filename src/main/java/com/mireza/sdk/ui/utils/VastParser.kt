/*
 * Turns a VAST XML string into a tree of data objects using Android's pull parser, from Vast down
 * through AdInfo, InLine or Wrapper, Creative, Linear, CompanionAds and MediaFile. parse places
 * the parser on the root element, and each readX method then follows the same steps: it requires
 * its own start tag, loops over child start tags, hands known children to nested readers and
 * returns on its own end tag. Elements that are not recognised are consumed by skip, so each
 * loop's END_TAG check meets the enclosing element's closing tag. The only shared state is the
 * position of the single parser, so every reader must leave it on its own end tag.
 */
package com.mireza.sdk.ui.utils

import android.util.Xml
import com.mireza.sdk.data.AdContent
import com.mireza.sdk.data.AdInfo
import com.mireza.sdk.data.Companion
import com.mireza.sdk.data.CompanionAds
import com.mireza.sdk.data.Creative
import com.mireza.sdk.data.InLine
import com.mireza.sdk.data.Linear
import com.mireza.sdk.data.MediaFile
import com.mireza.sdk.data.StaticResource
import com.mireza.sdk.data.Vast
import com.mireza.sdk.data.WrapperAdInfo
import java.io.IOException
import java.io.StringReader
import org.xmlpull.v1.XmlPullParser
import org.xmlpull.v1.XmlPullParserException

object VastParser {

    /**
     * Passed as the namespace to require and getAttributeValue. With namespace processing
     * disabled, null is the value those calls expect, and require does not check the namespace.
     */
    private val ns: String? = null
    private const val TAG_VAST = "VAST"
    private const val TAG_AD = "Ad"
    private const val TAG_INLINE = "InLine"
    private const val TAG_AD_TITLE = "AdTitle"

    private const val TAG_ERROR = "Error"
    private const val TAG_IMPRESSION = "Impression"

    private const val TAG_CREATIVES = "Creatives"
    private const val TAG_CREATIVE = "Creative"

    private const val TAG_LINEAR = "Linear"

    private const val TAG_WRAPPER = "Wrapper"
    private const val TAG_VAST_AD_TAG_URI = "VASTAdTagURI"

    private const val TAG_COMPANION_ADS = "CompanionAds"
    private const val TAG_COMPANION = "Companion"
    private const val TAG_STATIC_RESOURCE = "StaticResource"
    private const val TAG_COMPANION_CLICK_THROUGH = "CompanionClickThrough"

    private const val TAG_DURATION = "Duration"
    private const val TAG_TRACKING_EVENTS = "TrackingEvents"
    private const val TAG_TRACKING = "Tracking"
    private const val TAG_VIDEO_CLICKS = "VideoClicks"
    private const val TAG_CLICK_THROUGH = "ClickThrough"
    private const val TAG_CLICK_TRACKING = "ClickTracking"
    private const val TAG_MEDIA_FILES = "MediaFiles"

    private const val TAG_MEDIA_FILE = "MediaFile"
    private const val ATTR_WIDTH = "width"
    private const val ATTR_HEIGHT = "height"
    private const val ATTR_CREATIVE_TYPE = "creativeType"
    private const val ATTR_DELIVERY = "delivery"
    private const val ATTR_TYPE = "type"
    private const val ATTR_BITRATE = "bitrate"
    private const val ATTR_EVENT = "event"

    @Throws(XmlPullParserException::class, IOException::class)
    fun parse(vastXml: String): Vast {
        val parser: XmlPullParser = Xml.newPullParser()
        // With namespaces off, a prefixed name such as v:Ad is compared as the raw string, so it
        // will not match TAG_AD and is skipped.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
        parser.setInput(StringReader(vastXml))
        // Moves from the document start to the first start tag, skipping whitespace. readVast then
        // fails with XmlPullParserException if that root is not VAST.
        parser.nextTag()
        return readVast(parser)
    }

    private fun readVast(parser: XmlPullParser): Vast {
        parser.require(XmlPullParser.START_TAG, ns, TAG_VAST)
        var ad: AdInfo? = null
        // Text, CDATA and whitespace between children are passed over by the continue, so only
        // start tags are dispatched.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                // If several Ad elements appear, each one is parsed, but only the last is kept.
                // With no Ad at all, Vast gets null.
                TAG_AD -> ad = readAd(parser)
                else -> skip(parser)
            }
        }
        return Vast(ad)
    }

    private fun readAd(parser: XmlPullParser): AdInfo {
        parser.require(XmlPullParser.START_TAG, ns, TAG_AD)
        var adContent: AdContent? = null
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                // If both InLine and Wrapper are present, the one that comes later replaces the
                // earlier. If neither is present, AdInfo holds null.
                TAG_INLINE -> adContent = AdContent.Inline(readInLine(parser))
                TAG_WRAPPER -> adContent = AdContent.Wrapper(readWrapper(parser))
                else -> skip(parser)
            }
        }
        return AdInfo(adContent)
    }

    private fun readWrapper(parser: XmlPullParser): WrapperAdInfo {
        parser.require(XmlPullParser.START_TAG, ns, TAG_WRAPPER)
        // Stays empty when the wrapper has no VASTAdTagURI child.
        var vastAdTagUri = ""
        val impressions = mutableListOf<String>()
        val errors = mutableListOf<String>()
        val trackingEvents = mutableMapOf<String, List<String>>()
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                TAG_VAST_AD_TAG_URI -> vastAdTagUri = readText(parser, TAG_VAST_AD_TAG_URI)
                TAG_ERROR -> errors.add(readText(parser, TAG_ERROR))
                // putAll replaces keys instead of merging lists. For example, two TrackingEvents
                // blocks giving start->[a] and then start->[b] leave start->[b].
                TAG_TRACKING_EVENTS -> trackingEvents.putAll(readTrackingEvents(parser))
                TAG_IMPRESSION -> impressions.add(readText(parser, TAG_IMPRESSION))
                else -> skip(parser)
            }
        }
        return WrapperAdInfo(
            vastAdTagUri = vastAdTagUri,
            impressions = impressions,
            errorUrls = errors,
            trackingEvents = trackingEvents
        )
    }

    private fun readInLine(parser: XmlPullParser): InLine {
        parser.require(XmlPullParser.START_TAG, ns, TAG_INLINE)
        var adTitle = ""
        // Only one error URL is kept, and the last Error wins, while Impression elements
        // accumulate in order.
        var error: String? = null
        val impressions = mutableListOf<String>()
        val creatives = mutableListOf<Creative>()
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                TAG_AD_TITLE -> adTitle = readText(parser, TAG_AD_TITLE)
                TAG_IMPRESSION -> impressions.add(readText(parser, TAG_IMPRESSION))
                // Several Creatives blocks are concatenated in document order.
                TAG_CREATIVES -> creatives.addAll(readCreatives(parser))
                TAG_ERROR -> error = readText(parser, TAG_ERROR)
                else -> skip(parser)
            }
        }
        return InLine(adTitle, impressions, creatives, error)
    }

    private fun readCreatives(parser: XmlPullParser): List<Creative> {
        val creatives = mutableListOf<Creative>()
        parser.require(XmlPullParser.START_TAG, ns, TAG_CREATIVES)
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                TAG_CREATIVE -> creatives.add(readCreative(parser))
                else -> skip(parser)
            }
        }
        return creatives
    }

    private fun readCreative(parser: XmlPullParser): Creative {
        parser.require(XmlPullParser.START_TAG, ns, TAG_CREATIVE)
        var linear: Linear? = null
        var companionAds: CompanionAds? = null
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                // A later Linear or CompanionAds in the same Creative replaces an earlier one.
                // Either may be null in the result.
                TAG_LINEAR -> linear = readLinear(parser)
                TAG_COMPANION_ADS -> companionAds = readCompanionAds(parser)
                else -> skip(parser)
            }
        }
        return Creative(linear, companionAds)
    }

    private fun readCompanionAds(parser: XmlPullParser): CompanionAds {
        val companions = mutableListOf<Companion>()
        parser.require(XmlPullParser.START_TAG, ns, TAG_COMPANION_ADS)
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                TAG_COMPANION -> companions.add(readCompanion(parser))
                else -> skip(parser)
            }
        }
        return CompanionAds(companions)
    }

    private fun readCompanion(parser: XmlPullParser): Companion {
        parser.require(XmlPullParser.START_TAG, ns, TAG_COMPANION)
        // A missing or non-numeric size becomes 0. For example, width="300px" fails toIntOrNull
        // and gives 0.
        val width = parser.getAttributeValue(ns, ATTR_WIDTH)?.toIntOrNull() ?: 0
        val height = parser.getAttributeValue(ns, ATTR_HEIGHT)?.toIntOrNull() ?: 0
        var staticResource: StaticResource? = null
        var companionClickThrough: String? = null
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                TAG_STATIC_RESOURCE -> staticResource = readStaticResource(parser)
                TAG_COMPANION_CLICK_THROUGH -> companionClickThrough =
                    readText(parser, TAG_COMPANION_CLICK_THROUGH)
                else -> skip(parser)
            }
        }
        return Companion(width, height, staticResource, companionClickThrough)
    }

    private fun readStaticResource(parser: XmlPullParser): StaticResource {
        parser.require(XmlPullParser.START_TAG, ns, TAG_STATIC_RESOURCE)
        // Defaults to an empty string when the attribute is absent.
        val creativeType = parser.getAttributeValue(ns, ATTR_CREATIVE_TYPE) ?: ""
        // readText returns the text exactly as written, so the trim removes the newlines and
        // indentation that often surround a URL inside CDATA.
        val url = readText(parser, TAG_STATIC_RESOURCE)
        return StaticResource(creativeType, url.trim())
    }

    private fun readLinear(parser: XmlPullParser): Linear {
        parser.require(XmlPullParser.START_TAG, ns, TAG_LINEAR)
        var duration = ""
        val trackingEvents = mutableMapOf<String, List<String>>()
        var clickThrough: String? = null
        val clickTracking: MutableList<String> = mutableListOf()
        val mediaFiles = mutableListOf<MediaFile>()
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                // Kept as the raw text, for example "00:00:30", with no parsing into a time unit.
                TAG_DURATION -> duration = readText(parser, TAG_DURATION)
                TAG_TRACKING_EVENTS -> trackingEvents.putAll(readTrackingEvents(parser))
                TAG_VIDEO_CLICKS -> {
                    // ClickThrough from a later VideoClicks block overwrites the earlier value,
                    // while ClickTracking URLs from every block are appended.
                    val (clickThroughUrl, clickTrackingUrls) = readVideoClicks(parser)
                    clickThrough = clickThroughUrl
                    clickTracking.addAll(clickTrackingUrls)
                }
                TAG_MEDIA_FILES -> mediaFiles.addAll(readMediaFiles(parser))
                else -> skip(parser)
            }
        }
        return Linear(
            duration = duration,
            trackingEvents = trackingEvents,
            clickThrough = clickThrough,
            clickTracking = clickTracking,
            mediaFiles = mediaFiles
        )
    }

    /**
     * Groups Tracking URLs by their event attribute and keeps document order within each event.
     * For example, start=u1, start=u2, complete=u3 gives {start:[u1,u2], complete:[u3]}. A
     * Tracking element without an event attribute, or with blank text, is dropped. Kept URLs are
     * stored untrimmed.
     */
    private fun readTrackingEvents(parser: XmlPullParser): Map<String, List<String>> {
        val trackingEvents = mutableMapOf<String, MutableList<String>>()
        parser.require(XmlPullParser.START_TAG, ns, TAG_TRACKING_EVENTS)
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                TAG_TRACKING -> {
                    val event = parser.getAttributeValue(ns, ATTR_EVENT)
                    val url = readText(parser, TAG_TRACKING)
                    if (event != null && url.isNotBlank()) {
                        val list = trackingEvents.getOrPut(event) { mutableListOf() }
                        list.add(url)
                    }
                }
                else -> skip(parser)
            }
        }
        return trackingEvents
    }

    private fun readVideoClicks(parser: XmlPullParser): Pair<String?, List<String>> {
        parser.require(XmlPullParser.START_TAG, ns, TAG_VIDEO_CLICKS)
        var videoClickUrl: String? = null;
        val videoClicksTracking = mutableListOf<String>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                // Stored untrimmed. A repeated ClickThrough leaves only the last one.
                TAG_CLICK_THROUGH -> videoClickUrl = readText(parser, TAG_CLICK_THROUGH)
                TAG_CLICK_TRACKING -> {
                    // Unlike tracking events, there is no blank check here, so an empty
                    // ClickTracking adds an empty string.
                    val url = readText(parser, TAG_CLICK_TRACKING)
                    videoClicksTracking.add(url);
                }
                else -> skip(parser)
            }
        }

        return videoClickUrl to videoClicksTracking;
    }

    private fun readMediaFiles(parser: XmlPullParser): List<MediaFile> {
        val mediaFiles = mutableListOf<MediaFile>()
        parser.require(XmlPullParser.START_TAG, ns, TAG_MEDIA_FILES)
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.eventType != XmlPullParser.START_TAG) continue
            when (parser.name) {
                TAG_MEDIA_FILE -> mediaFiles.add(readMediaFile(parser))
                else -> skip(parser)
            }
        }
        return mediaFiles
    }

    private fun readMediaFile(parser: XmlPullParser): MediaFile {
        parser.require(XmlPullParser.START_TAG, ns, TAG_MEDIA_FILE)
        // Either attribute may be null at this point. The !! below then throws
        // NullPointerException out of parse, a type not listed in its @Throws.
        val delivery = parser.getAttributeValue(ns, ATTR_DELIVERY)
        val type = parser.getAttributeValue(ns, ATTR_TYPE)
        // Like the companion size, a missing or non-numeric bitrate, width or height becomes 0.
        val bitrate = parser.getAttributeValue(ns, ATTR_BITRATE)?.toIntOrNull() ?: 0
        val width = parser.getAttributeValue(ns, ATTR_WIDTH)?.toIntOrNull() ?: 0
        val height = parser.getAttributeValue(ns, ATTR_HEIGHT)?.toIntOrNull() ?: 0

        val url = readText(parser, TAG_MEDIA_FILE)
        return MediaFile(
            url = url.trim(),
            delivery = delivery!!,
            type = type!!,
            bitrate = bitrate,
            width = width,
            height = height
        )
    }

    /**
     * Reads the text content of a text-only element and leaves the parser on its end tag. An empty
     * element such as <X/> or <X></X> produces END_TAG straight away and returns "". If the
     * element holds a child element, the final require throws XmlPullParserException.
     */
    private fun readText(parser: XmlPullParser, tagName: String): String {
        parser.require(XmlPullParser.START_TAG, ns, tagName)
        var result = ""
        if (parser.next() == XmlPullParser.TEXT) {
            // CDATA sections are reported by next() as TEXT, so a URL wrapped in CDATA is read
            // here as well.
            result = parser.text
            // Advances from the text onto the closing tag, so the require below succeeds and the
            // caller's loop resumes from there.
            parser.nextTag()
        }
        parser.require(XmlPullParser.END_TAG, ns, tagName)
        return result
    }

    // Skips the current element together with all of its nested children.
    private fun skip(parser: XmlPullParser) {
        // Must be called while on a start tag, and throws IllegalStateException otherwise. Every
        // call site dispatches from a START_TAG event.
        if (parser.eventType != XmlPullParser.START_TAG) throw IllegalStateException()
        // Counts nesting so the loop stops on the matching end tag. For <A><B/></A>: A gives depth
        // 1, B's start gives 2, B's end gives 1, and A's end gives 0, leaving the parser on A's
        // end tag. A self-closing tag is reported as a start tag followed by an end tag.
        var depth = 1
        while (depth != 0) {
            when (parser.next()) {
                XmlPullParser.END_TAG -> depth--
                XmlPullParser.START_TAG -> depth++
            }
        }
    }
}
