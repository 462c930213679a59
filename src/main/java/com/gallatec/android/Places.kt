package com.gallatec.android

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession

// One profile's visited history and bookmarks, stored in SQLite. Database
// work runs on a single worker thread; results are delivered on the main thread.
class Places(context: Context) : GeckoSession.HistoryDelegate {
    /**
     * All database work goes through this one thread. Tasks therefore run in submission order, and
     * pendingTitles needs no lock.
     */
    private val helper = Helper(context)
    private val worker = Executors.newSingleThreadExecutor()
    private val main = Handler(Looper.getMainLooper())
    // Titles that arrived before their visit was written. Only touched on
    // the worker thread.
    private val pendingTitles = LinkedHashMap<String, String>()
    // In-memory copy of the bookmarked URLs, so isBookmarked can answer
    // without a database read. Loaded from the database once at startup.
    private val bookmarked = mutableSetOf<String>()

    /**
     * This is queued before any other task, so pruning and the bookmark load finish before any
     * later read or write runs.
     */
    init {
        // Keep only the newest MAX_HISTORY entries, then load the
        // bookmarked URLs.
        run(
            work = { database ->
                database.execSQL(
                    "DELETE FROM history WHERE url NOT IN " +
                        "(SELECT url FROM history ORDER BY last_visit DESC LIMIT $MAX_HISTORY)"
                )
                database.query("bookmarks", arrayOf("url"), null, null, null, null, null).use { cursor ->
                    List(cursor.count) { cursor.moveToNext(); cursor.getString(0) }
                }
            },
            done = { urls -> bookmarked.addAll(urls) },
        )
    }

    /**
     * Answers true as soon as the visit qualifies. The write happens later, and a failure there is
     * only logged.
     */
    override fun onVisited(
        session: GeckoSession,
        url: String,
        lastVisitedURL: String?,
        flags: Int
    ): GeckoResult<Boolean> {
        // Only top-level web visits are recorded; redirect sources and
        // unrecoverable errors are not.
        if ((flags and GeckoSession.HistoryDelegate.VISIT_TOP_LEVEL) == 0
            || (flags and (GeckoSession.HistoryDelegate.VISIT_REDIRECT_SOURCE or
                GeckoSession.HistoryDelegate.VISIT_REDIRECT_SOURCE_PERMANENT or
                GeckoSession.HistoryDelegate.VISIT_UNRECOVERABLE_ERROR)) != 0
            || !Urls.isWeb(url)
        ) {
            return GeckoResult.fromValue(false)
        }
        // Taken on the calling thread, so the stored time is the visit time, not the time the
        // queued write runs.
        val now = System.currentTimeMillis()
        // Revisiting the same URL refreshes its time without counting again.
        val increment = if (url == lastVisitedURL) 0L else 1L
        run(
            work = { database ->
                val updated = database.compileStatement(
                    "UPDATE history SET visits = visits + ?, last_visit = ? WHERE url = ?"
                ).use { statement ->
                    statement.bindLong(1, increment)
                    statement.bindLong(2, now)
                    statement.bindString(3, url)
                    statement.executeUpdateDelete()
                }
                if (updated == 0) {
                    database.insert("history", null, ContentValues().apply {
                        put("url", url)
                        put("title", pendingTitles.remove(url).orEmpty())
                        put("visits", 1)
                        put("last_visit", now)
                    })
                }
            },
            done = { },
        )
        return GeckoResult.fromValue(true)
    }

    // Answers at once with a result that is completed after the lookup.
    override fun getVisited(session: GeckoSession, urls: Array<String>): GeckoResult<BooleanArray> {
        val result = GeckoResult<BooleanArray>()
        run(
            work = { database ->
                val known = mutableSetOf<String>()
                // Queried in chunks to keep the number of bound parameters small.
                for (chunk in urls.toList().chunked(500)) {
                    // There is one placeholder per URL, so 1,200 URLs run as three queries of 500,
                    // 500 and 200.
                    val placeholders = chunk.joinToString(",") { "?" }
                    database.rawQuery(
                        "SELECT url FROM history WHERE url IN ($placeholders)",
                        chunk.toTypedArray()
                    ).use { cursor ->
                        while (cursor.moveToNext()) known.add(cursor.getString(0))
                    }
                }
                BooleanArray(urls.size) { urls[it] in known }
            },
            // On a database failure every URL is reported as not visited.
            failed = { result.complete(BooleanArray(urls.size)) },
            done = { result.complete(it) },
        )
        return result
    }

    fun setTitle(url: String, title: String) {
        if (!Urls.isWeb(url) || title.isBlank()) return
        run(
            work = { database ->
                val values = ContentValues().apply { put("title", title) }
                // If the visit has not been written yet, keep the title for
                // it; at most 20 are kept, the oldest dropped first.
                if (database.update("history", values, "url = ?", arrayOf(url)) == 0) {
                    pendingTitles[url] = title
                    // Insertion order makes the first key the oldest. A repeated URL keeps its
                    // place, and only its title changes.
                    if (pendingTitles.size > 20) pendingTitles.remove(pendingTitles.keys.first())
                }
                // Fill in bookmarks that were saved without a title.
                database.update("bookmarks", values, "url = ? AND title = ''", arrayOf(url))
            },
            done = { },
        )
    }

