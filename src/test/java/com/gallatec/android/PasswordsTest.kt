/*
 * Exercises the passwords screen: listing and searching logins; showing, copying, editing and
 * deleting one; CSV export and import; re-allowing never-saved sites; and recovering from
 * unreadable passwords. Every test goes through open(), which starts the main activity, saves
 * logins through the storage delegate, and picks the fourth settings entry. It then builds
 * PasswordsActivity from the intent that pick started. Dialogs are driven through the latest
 * AlertDialog, and document pickers are answered by returning a file Uri as the activity result.
 * Saved state is read through browser.logins callbacks, each followed by settle() so the callback
 * has run.
 */
package com.gallatec.android

import android.app.Activity
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import com.gallatec.android.Host.browser
import com.gallatec.android.Host.menu
import com.gallatec.android.Host.settle
import com.google.android.material.textfield.TextInputLayout
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.Autocomplete.LoginEntry
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.KeyStoreStandIn

@RunWith(RobolectricTestRunner::class)
class PasswordsTest {
    /**
     * lateinit because open() assigns both; a test that calls open() twice replaces them.
     */
    private lateinit var main: MainActivity
    private lateinit var screen: PasswordsActivity

    /** Starts the app, saves logins as the engine would, and opens the passwords screen from settings. */
    private fun open(vararg logins: Triple<String, String, String>) {
        main = Host.start()
        logins.forEach { (origin, user, password) ->
            main.browser.runtime.autocompleteStorageDelegate!!.onLoginSave(
                LoginEntry.Builder().origin(origin).username(user).password(password).build(),
            )
        }
        settle()
        main.menu(R.id.settings)
        // Position 3 of the settings list starts the passwords screen. Its intent is taken from
        // the shadow so the screen launches exactly as requested.
        pick(3)
        val started = shadowOf(main).nextStartedActivity
        screen = Robolectric.buildActivity(PasswordsActivity::class.java, started).setup().get()
        settle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * The list defaults to the latest dialog's, so the same helper serves menus, pickers and, when
     * passed list(), the passwords list.
     */
    private fun pick(position: Int, list: ListView = dialog().listView) {
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
        settle()
    }

    private fun press(which: Int) {
        dialog().getButton(which).performClick()
        settle()
    }

    private fun list() = screen.findViewById<ListView>(R.id.passwords_list)

    /**
     * Each row view is built fresh from the adapter and read as "site username".
     */
    private fun rows() = list().let { l ->
        List(l.adapter.count) {
            val row = l.adapter.getView(it, null, l)
            row.findViewById<TextView>(R.id.login_site).text.toString() + " " + row.findViewById<TextView>(R.id.login_username).text
        }
    }

    private fun visible(id: Int) = screen.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Toolbar actions are triggered by id on the screen's own toolbar, not through the main
     * activity's popup menu.
     */
    private fun menu(id: Int) {
        screen.findViewById<Toolbar>(R.id.passwords_toolbar).menu.performIdentifierAction(id, 0)
        settle()
    }

    private fun snackbar() = screen.findViewById<TextView>(com.google.android.material.R.id.snackbar_text)!!.text.toString()

    /**
     * list() reports through a callback; settle() lets it run first, otherwise saved!! throws.
     */
    private fun savedLogins(): List<String> {
        var saved: List<LoginSummary>? = null
        main.browser.logins.list { saved = it }
        settle()
        return saved!!.map { "${it.site} ${it.username}" }
    }

    /** Answers the system document picker the screen opened with a file. */
    private fun answerPicker(action: String, file: File) {
        // Fails early if the screen started a different action than expected. receiveResult then
        // delivers RESULT_OK with the file's Uri to that same request, as the system picker would.
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(action, request.action)
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    @Test
    fun listSearchEmptyStateAndOfferSwitch() {
        open()
        assertEquals("Passwords", screen.findViewById<Toolbar>(R.id.passwords_toolbar).title)
        assertTrue(visible(R.id.passwords_empty))
        open(Triple("https://www.mail.example", "ann", "a"), Triple("https://shop.example", "bob", "b"))
        assertFalse(visible(R.id.passwords_empty))
        assertEquals(listOf("mail.example ann", "shop.example bob"), rows())
        // Search narrows the rows by username here. A term that matches nothing shows the no-match
        // view rather than the empty view.
        screen.findViewById<EditText>(R.id.search_box).setText("bob")
        assertEquals(listOf("shop.example bob"), rows())
        screen.findViewById<EditText>(R.id.search_box).setText("carl")
        assertTrue(visible(R.id.passwords_no_match))
        // The offer switch starts checked, and one tap turns offerToSavePasswords off in the
        // browser's settings.
        val offer = screen.findViewById<SwitchCompat>(R.id.passwords_offer)
        assertTrue(offer.isChecked)
        offer.performClick()
        assertFalse(main.browser.settings.offerToSavePasswords)
    }

    @Test
    fun oneLoginShowsCopiesEditsAndDeletes() {
        open(Triple("https://mail.example", "ann", "s3cret"))
        // Opens the detail dialog for the first row. The password stays masked until the show
        // button is tapped, and that tap also changes its description to "Hide password".
        pick(0, list())
        val view = dialog()
        val password = view.findViewById<TextView>(R.id.login_password_value)!!
        assertEquals("ann", view.findViewById<TextView>(R.id.login_username_value)!!.text.toString())
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
        view.findViewById<View>(R.id.login_show_password)!!.performClick()
        assertFalse(password.transformationMethod is PasswordTransformationMethod)
        assertEquals("Hide password", view.findViewById<View>(R.id.login_show_password)!!.contentDescription)
        view.findViewById<View>(R.id.login_copy_password)!!.performClick()
        assertEquals("s3cret", screen.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        // With no note saved, the note label is hidden.
        assertEquals(View.GONE, view.findViewById<View>(R.id.login_note_label)!!.visibility)

        // The positive button of the detail dialog opens the edit dialog. Saving with an empty
        // password sets an error and leaves the dialog open, so edit still holds it for the next
        // changes.
        press(DialogInterface.BUTTON_POSITIVE)
        val edit = dialog()
        edit.findViewById<EditText>(R.id.edit_password)!!.setText("")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("A password is required", edit.findViewById<TextInputLayout>(R.id.edit_password_layout)!!.error)
        edit.findViewById<EditText>(R.id.edit_username)!!.setText("anna")
        edit.findViewById<EditText>(R.id.edit_password)!!.setText("n3w")
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(listOf("mail.example anna"), rows())

        // Reopening shows the edited password. The negative button asks "Delete this password?"
        // before anything is removed.
        pick(0, list())
        assertEquals("n3w", dialog().findViewById<TextView>(R.id.login_password_value)!!.text.toString())
        press(DialogInterface.BUTTON_NEGATIVE)
        assertEquals("Delete this password?", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("Password deleted", snackbar())
        assertEquals(emptyList<String>(), savedLogins())
    }

    @Test
    fun exportWritesACsvAfterAWarning() {
        open()
        // With nothing saved, confirming the export warning reports there is nothing to export.
        menu(R.id.export_passwords)
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals("No passwords to export", snackbar())

        // The expected CSV has a header of name,url,username,password,note and CRLF line ends. The
        // name is the site without its scheme, "a,b" is quoted because it contains a comma, and an
        // empty note leaves a trailing comma.
        open(Triple("https://mail.example", "ann", "a,b"), Triple("https://shop.example", "bob", "pw"))
        menu(R.id.export_passwords)
        assertEquals("Export passwords?", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        press(DialogInterface.BUTTON_POSITIVE)
        val out = File(screen.cacheDir, "passwords.csv")
        answerPicker(Intent.ACTION_CREATE_DOCUMENT, out)
        assertEquals(
            "name,url,username,password,note\r\nmail.example,https://mail.example,ann,\"a,b\",\r\n" +
                "shop.example,https://shop.example,bob,pw,\r\n",
            out.readText(),
        )
        assertEquals("2 passwords exported", snackbar())
    }

    @Test
    fun importSavesNewCountsSavedAndReplacesTicked() {
        open(Triple("https://mail.example", "ann", "old"), Triple("https://shop.example", "bob", "same"))
        // Rows by outcome: ann's changed password is a conflict, bob's identical login was already
        // saved, cy is new, dee has no password and eve has no url. Only the conflict is listed
        // for replacement.
        val csv = File(screen.cacheDir, "in.csv").apply {
            writeText(
                "url,username,password\nhttps://mail.example,ann,new\nhttps://shop.example,bob,same\n" +
                    "https://news.example,cy,c\nhttps://x.example,dee,\n,eve,e\n",
            )
        }
        menu(R.id.import_passwords)
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, csv)
        assertEquals(listOf("mail.example · ann"), dialog().listView.let { l -> List(l.adapter.count) { l.adapter.getItem(it).toString() } })
        // Confirming with the conflict ticked replaces it, so 2 are imported: cy plus ann's
        // replacement. Each skipped row is counted on its own line.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(
            "2 passwords imported\n1 was already saved\n1 had no web address\n1 had no password",
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString(),
        )
        // The order mail, news, shop differs from the save order, where news came last, so the
        // list is ordered by site.
        assertEquals(listOf("mail.example ann", "news.example cy", "shop.example bob"), savedLogins())
        var password = ""
        // exportAll returns readable passwords, which confirms ann's was replaced with "new".
        main.browser.logins.exportAll { all -> password = all.first { it.username == "ann" }.password }
        settle()
        assertEquals("new", password)

        // A file without the url, username and password columns ends in the snackbar message
        // instead of a picker dialog.
        val bad = File(screen.cacheDir, "bad.csv").apply { writeText("title,body\na,b\n") }
        menu(R.id.import_passwords)
        answerPicker(Intent.ACTION_OPEN_DOCUMENT, bad)
        assertEquals("This file has no passwords in it.", snackbar())
    }

    @Test
    fun neverSavedSitesCanBeOfferedAgain() {
        open()
        // The never-saved list shows the origin as given. Confirming re-allows it, after which the
        // list reads "No sites".
        main.browser.logins.neverSave("https://bank.example")
        settle()
        menu(R.id.never_saved_sites)
        pick(0)
        assertEquals("Offer to save passwords on https://bank.example again?", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
        press(DialogInterface.BUTTON_POSITIVE)
        menu(R.id.never_saved_sites)
        assertEquals("No sites", dialog().findViewById<TextView>(android.R.id.message)!!.text.toString())
    }

    @Test
    fun unreadablePasswordsAreOfferedForDeletion() {
        // Logins is built on the application directly, before open(), so its login is encrypted
        // with the registered key. wipe() then removes that key, which makes the login unreadable
        // when the screen opens.
        KeyStoreStandIn.register()
        // saved in an earlier run of the app, whose keystore key is gone since
        Logins(RuntimeEnvironment.getApplication()).onLoginSave(
            LoginEntry.Builder().origin("https://mail.example").username("ann").password("x").build(),
        )
        settle()
        KeyStoreStandIn.wipe()
        open()
        assertEquals("Saved passwords unreadable", dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        // Deleting needs two confirmations. Afterwards the list shows the empty view, and
        // readable() reports true because nothing unreadable is left.
        press(DialogInterface.BUTTON_POSITIVE)
        assertEquals(
            "Delete all saved passwords? This can't be undone.",
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString(),
        )
        press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(visible(R.id.passwords_empty))
        var readable = false
        main.browser.logins.readable { readable = it }
        settle()
        assertTrue(readable)
    }
}
