/*
 * Exercises the address-bar suggestion list, the bookmark star and the bookmarks and history
 * sheets, all backed by the browser's places store. Tests act on real views found by id, call
 * settle() after each action and read sheet rows by asking the list's adapter for fresh views.
 * SuggestServer installs a JVM-wide handler for https URLs, so the search engine's suggest request
 * receives a canned JSON body while any other https host gets an IOException.
 */
package com.gallatec.android

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.gallatec.android.Host.browser
import com.gallatec.android.Host.go
import com.gallatec.android.Host.menu
import com.gallatec.android.Host.settle
import com.gallatec.android.Host.tab
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLStreamHandler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PlacesTest {
    private val activity = Host.start()

    /**
     * Gives null when no snackbar text view is attached to the activity.
     */
    private fun snackbar() =
        activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)?.text?.toString()

    /**
     * Takes the most recent dialog, so it has to be called after a menu action has opened the
     * sheet.
     */
    private fun sheetList(): ListView = ShadowDialog.getLatestDialog().findViewById(R.id.places_list)

    /**
     * Asks the adapter for a new row with no view to recycle, so the row reflects the adapter's
     * current data.
     */
    private fun ListView.row(position: Int): View = adapter.getView(position, null, this)

    /**
     * One title per adapter item, in adapter order.
     */
    private fun ListView.titles() = List(adapter.count) { row(it).findViewById<TextView>(R.id.tab_title).text.toString() }

    @Test
    fun typingSuggestsBookmarksHistoryAndSearchTerms() {
        // The body is the typed query followed by its suggestions; it must be set before typing so
        // the request made for "exa" receives it.
        SuggestServer.answer("""["exa", ["exam results", "exact"]]""")
        // A bookmark and a history visit are added so that bookmarks, history and search terms all
        // match "exa".
        activity.browser.places.addBookmark("https://example.org/", "Example")
        activity.go("exactly.net")
        val bar = activity.findViewById<EditText>(R.id.url_bar)
        bar.requestFocus()
        bar.setText("exa")
        settle()
        val list = activity.findViewById<ListView>(R.id.suggestions)
        assertEquals(View.VISIBLE, list.visibility)
        val rows = List(list.adapter.count) { list.adapter.getView(it, null, list) }
        // Order expected: bookmarks, then history, then search terms in the order the server sent
        // them.
        assertEquals(
            listOf("Example", "exactly.net", "exam results", "exact"),
            rows.map { it.findViewById<TextView>(R.id.suggestion_title).text.toString() },
        )
        assertEquals(
            listOf(R.drawable.ic_star, R.drawable.ic_history, R.drawable.ic_search, R.drawable.ic_search),
            rows.map { shadowOf(it.findViewById<ImageView>(R.id.suggestion_icon).drawable).createdFromResId },
        )
        // Position 2 is the search term "exam results"; clicking it searches with the default
        // engine, encodes the space as "+" and hides the list.
        list.performItemClick(rows[2], 2, 2)
        settle()
        assertEquals("https://www.google.com/search?q=exam+results", activity.tab.url)
        assertEquals(View.GONE, list.visibility)
    }

    @Test
    fun starBookmarksThePageAndTheSheetOpensAndRemoves() {
        activity.go("example.org")
        val star = activity.findViewById<ImageView>(R.id.bookmark_button)
        star.performClick()
        settle()
        assertEquals("Bookmark added", snackbar())
        assertEquals("Remove bookmark", star.contentDescription)
        assertEquals(R.drawable.ic_star, shadowOf(star.drawable).createdFromResId)
        activity.go("example.net")
        star.performClick()
        settle()

        activity.menu(R.id.bookmarks)
        val list = sheetList()
        // Bookmarks are listed newest first, so example.net, added second, comes before
        // example.org.
        assertEquals(listOf("example.net", "example.org"), list.titles())
        // The same ListView is read again afterwards, so removing a row is expected to refresh the
        // open sheet in place.
        list.row(0).findViewById<View>(R.id.tab_close).performClick()
        settle()
        assertEquals(listOf("example.org"), list.titles())
        assertFalse(activity.browser.places.isBookmarked("https://example.net"))
        list.performItemClick(list.row(0), 0, 0)
        settle()
        assertEquals("https://example.org", activity.tab.url)

        // The current page is bookmarked, so this click removes the bookmark and the sheet then
        // shows its empty text.
        star.performClick()
        settle()
        assertEquals("Bookmark removed", snackbar())
        activity.menu(R.id.bookmarks)
        val empty = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.places_empty)
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals("No bookmarks", empty.text.toString())
    }

    @Test
    fun historyRecordsVisitsAndTitlesAndClears() {
        activity.go("a.example")
        // Sets the title of a.example, so its history row reads "Page A" while b.example, which
        // gets no title, shows its host; only the first two rows are checked.
        activity.tab.session.contentDelegate!!.onTitleChange(activity.tab.session, "Page A")
        activity.go("b.example")
        settle()
        activity.menu(R.id.history)
        val list = sheetList()
        assertEquals(listOf("b.example", "Page A"), list.titles().take(2))
        list.row(0).findViewById<View>(R.id.tab_close).performClick()
        settle()
        assertEquals("Page A", list.titles().first())

        val sheet = ShadowDialog.getLatestDialog()
        val clear = sheet.findViewById<View>(R.id.places_clear)
        assertEquals(View.VISIBLE, clear.visibility)
        // Clearing asks first; only after the positive button does the list empty and the clear
        // button hide.
        clear.performClick()
        settle()
        val question = ShadowDialog.getLatestDialog() as androidx.appcompat.app.AlertDialog
        question.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        assertEquals(0, list.adapter.count)
        assertEquals(View.GONE, clear.visibility)
        var history: List<Place>? = null
        // History arrives through a callback, so settle() has to run before the captured list is
        // read.
        activity.browser.places.history { history = it }
        settle()
        assertTrue(history!!.isEmpty())
    }

    /** Answers the search engine's suggest address from this machine. */
    private object SuggestServer {
        @Volatile private var body = "[]"

        fun answer(json: String) {
            body = json
            // URL.setURLStreamHandlerFactory may be set only once per JVM and throws an Error on a
            // second call, so later calls only swap the body.
            if (installed) return
            installed = true
            URL.setURLStreamHandlerFactory { protocol ->
                if (protocol != "https") null else object : URLStreamHandler() {
                    override fun openConnection(url: URL) = object : HttpURLConnection(url) {
                        override fun connect() = Unit
                        override fun disconnect() = Unit
                        override fun usingProxy() = false
                        override fun getContentType() = "application/json; charset=UTF-8"
                        // Any https host other than the suggest host throws, so a request aimed
                        // elsewhere fails rather than reaching the network.
                        override fun getInputStream() =
                            if (url.host == "suggestqueries.google.com") ByteArrayInputStream(body.toByteArray())
                            else throw java.io.IOException("no network here")
                    }
                }
            }
        }

        /**
         * Lives in a singleton object, so it stays set for every test run later in the same JVM.
         */
        private var installed = false
    }
}
