/*
 * Checks the page tools: find in page, the context menu for links, images and media, and
 * downloads. Context menus are raised through the content delegate's onContextMenu and read from
 * the latest AlertDialog's list adapter; pick() clicks a row through the same list. Downloads
 * start either from a WebResponse given to onExternalResponse or from a local HTTP server. Because
 * downloads finish on worker threads, the tests poll with waitFor until the snackbar action
 * appears before asserting.
 */
package com.gallatec.android

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.provider.MediaStore
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.gallatec.android.Host.browser
import com.gallatec.android.Host.go
import com.gallatec.android.Host.menu
import com.gallatec.android.Host.settle
import com.gallatec.android.Host.snackbarAction
import com.gallatec.android.Host.tab
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession.ContentDelegate.ContextElement
import org.mozilla.geckoview.WebResponse
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PageToolsTest {
    /**
     * Each test gets a freshly launched activity and works on its selected tab.
     */
    private val activity = Host.start()
    private val session get() = activity.tab.session

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /**
     * Runs settle() up to 100 times until the condition holds. If it never holds, waitFor returns
     * quietly and the assertion that follows is what fails.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(100) { if (condition()) return; settle() }
    }

    /**
     * The labels are read in adapter order, so an index passed to pick() points at the same entry
     * in this list.
     */
    private fun pageMenu(element: ContextElement): List<String> {
        session.contentDelegate!!.onContextMenu(session, 0, 0, element)
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        return List(list.adapter.count) { list.adapter.getItem(it).toString() }
    }

    /**
     * performItemClick needs a row view, so one is built from the adapter for that position, and
     * the position also serves as the id.
     */
    private fun pick(position: Int) {
        val list = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        settle()
    }

    @Test
    fun findInPageCountsAndMoves() {
        // Sets the text that find searches; "fish" occurs three times, so the count reads "1 of 3"
        // at the first match.
        session.finder.text = "One fish, two fish, red fish"
        activity.menu(R.id.find)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.find_bar).visibility)
        activity.findViewById<EditText>(R.id.find_text).setText("fish")
        assertEquals("1 of 3", text(R.id.find_count))
        activity.findViewById<View>(R.id.find_next).performClick()
        assertEquals("2 of 3", text(R.id.find_count))
        // Two steps back from match 2 go 2 → 1 → 3, so stepping back from the first match wraps to
        // the last.
        activity.findViewById<View>(R.id.find_previous).performClick()
        activity.findViewById<View>(R.id.find_previous).performClick()
        assertEquals("3 of 3", text(R.id.find_count))
        // A word that does not occur shows "No matches" rather than a count.
        activity.findViewById<EditText>(R.id.find_text).setText("whale")
        assertEquals("No matches", text(R.id.find_count))
        // Closing the bar also clears the search text, as the last assertion checks.
        activity.findViewById<View>(R.id.find_close).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.find_bar).visibility)
        assertEquals("", text(R.id.find_text))
    }

    @Test
    fun pageMenuFitsTheElement() {
        activity.go("example.org")
        val opener = activity.tab
        // A link with TYPE_NONE and no source gets the four link entries; the link uri is the
        // second argument.
        val link = ContextElement("https://example.org/", "https://example.org/next", "Next", null, ContextElement.TYPE_NONE, null)
        assertEquals(listOf("Open in new tab", "Copy link", "Share link", "Download link"), pageMenu(link))
        // "Open in new tab" keeps the opener selected and puts the new tab at index 1; the
        // snackbar's action then switches to it.
        pick(0)
        assertSame(opener, activity.tab)
        assertEquals("https://example.org/next", activity.browser.tabs.tabs[1].url)
        activity.snackbarAction()!!.performClick()
        assertEquals("https://example.org/next", activity.tab.url)

        val image = ContextElement("https://example.org/", null, null, "cat", ContextElement.TYPE_IMAGE, "https://example.org/cat.png")
        assertEquals(listOf("Open image", "Copy image link", "Download image"), pageMenu(image))
        // On the image menu, position 1 is "Copy image link", which puts the image's source url on
        // the clipboard.
        pick(1)
        val clip = activity.getSystemService(ClipboardManager::class.java).primaryClip!!
        assertEquals("https://example.org/cat.png", clip.getItemAt(0).text.toString())

        // Video has no "open" entry, only copy and download.
        val video = ContextElement("https://example.org/", null, null, null, ContextElement.TYPE_VIDEO, "https://example.org/a.mp4")
        assertEquals(listOf("Copy media link", "Download media"), pageMenu(video))
    }

    @Test
    fun downloadsAreSavedAndOpened() {
        // A finished download toasts "Downloading", then shows a snackbar whose action opens the
        // file. Its expected name here is report.txt.
        val response = WebResponse(
            "https://example.org/files/report", 200,
            mapOf("Content-Type" to "text/plain; charset=utf-8", "Content-Disposition" to "attachment; filename=\"report.txt\""),
            ByteArrayInputStream("numbers".toByteArray()),
        )
        session.contentDelegate!!.onExternalResponse(session, response)
        assertEquals("Downloading report.txt", ShadowToast.getTextOfLatestToast())
        waitFor { activity.snackbarAction() != null }
        assertEquals("Downloaded report.txt", text(com.google.android.material.R.id.snackbar_text))
        // Registers an activity that handles ACTION_VIEW for text/plain so the Open action can
        // resolve. The started intent then carries the type and a media store uri whose content is
        // the downloaded bytes.
        val reader = ComponentName("reader", "reader.Read")
        shadowOf(activity.packageManager).addActivityIfNotPresent(reader)
        shadowOf(activity.packageManager).addIntentFilterForActivity(reader, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataType("text/plain")
        })
        activity.snackbarAction()!!.performClick()
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals("text/plain", opened.type)
        assertEquals("numbers", activity.contentResolver.openInputStream(opened.data!!)!!.bufferedReader().readText())
        assertEquals(MediaStore.AUTHORITY, opened.data!!.authority)
    }

    @Test
    fun linksChosenForDownloadAreFetchedWithTheReferrer() {
        // Port 0 lets the system pick a free port. The handler records the Referer header and
        // answers 200 only for /song.mp3, and 404 for every other path.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        var referrer: String? = null
        server.createContext("/") { exchange ->
            referrer = exchange.requestHeaders.getFirst("Referer")
            val found = exchange.requestURI.path == "/song.mp3"
            val body = "la la".toByteArray()
            exchange.responseHeaders.add("Content-Type", "audio/mpeg")
            exchange.sendResponseHeaders(if (found) 200 else 404, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            activity.go("example.org")
            val base = "http://127.0.0.1:${server.address.port}"
            // The element's base is the local server, but the referrer checked below is the page
            // loaded in the tab.
            pageMenu(ContextElement(base, null, null, null, ContextElement.TYPE_AUDIO, "$base/song.mp3"))
            pick(1)
            waitFor { activity.snackbarAction() != null }
            assertEquals("Downloaded song.mp3", text(com.google.android.material.R.id.snackbar_text))
            assertEquals("https://example.org", referrer)

            // Fetching a path the server answers with 404 ends in a failure toast naming the file.
            activity.browser.downloads.fetch("$base/gone.mp3", null)
            waitFor { ShadowToast.getTextOfLatestToast() == "Download failed: gone.mp3" }
            assertEquals("Download failed: gone.mp3", ShadowToast.getTextOfLatestToast())
        } finally {
            // Runs even when an assertion fails, so the server stops and its port is released.
            server.stop(0)
        }
    }
}
