package com.mireza.sdk.ui.repo

import com.mireza.sdk.core.logger.Logger
import com.mireza.sdk.data.AdContent
import com.mireza.sdk.data.InLine
import com.mireza.sdk.ui.utils.VastParser
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Resolves a VAST ad chain by parsing the provided XML and following any wrapper redirects
 * until a final InLine ad is found or a maximum number of redirects is reached.
 *
 * The resolved InLine ad contains merged data from any wrapper ads encountered, including
 * impressions, tracking events and error URLs.
 *
 * @param initialVastXmlString The initial VAST XML string to parse. If null, nothing is resolved.
 * @param initialUrl The URL or VAST tag URI for the initial VAST XML string. This is used
 *                   for logging.
 * @return An [InLine] object representing the fully resolved VAST ad, or `null` if the VAST
 *         chain cannot be resolved (e.g., due to parsing errors, no ad found, max redirects
 *         exceeded, or fetch failures).
 */
internal suspend fun AdRepository.resolveVastAdChain(
    initialVastXmlString: String?,
    initialUrl: String?
): InLine? = withContext(Dispatchers.IO) {
    var currentVastString = initialVastXmlString
    var currentUrl = initialUrl
    var redirectCount = 0

    val mergedImpressions = mutableListOf<String>()
    val mergedErrorUrls = mutableListOf<String>()
    val mergedTrackingEvents = mutableMapOf<String, MutableList<String>>()

    // A null initial string skips the loop and returns null. With a limit of 5, at most 5 wrappers
    // are followed; the XML fetched after the fifth is never parsed.
    while (redirectCount < MAX_WRAPPER_REDIRECTS && currentVastString != null) {
        val parsedVast = try {
            VastParser.parse(currentVastString)
        } catch (e: Exception) {
            Logger.e("AdRepository", "Failed to parse VAST XML (redirect #$redirectCount) from $currentUrl: ${e.message}", e)
            return@withContext null
        }

        when (val ad = parsedVast.ad?.adContent) {
            is AdContent.Inline -> {
                val inLine = ad.inLine
                // Merge accumulated data from wrappers into this final InLine ad
                mergedImpressions.addAll(inLine.impressions)
                // Only the first wrapper error URL is kept, and only when the InLine has none of
                // its own.
                val finalErrorUrl = inLine.errorUrl ?: mergedErrorUrls.firstOrNull() // Prefer final InLine's error, else from wrapper

                // Construct the final InLine object using the inLine from the current parsedVast
                return@withContext inLine.copy(
                    impressions = mergedImpressions.distinct(),
                    errorUrl = finalErrorUrl,
                    creatives = inLine.creatives?.map { creative ->
                        creative.copy(linear = creative.linear?.copy(trackingEvents = mergeTrackingEvents(mergedTrackingEvents, creative.linear.trackingEvents)))
                    }
                ).also {
                    Logger.d("AdRepository", "Resolved VAST chain. Final InLine ad title: ${it.adTitle}")
                }
            }

            is AdContent.Wrapper -> {
                val wrapper = ad.wrapper
                // Accumulate data from this wrapper
                mergedImpressions.addAll(wrapper.impressions)
                mergedErrorUrls.addAll(wrapper.errorUrls)
                mergeTrackingEvents(mergedTrackingEvents, wrapper.trackingEvents)

                // Prepare for the next redirect
                currentUrl = wrapper.vastAdTagUri
                // The count rises before the fetch, so the limit counts fetched wrappers, not
                // parsed documents.
                redirectCount++
                Logger.d("AdRepository", "Wrapper found. Redirecting to: $currentUrl (count: $redirectCount)")

                // Fetch the next VAST XML
                currentVastString = try {
                    // The !! throws if the wrapper has no ad tag URI; that NullPointerException is
                    // caught below and ends the chain with null.
                    fetchXmlFromUrl(currentUrl!!)
                } catch (e: Exception) {
                    Logger.e("AdRepository", "Failed to fetch VAST XML from wrapper URL $currentUrl: ${e.message}", e)
                    return@withContext null // Fetching failed, cannot resolve chain
                }
            }

            // Covers both a missing ad and an ad with no content; either ends the chain.
            null -> {
                Logger.e("AdRepository", "No Ad tag or unknown ad type found in VAST XML (redirect #$redirectCount) from $currentUrl")
                return@withContext null
            }
        }
    }

    // Reached only when the redirect limit is hit, since a fetched string is never null.
    Logger.e("AdRepository", "Exceeded maximum VAST wrapper redirects ($MAX_WRAPPER_REDIRECTS) or VAST string became null. Last URL: $currentUrl")
    null // Max redirects reached or no VAST string left
}