    /**
     * Newest first, with at most MAX_LISTED entries.
     */
    fun history(done: (List<Place>) -> Unit) = run(
        work = { database ->
            database.query(
                "history", arrayOf("url", "title"), null, null, null, null,
                "last_visit DESC", MAX_LISTED.toString()
            ).places()
        },
        done = done,
    )

    fun removeFromHistory(url: String) = run(
        work = { database -> database.delete("history", "url = ?", arrayOf(url)); Unit },
        done = { },
    )

    /**
     * Bookmarks are left in place.
     */
    fun clearHistory() = run(
        work = { database ->
            database.delete("history", null, null)
            // Pending titles belong to visits that are gone now.
            pendingTitles.clear()
        },
        done = { },
    )

    // Answered from memory, without touching the database.
    fun isBookmarked(url: String) = url in bookmarked

    fun addBookmark(url: String, title: String) {
        // Updated before the write is queued, so isBookmarked reflects the change at once.
        bookmarked.add(url)
        // CONFLICT_REPLACE makes re-adding an existing URL overwrite its title and reset added to
        // now, which moves it to the top of bookmarks().
        run(
            work = { database ->
                database.insertWithOnConflict(
                    "bookmarks", null,
                    ContentValues().apply {
                        put("url", url)
                        put("title", title)
                        put("added", System.currentTimeMillis())
                    },
                    SQLiteDatabase.CONFLICT_REPLACE,
                )
                Unit
            },
            done = { },
        )
    }

    fun removeBookmark(url: String) {
        bookmarked.remove(url)
        run(
            work = { database -> database.delete("bookmarks", "url = ?", arrayOf(url)); Unit },
            done = { },
        )
    }

    fun bookmarks(done: (List<Place>) -> Unit) = run(
        work = { database ->
            database.query(
                "bookmarks", arrayOf("url", "title"), null, null, null, null, "added DESC"
            ).places()
        },
        done = done,
    )

    /**
     * limit caps each query and the merged list. With limit 5, up to 5 bookmarks and 5 history
     * rows are merged, duplicates are dropped and the first 5 are kept, so bookmarks alone can
     * fill the result.
     */
    fun search(text: String, limit: Int, done: (List<Place>) -> Unit) {
        // Typing 50% searches for %50\%%, which matches a literal percent anywhere in the url or
        // title.
        run(
            work = { database ->
                val needle = "%${likeEscape(text)}%"
                val selection = "url LIKE ? ESCAPE '\\' OR title LIKE ? ESCAPE '\\'"
                val arguments = arrayOf(needle, needle)
                // Bookmarks first; a URL found in both keeps its first occurrence.
                val out = LinkedHashMap<String, Place>()
                listOf(
                    database.query(
                        "bookmarks", arrayOf("url", "title"),
                        selection, arguments,
                        null, null, "added DESC", limit.toString()
                    ),
                    database.query(
                        "history", arrayOf("url", "title"),
                        selection, arguments,
                        null, null, "visits DESC, last_visit DESC", limit.toString()
                    ),
                ).forEach { cursor -> cursor.places().forEach { out.putIfAbsent(it.url, it) } }
                out.values.take(limit)
            },
            done = done,
        )
    }

    /**
     * Runs work on the worker thread. On the main thread it then delivers done with the result, or
     * failed after logging any exception, never both.
     */
    private fun <T> run(
        work: (SQLiteDatabase) -> T,
        failed: () -> Unit = { },
        done: (T) -> Unit,
    ) = worker.execute {
        try {
            // Opening the database here keeps its creation and opening off the main thread.
            val database = helper.writableDatabase
            val result = work(database)
            main.post { done(result) }
        } catch (e: Exception) {
            Log.e(TAG, "Database error", e)
            main.post { failed() }
        }
    }

    /**
     * Closes the cursor, and a null title becomes an empty string.
     */
    private fun Cursor.places(): List<Place> = use {
        List(count) {
            moveToNext()
            Place(getString(0), getString(1).orEmpty())
        }
    }

    /**
     * onUpgrade is empty, so raising the version leaves the existing tables as they are.
     */
    private class Helper(context: Context) : SQLiteOpenHelper(context, "places.db", null, 1) {
        override fun onCreate(database: SQLiteDatabase) {
            database.execSQL(
                "CREATE TABLE history (" +
                    "url TEXT PRIMARY KEY, title TEXT NOT NULL DEFAULT '', " +
                    "visits INTEGER NOT NULL, last_visit INTEGER NOT NULL" +
                    ")"
            )
            // Serves the ORDER BY last_visit in startup pruning and in history().
            database.execSQL("CREATE INDEX history_last_visit ON history (last_visit)")
            database.execSQL(
                "CREATE TABLE bookmarks (" +
                    "url TEXT PRIMARY KEY, title TEXT NOT NULL DEFAULT '', " +
                    "added INTEGER NOT NULL" +
                    ")"
            )
        }

        override fun onUpgrade(database: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
    }

    companion object {
        private const val TAG = "JaraPlaces"

        // Most history entries listed at once.
        private const val MAX_LISTED = 500

        // History entries kept; older ones are pruned at startup.
        private const val MAX_HISTORY = 10_000

        // Escapes LIKE wildcards so a typed "%" or "_" matches itself.
        fun likeEscape(text: String) =
            text.replace("\\", "\\\\").replace("%", "\\%").replace("_", "\\_")
    }
}
