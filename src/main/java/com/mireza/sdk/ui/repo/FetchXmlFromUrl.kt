package com.mireza.sdk.ui.repo

import java.io.IOException
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Fetches the XML content from a given URL.
 *
 * @param url The URL from which to fetch the XML.
 * @return The XML content as a String.
 * @throws Exception if the HTTP request fails or the response code is not 200.
 */
internal suspend fun AdRepository.fetchXmlFromUrl(url: String): String = withContext(Dispatchers.IO) {
    var connection: HttpsURLConnection? = null
    try {
        val urlObj = URL(url)
        // The cast fails with ClassCastException for non-HTTPS URLs, so only https links can be
        // fetched.
        connection = urlObj.openConnection() as HttpsURLConnection
        connection.apply {
            requestMethod = "GET"
            connectTimeout = 10000 // 10 seconds
            readTimeout = 15000 // 15 seconds
        }
        connection.connect()

        // Any status other than 200, including other 2xx codes, is treated as an error.
        if (connection.responseCode == HttpsURLConnection.HTTP_OK) {
            connection.inputStream.bufferedReader().use { it.readText() }
        } else {
            // The error body may be absent, in which case the message shows null.
            val errorStream = connection.errorStream?.bufferedReader()?.use { it.readText() }
            throw IOException("HTTP error code: ${connection.responseCode}, message: $errorStream for URL: $url")
        }
    } finally {
        // Runs on success and on every exception, so the connection is always released.
        connection?.disconnect()
    }
}
