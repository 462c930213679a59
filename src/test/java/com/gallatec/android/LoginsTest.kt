/*
 * Drives the app's password prompts the way the engine would. Each test loads a page, calls the
 * session's prompt delegate or the runtime's autocomplete storage delegate directly, and then
 * reads the password bar's views. Prompt answers and fetched logins come back as GeckoResults that
 * finish on worker threads, so every check runs settle() before poll(). Saved logins are checked
 * twice: through onLoginFetch, and by reading the SQLite table directly to confirm nothing is
 * stored in plain text. The last test works on DeviceKey alone, without the activity.
 */
package com.gallatec.android

import android.database.sqlite.SQLiteDatabase
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.gallatec.android.Host.browser
import com.gallatec.android.Host.go
import com.gallatec.android.Host.settle
import com.gallatec.android.Host.tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.Autocomplete
import org.mozilla.geckoview.Autocomplete.LoginEntry
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AutocompleteRequest
import org.robolectric.RobolectricTestRunner
import stubs.KeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class LoginsTest {
    /**
     * Each test builds its own activity through Host.start(), which registers the keystore and
     * media store providers before launching.
     */
    private val activity = Host.start()
    /**
     * These are getters, so they follow the tab and runtime at the moment of use rather than those
     * present when the test class was built.
     */
    private val session get() = activity.tab.session
    private val storage get() = activity.browser.runtime.autocompleteStorageDelegate!!

    /**
     * Looks the id up inside the password bar only, so views elsewhere in the activity with the
     * same id cannot match.
     */
    private fun bar(id: Int) = activity.findViewById<View>(R.id.password_bar).findViewById<View>(id)
    private fun barText(id: Int) = (bar(id) as TextView).text.toString()
    private fun accounts() = bar(R.id.password_bar_accounts) as LinearLayout
    /**
     * Rebuilt from the layout on every call, so it reflects the current rows, including the "more
     * accounts" row and what replaces it after a tap.
     */
    private fun accountNames() = List(accounts().childCount) {
        accounts().getChildAt(it).findViewById<TextView>(R.id.account_name).text.toString()
    }

    /**
     * A null guid makes a login that is not saved yet; passing a saved login's guid turns the save
     * prompt into an update.
     */
    private fun entry(user: String, password: String, guid: String? = null) = LoginEntry.Builder()
        .origin("https://mail.example").formActionOrigin("https://mail.example").username(user).password(password).guid(guid).build()

    /**
     * The fetch finishes on a worker thread, so settle() must run first or poll() would find no
     * value yet.
     */
    private fun fetch(): Array<LoginEntry> {
        val result = storage.onLoginFetch("mail.example")!!
        settle()
        return result.poll()
    }

    /**
     * Same settle-then-poll order for prompt answers; the !! fails the test at once if the
     * delegate returned no result.
     */
    private fun <T> GeckoResult<T>?.done(): T {
        settle()
        return this!!.poll()
    }

    @Test
    fun submittedLoginIsSavedEncryptedThenOfferedBack() {
        // Loading the host first gives the prompt a page, and the bar's titles name that host.
        activity.go("mail.example")
        val option = Autocomplete.LoginSaveOption(entry("ann", "s3cret"))
        val asked = session.promptDelegate!!.onLoginSave(session, AutocompleteRequest(arrayOf(option)))
        settle()
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.password_bar).visibility)
        assertEquals("Save password for mail.example?", barText(R.id.password_bar_title))
        assertEquals("ann", barText(R.id.password_bar_detail))
        // Tapping Save answers the pending prompt with the very option it was asked about. The
        // storage delegate is then told of the save separately, as the engine does after a prompt.
        bar(R.id.password_bar_save).performClick()
        assertSame(option, asked.done().value)
        storage.onLoginSave(option.value)
        settle()

        val saved = fetch().single()
        assertEquals("ann" to "s3cret", saved.username to saved.password)
        // Reads the app's database file read-only to check that the stored username is not "ann"
        // and the stored password does not contain "s3cret".
        val database = SQLiteDatabase.openDatabase(activity.getDatabasePath(Logins.DATABASE).path, null, SQLiteDatabase.OPEN_READONLY)
        database.rawQuery("SELECT username, password FROM logins", null).use {
            it.moveToFirst()
            assertFalse(it.getString(0) == "ann" || it.getString(1).contains("s3cret"))
        }
        database.close()

        // a changed password for a saved login is offered as an update
        val update = Autocomplete.LoginSaveOption(entry("ann", "n3w", saved.guid))
        // Because the entry carries the saved guid, the bar offers an update and hides the "never"
        // button.
        session.promptDelegate!!.onLoginSave(session, AutocompleteRequest(arrayOf(update)))
        settle()
        assertEquals("Update password for mail.example?", barText(R.id.password_bar_title))
        assertEquals(View.GONE, bar(R.id.password_bar_never).visibility)
        bar(R.id.password_bar_close).performClick()

        // on the sign-in page the saved login is offered and picked
        val offered = Autocomplete.LoginSelectOption(saved, Autocomplete.SelectOption.Hint.NONE)
        // The select prompt lists the offered logins by username, and tapping the first row
        // answers with that option.
        val picked = session.promptDelegate!!.onLoginSelect(session, AutocompleteRequest(arrayOf(offered)))
        settle()
        assertEquals("Saved passwords for mail.example", barText(R.id.password_bar_title))
        assertEquals(listOf("ann"), accountNames())
        accounts().getChildAt(0).performClick()
        assertSame(offered, picked.done().value)
        // Reporting the login as used must not add a row, so the fetch still returns exactly one
        // login.
        storage.onLoginUsed(saved, 0)
        settle()
        assertEquals(1, fetch().size)
    }

    @Test
    fun neverForThisSiteStopsTheOffer() {
        activity.go("mail.example")
        // After "never" is tapped the first prompt is answered with null and a snackbar confirms.
        // A second prompt for the same site is answered null without showing the bar.
        val first = session.promptDelegate!!.onLoginSave(session, AutocompleteRequest(arrayOf(Autocomplete.LoginSaveOption(entry("ann", "x")))))
        settle()
        bar(R.id.password_bar_never).performClick()
        assertNull(first.done().value)
        settle()
        assertEquals("Passwords won't be saved for mail.example",
            activity.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString())
        val second = session.promptDelegate!!.onLoginSave(session, AutocompleteRequest(arrayOf(Autocomplete.LoginSaveOption(entry("bob", "y")))))
        assertNull(second.done().value)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.password_bar).visibility)
    }

    @Test
    fun manyAccountsShowThreeThenTheRestAndClosingKeepsThemClosed() {
        activity.go("mail.example")
        // Five logins are more than the three rows shown, so the fourth row sums up the rest: 5 -
        // 3 = 2 gives "2 more accounts". Tapping it lists all five.
        val options = listOf("a", "b", "c", "d", "e").map {
            Autocomplete.LoginSelectOption(entry(it, "p"), Autocomplete.SelectOption.Hint.NONE)
        }
        session.promptDelegate!!.onLoginSelect(session, AutocompleteRequest(options.toTypedArray()))
        settle()
        assertEquals(listOf("a", "b", "c", "2 more accounts"), accountNames())
        accounts().getChildAt(3).performClick()
        assertEquals(listOf("a", "b", "c", "d", "e"), accountNames())
        // Once the bar is closed, the next select prompt on this page is answered null and the bar
        // stays hidden.
        bar(R.id.password_bar_close).performClick()
        val again = session.promptDelegate!!.onLoginSelect(session, AutocompleteRequest(options.toTypedArray()))
        assertNull(again.done().value)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.password_bar).visibility)
    }

    @Test
    fun deviceKeyLocksTheDataKey() {
        // unlock() returns a key with the same bytes as the one created. It returns null for
        // altered bytes (here reversed), and null again once the keystore is wiped.
        val (key, locked) = DeviceKey.create()
        assertTrue(DeviceKey.unlock(locked)!!.encoded.contentEquals(key.encoded))
        assertNull(DeviceKey.unlock(locked.reversed()))
        KeyStoreStandIn.wipe()
        assertNull(DeviceKey.unlock(locked))
    }
}
