/*
 * Tests how the home cards view fetches, caches and parses the discover feed, using an HTTP server
 * on a free loopback port that serves a JSON file and counts its requests. NetworkConfig's cache
 * is a shared object field, so each test starts with it cleared or set. The tests check that
 * fetched entries follow the configured cards, that a cached body is parsed on the next attach
 * without a fetch, that a fetch cancelled at detach is repeated on reattach, and which entries and
 * captions parsing keeps.
 */
package com.app.dashboard.glassify.shared

import android.view.ViewGroup
import com.codecx.sharedmode.NetworkConfig
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DiscoverTest {

    /** Requests the feed server has had, counted on its own thread. */
    @Volatile
    private var requests = 0

    @Before
    fun noCachedResponse() {
        // Without this reset, a body cached by an earlier test would let launch() skip the fetch.
        NetworkConfig.cachedResponse = null
    }

    /**
     * Serves the stand-in feed on a free local port while [test] runs; [beforeAnswer] runs first
     * on each request.
     */
    private fun withFeedServer(beforeAnswer: () -> Unit = {}, test: () -> Unit) {
        val body = File("stubs/discover/discover.json").readBytes()
        // Port 0 lets the system pick a free port, which the URL below reads back from
        // server.address.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { exchange ->
            requests++
            beforeAnswer()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            // Points the shared URL at this server's port. The URL stays set after the server
            // stops.
            NetworkConfig.discoverUrl = "http://localhost:${server.address.port}/discover.json"
            test()
        } finally {
            // Stops with no delay, even when the test fails, so the port is freed for the next
            // test.
            server.stop(0)
        }
    }

    @Test
    fun fetchedFeedFollowsConfiguredCards() = withFeedServer {
        val view = launch()
        // The fetch posts its result from another thread, so the looper is idled until children
        // beyond the three configured ones appear.
        idleUntil { view.childCount > 3 }
        // Discover header, a card with its English caption, and a card with none.
        assertEquals(configuredTexts + listOf("Discover", "Pixel mountains"), texts(view))
        // 6 is the 3 configured children, the Discover header and one child per fetched card, two
        // here.
        assertEquals(6, view.childCount)

        // The next attach parses the cached response at once, with no fetch.
        val next = launch()
        // The new activity's view finds the body cached by the first fetch and parses it at once,
        // so the server still counts 1 request.
        assertEquals(6, next.childCount)
        assertEquals(1, requests)
    }

    @Test
    fun fetchCancelledAtDetachStartsAgainOnAttach() {
        val release = CountDownLatch(1)
        // requests is incremented before this check, so only the first request blocks on the
        // latch, keeping that fetch in flight while the view is detached.
        withFeedServer({ if (requests == 1) release.await(20, TimeUnit.SECONDS) }) {
            val view = launch()
            idleUntil { requests == 1 }
            val parent = view.parent as ViewGroup
            // Detaching cancels the running fetch. Once released, the server answers, so the body
            // gets cached but never reaches the view.
            parent.removeView(view)
            release.countDown()
            // Waiting for the cache proves the cancelled fetch has finished before the reattach
            // below starts a new one.
            idleUntil { NetworkConfig.cachedResponse != null }
            // The fetch cancelled at detach hands nothing on; the attach fetches again.
            parent.addView(view)
            idleUntil { view.childCount > 3 }
            assertEquals(6, view.childCount)
            // Two requests: the cancelled fetch and the one started on reattach, even though a
            // body was already cached.
            assertEquals(2, requests)
        }
    }

    @Test
    fun keptEntriesAndCaptions() {
        // The cached "{}" lets launch() skip the network and adds no discover entries.
        NetworkConfig.cachedResponse = "{}"
        val view = launch()
        val default = Locale.getDefault()
        // Under a German default locale, the "de" texts are chosen where present. The old locale
        // is restored in finally so later tests keep theirs.
        Locale.setDefault(Locale.GERMAN)
        try {
            view.parseDiscoverResponse("""{"items": [
                {"link": "market://details?id=com.app.dashboard.glassify", "image": "i"},
                {"link": "l1"},
                {"image": "i"},
                {"link": "l2", "image": "i", "text": {"de": {"title": "Hallo"}, "en": {"title": "Hello"}}},
                {"link": "l3", "image_wide": "w", "text": {"en": {"title": "Only en"}}},
                {"link": "l4", "image": "i", "text": {"fr": {"title": "Bonjour"}}}
            ]}""")
        } finally {
            Locale.setDefault(default)
        }
        // Kept are l2 with Hallo, l3 with Only en through the English fallback, and l4 with no
        // caption because it has only French. Dropped are the app's own store link, l1 with no
        // image, and the entry with no link.
        assertEquals(configuredTexts + listOf("Discover", "Hallo", "Only en"), texts(view))
        // 7 is the 3 configured children, the Discover header and the 3 kept cards.
        assertEquals(7, view.childCount)
    }

    @Test
    fun unusableResponsesLeaveTheCards() {
        NetworkConfig.cachedResponse = "{}"
        val view = launch()
        // None of these bodies changes the cards: one whose only entry is this app's own listing,
        // malformed JSON, and an items array holding a non-object, which discards even the valid
        // entry beside it.
        for (body in listOf(
            """{"items": [{"link": "market://details?id=com.app.dashboard.glassify", "image": "i"}]}""",
            "{",
            """{"items": [{"link": "l", "image": "i"}, 5]}"""
        )) {
            view.parseDiscoverResponse(body)
            assertEquals(configuredTexts, texts(view))
        }
    }
}
