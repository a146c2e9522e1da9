/*
 * Runs Streaming against one local MockWebServer whose dispatcher echoes each request's path and
 * four headers back as a JSON object, so assertions can read what actually reached the server. The
 * companion object starts the server, points the im.arena.streaming.url property at it and calls
 * setup once, and both tests then go through Streaming.cache. The offline test hides the active
 * network through Robolectric's shadow and restores it afterwards.
 */
package im.arena.streaming

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager

import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StreamingTest {

    companion object {
        private val headers =
            listOf("x-app-identifier", "x-client-version", "x-sdk-version", "x-platform-id")

        /** Streaming keeps its first cache for the whole run: one server and one setup for all tests. */
        private val server = MockWebServer().apply {
            // Echoes the path and the headers that reached the server.
            dispatcher = object : Dispatcher() {
                // For a request to /v1/a.json the body is
                // {"path":"/v1/a.json","x-app-identifier":"app.id",...}, and an absent header
                // shows as the text null.
                override fun dispatch(request: RecordedRequest) = MockResponse().setBody(
                    (listOf("path" to request.path) + headers.map { it to request.getHeader(it) })
                        .joinToString(",", "{", "}") { (key, value) -> "\"$key\":\"$value\"" }
                )
            }
            start()
        }
        private val application: Application = RuntimeEnvironment.getApplication().also {
            // Set before setup, and server.url("/") ends with a slash so relative paths like
            // v1/match.json resolve under it.
            System.setProperty("im.arena.streaming.url", server.url("/").toString())
            Streaming.setup(it, "app.id", "2.3", Environment.PRODUCTION)
        }
    }

    @Test
    fun getSendsTheHeadersAndReturnsTheParsedBody() {
        val response = Streaming.cache.get("v1/match.json")

        assertEquals(200, response.code())
        val body = response.body()!!.asJsonObject
        // Path first, then the headers in the order of the headers list.
        assertEquals(
            listOf("/v1/match.json", "app.id", "2.3", "1.0.1", "Android"),
            (listOf("path") + headers).map { body[it].asString },
        )
    }

    @Test
    fun offlineAnswersFromTheDiskCacheOr504() {
        val cm = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val online = cm.getNetworkCapabilities(cm.activeNetwork)
        assertEquals(200, Streaming.cache.get("v1/stored.json").code())
        // Kept to prove the offline calls below send nothing to the server.
        val requests = server.requestCount

        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, null)
        try {
            val stored = Streaming.cache.get("v1/stored.json")
            assertEquals(200, stored.code())
            assertEquals("/v1/stored.json", stored.body()!!.asJsonObject["path"].asString)
            // Never fetched online, so the cache has no entry for it.
            assertEquals(504, Streaming.cache.get("v1/never.json").code())
            assertEquals(requests, server.requestCount)
        } finally {
            // Restored in finally so the other test, sharing the same setup, stays online.
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, online)
        }
    }
}
