/*
 * Checks the settings list shown from the menu: its labels reflect current settings, each entry
 * acts, clearing data clears the chosen kinds and About shows the version. list() and entries()
 * read the latest AlertDialog's list items through toString(), pick() clicks a row with id equal
 * to its position, and openSetting() reopens the settings menu before each pick.
 */
package com.gallatec.android

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.gallatec.android.Host.browser
import com.gallatec.android.Host.go
import com.gallatec.android.Host.menu
import com.gallatec.android.Host.settle
import com.gallatec.android.Host.tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.StorageController
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val activity = Host.start()

    private fun list() = (ShadowDialog.getLatestDialog() as AlertDialog).listView

    private fun entries(): List<String> = list().let { l -> List(l.adapter.count) { l.adapter.getItem(it).toString() } }

    private fun pick(position: Int) {
        val list = list()
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        settle()
    }

    private fun openSetting(position: Int) {
        activity.menu(R.id.settings)
        pick(position)
    }

    @Test
    fun settingsListShowsAndRunsEachEntry() {
        activity.menu(R.id.settings)
        assertEquals(
            listOf("Search engine: Google", "Search suggestions: on", "Floating video: on", "Passwords", "Clear data", "About"),
            entries(),
        )
        // Entry 0 opens the search engine list and its row 2 selects the engine with id
        // "duckduckgo".
        pick(0)
        pick(2)
        assertEquals("duckduckgo", activity.browser.settings.searchEngine.id)
        activity.go("red shoes")
        // The query's space becomes "+" in the chosen engine's search URL, and a new tab opens on
        // that engine's home address.
        assertEquals("https://duckduckgo.com/?q=red+shoes", activity.tab.url)
        activity.menu(R.id.new_tab)
        assertEquals("https://duckduckgo.com/", activity.tab.url)

        // Each toggle flips its setting, and the reopened list then labels rows 1 and 2 "off".
        openSetting(1)
        assertFalse(activity.browser.settings.searchSuggestions)
        openSetting(2)
        assertFalse(activity.browser.settings.floatingVideo)
        activity.menu(R.id.settings)
        assertEquals(listOf("Search suggestions: off", "Floating video: off"), entries().subList(1, 3))
    }

    @Test
    fun clearDataClearsTheChosenKinds() {
        activity.go("example.org")
        openSetting(4)
        assertEquals(listOf("Cache", "Cookies and site data", "History", "Site permissions"), entries())
        // Ticks "Cookies and site data" and "History" before the positive button.
        pick(1)
        pick(2)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
        // Only SITE_DATA reaches the storage controller; history is checked separately through the
        // places store.
        assertEquals(StorageController.ClearFlags.SITE_DATA, activity.browser.runtime.storageController.cleared)
        var history: List<Place>? = null
        activity.browser.places.history { history = it }
        settle()
        assertTrue(history!!.isEmpty())
        assertEquals("Data cleared", activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString())
    }

    @Test
    fun aboutShowsTheVersion() {
        openSetting(5)
        val about = ShadowDialog.getLatestDialog() as AlertDialog
        // The About message carries the version string.
        assertEquals("Version 0.6.1", about.findViewById<TextView>(android.R.id.message)!!.text.toString())
    }
}
