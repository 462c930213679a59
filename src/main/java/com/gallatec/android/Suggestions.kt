package com.gallatec.android

import android.os.Handler
import android.os.Looper

import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.charset.Charset
import java.util.concurrent.Executors

import org.json.JSONArray

/**
 * Looks up suggestions while the address bar is being edited: bookmarks and history
 * from Places, search-engine suggestions asynchronously over the network.
 * Only the newest lookup's results are ever delivered.
 */
class Suggestions(private val browser: Browser) {
    private val main = Handler(Looper.getMainLooper())
    private val worker = Executors.newSingleThreadExecutor()
    /**
     * This is volatile because the worker thread reads it while the main thread bumps it. Every
     * lookUp and cancel increments it, and any callback holding an older token drops its results.
     */
    @Volatile private var latest = 0

    /** Calls [show] with up to five local rows, then again with the local rows followed by search rows. */
    fun lookUp(text: String, show: (List<Suggestion>) -> Unit) {
        // This is bumped before the empty check, so clearing the field also discards lookups still
        // in flight.
        val token = ++latest
        val query = text.trim()
        if (query.isEmpty()) {
            show(emptyList())
            return
        }
        browser.places.search(query, MAX_PLACES) { places ->
            if (token != latest) return@search
            val local = places.map {
                Suggestion(
                    it.displayTitle,
                    it.url,
                    if (browser.places.isBookmarked(it.url)) Suggestion.Kind.BOOKMARK
                    else Suggestion.Kind.HISTORY,
                )
            }
            show(local)

            // Settings are read per lookup, so a change applies from the next keystroke.
            if (!browser.settings.searchSuggestions) return@search
            val engine = browser.settings.searchEngine
            worker.execute {
                // Stale work is skipped before touching the network, and checked again on main
                // because typing can continue during the fetch.
                if (token != latest) return@execute
                val terms = fetch(engine, query)
                val rows = terms.map {
                    Suggestion(it, Urls.search(it, engine), Suggestion.Kind.SEARCH)
                }
                main.post {
                    // With no search rows there is no second call; the local rows already shown
                    // stay.
                    if (token != latest || rows.isEmpty()) return@post
                    show(local + rows)
                }
            }
        }
    }

    fun cancel() {
        latest++
    }

    /** Fetches suggestion terms from the engine's endpoint, expecting OpenSearch-style JSON
     * (`["query", ["term", ...], ...]`). Blocking — runs off-main. */
    private fun fetch(engine: SearchEngine, query: String): List<String> {
        return try {
            // The query is form-encoded, so "a b" becomes "a+b".
            val url = URL(engine.suggestUrl + URLEncoder.encode(query, "UTF-8"))
            val connection = url.openConnection() as HttpURLConnection
            connection.connectTimeout = TIMEOUT_MS
            connection.readTimeout = TIMEOUT_MS
            try {
                // For "application/json; charset=ISO-8859-1" this gives "ISO-8859-1". A content
                // type without a charset, or no content type at all, gives UTF-8.
                val charset = connection.contentType
                    ?.substringAfter("charset=", "")
                    ?.trim()
                    ?.takeIf { it.isNotEmpty() }
                    ?: "UTF-8"
                val body = InputStreamReader(connection.inputStream, Charset.forName(charset)).use {
                    it.readText()
                }
                val terms = JSONArray(body).getJSONArray(1)
                // At most five terms are kept. A non-string entry throws, and the whole fetch then
                // yields no suggestions.
                List(minOf(terms.length(), MAX_SEARCHES)) { terms.getString(it) }
            } finally {
                connection.disconnect()
            }
        } catch (error: Exception) {
            // Any failure just means no suggestions.
            emptyList()
        }
    }

    private companion object {
        const val MAX_PLACES = 5
        const val MAX_SEARCHES = 5
        const val TIMEOUT_MS = 3000
    }
}
