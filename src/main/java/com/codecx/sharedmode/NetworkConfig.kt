package com.codecx.sharedmode

import java.net.URL

object NetworkConfig {
    /** Address of the discover feed: this machine by default. */
    @Volatile
    var discoverUrl = "http://localhost:8000/discover.json"

    /** The last discover response body, or null before there is one. */
    @Volatile
    internal var cachedResponse: String? = null

    fun getCachedDiscoverResponse(): String? = cachedResponse

    /** Downloads the discover feed, keeps the body as the cached response and returns it. */
    fun fetchDiscoverResponse(): String = URL(discoverUrl).readText().also { cachedResponse = it }
}
