/*
 * Start-up checks: the default tab state and a screenshot, restoring and saving tabs through the
 * "tabs" shared preferences, and the resource ids in R. The class runs in native graphics mode so
 * the decor view can be drawn into a bitmap.
 */
package com.gallatec.android

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.EditText
import android.widget.TextView
import com.gallatec.android.Host.browser
import com.gallatec.android.Host.go
import com.gallatec.android.Host.tab
import java.io.File
import org.json.JSONArray
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoView
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    /** The start: one tab on the home page; with -Durl=ADDRESS it loads that address too. */
    @Test
    fun start() {
        val activity = Host.start()
        // Read from the -Durl JVM property; unset gives an empty string and the home page check.
        val url = System.getProperty("url").orEmpty()
        if (url.isEmpty()) {
            // With no address there is exactly one tab and it is on the home page.
            assertEquals(listOf(activity.browser.home), activity.browser.tabs.tabs.map { it.url })
        } else {
            activity.go(url)
        }
        assertSame(activity, activity.browser.activity)
        assertSame(activity.tab.session, activity.findViewById<GeckoView>(R.id.gecko).session)
        // The tabs button shows the tab count as text.
        assertEquals("1", activity.findViewById<TextView>(R.id.tabs_button).text.toString())
        println("selected tab: ${activity.tab.url}")
        println("tabs: ${activity.browser.tabs.tabs.size}")
        val root = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so the view must already be measured
        // when the activity starts.
        val screen = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(screen))
        // "target" is relative to the working directory; mkdirs does nothing when it already
        // exists.
        File("target").mkdirs()
        File("target/screen.png").outputStream().use { screen.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun tabsAreSavedAndRestored() {
        // The saved tabs are written and committed synchronously before Host.start(), so the
        // activity finds them when it starts.
        val saved = RuntimeEnvironment.getApplication().getSharedPreferences("tabs", Context.MODE_PRIVATE)
        saved.edit()
            .putString("urls", JSONArray(listOf("https://a.example/", "https://b.example/")).toString())
            .putInt("selected", 1)
            .commit()
        val activity = Host.start()
        assertEquals(listOf("https://a.example/", "https://b.example/"), activity.browser.tabs.tabs.map { it.url })
        // Index 1 selects the second saved tab, and the address bar shows only its host.
        assertEquals("https://b.example/", activity.tab.url)
        assertEquals("b.example", activity.findViewById<EditText>(R.id.url_bar).text.toString())
        // go replaces the selected tab's address, so after stopping the stored list is a.example
        // then c.example, written without a trailing slash.
        activity.go("c.example")
        Host.controller.pause().stop()
        // org.json escapes "/" as "\/", which is why the expected string has escaped slashes.
        assertEquals("""["https:\/\/a.example\/","https:\/\/c.example"]""", saved.getString("urls", null))
    }

    @Test
    fun resourcesHaveTheIdsOfR() {
        val context = RuntimeEnvironment.getApplication()
        val resources = context.resources
        assertEquals("Jara", context.getString(R.string.app_name))
        assertEquals("2 tabs", resources.getQuantityString(R.plurals.tab_count, 2, 2))
        // 0xFF2E7D32 is a Long literal above Int.MAX_VALUE; toInt() keeps its low 32 bits, which
        // gives the negative ARGB int that getColor returns.
        assertEquals(0xFF2E7D32.toInt(), context.getColor(R.color.jara_green))
        assertEquals("account_row_height", resources.getResourceEntryName(R.dimen.account_row_height))
        assertNotNull(context.getDrawable(R.drawable.ic_lock))
        assertNotNull(context.getDrawable(R.mipmap.ic_launcher))
        assertEquals("url_bar", resources.getResourceEntryName(R.id.url_bar))
        assertEquals("layout", resources.getResourceTypeName(R.layout.activity_main))
        assertEquals("menu", resources.getResourceTypeName(R.menu.browser))
        assertEquals("Theme.Jara", resources.getResourceEntryName(R.style.Theme_Jara))
    }
}
