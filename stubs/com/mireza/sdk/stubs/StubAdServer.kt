/*
 * Stand-in for the SDK's ad server, which can't be reached from here. It runs on okhttp's
 * MockWebServer on this machine and serves the host config, ad responses with inline VAST and an
 * html end card, and the companion image, read from stubs/data, with the server's own address
 * filled in. Starting it sets the system property mireza.sdk.baseUrl, the setting that points
 * ApiClient at it.
 */
package com.mireza.sdk.stubs

import com.google.gson.Gson
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okio.Buffer

object StubAdServer {

    private const val AD_COUNT = 2
    private val dataDir = File("stubs/data")
    private val gson = Gson()

    val server = MockWebServer()

    /** Responses that a caller puts in place of the stand-in's own, by request path. */
    val overrides = ConcurrentHashMap<String, MockResponse>()

    /** Starts the server once and returns its base url. */
    val baseUrl: String by lazy {
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse = respond(request)
        }
        server.start()
        server.url("/").toString().also { System.setProperty("mireza.sdk.baseUrl", it) }
    }

    private fun respond(request: RecordedRequest): MockResponse {
        val path = request.requestUrl?.encodedPath.orEmpty()
        println("StubAdServer: ${request.method} ${request.path}")
        overrides[path]?.let { return it }
        return when {
            request.method == "GET" && path == "/gameplay/config" -> json(read("config.json"))
            request.method == "POST" && path == "/v1/ad" -> json(adResponse())
            path.startsWith("/media/companion") -> MockResponse().setHeader("Content-Type", "image/png")
                .setBody(Buffer().write(File(dataDir, "companion.png").readBytes()))
            path.startsWith("/track/") || path == "/landing" -> MockResponse().setResponseCode(200)
            else -> MockResponse().setResponseCode(404)
        }
    }

    private fun adResponse(): String {
        var body = read("ad_response.json")
        for (id in 1..AD_COUNT) {
            body = body
                .replace("{{VAST_$id}}", gson.toJson(inlineVast(id)))
                .replace("{{HTML_$id}}", gson.toJson(read("end_card.html").replace("{{ID}}", "$id")))
        }
        return body
    }

    /** The stand-in's inline VAST document for ad [id], its urls pointing at this server. */
    fun inlineVast(id: Int): String =
        read("inline_vast.xml").replace("{{BASE}}", baseUrl).replace("{{ID}}", "$id")

    private fun read(name: String): String = File(dataDir, name).readText()

    private fun json(body: String): MockResponse =
        MockResponse().setHeader("Content-Type", "application/json").setBody(body)
}
