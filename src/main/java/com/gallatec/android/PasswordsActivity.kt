/*
 * Shows the saved logins and lets the user search them, open one, and act on it. Every storage
 * step goes through `browser.logins`, whose calls take a callback that receives the result.
 * `reload()` copies the stored list into `all`, and `filter()` builds the visible adapter from it,
 * so each change ends by calling `reload()`. A login's detail dialog leads to the edit or delete
 * dialogs. Export reads every login into `exporting`, which stays set until the save picker
 * returns. Import parses the chosen file, asks which conflicting entries to replace, and then
 * reports what happened. On start, `readable` decides between loading the list and offering to
 * wipe storage that can't be read.
 */
package com.gallatec.android

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ListView
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.core.view.isGone
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputLayout

/** The saved passwords: list and search, one login's details, export, import and never-saved sites. */
class PasswordsActivity : AppCompatActivity() {
    /**
     * A getter rather than a stored value, so the app object is read from `application` each time
     * it is used.
     */
    private val browser get() = (application as JaraApp).browser
    private val logins get() = browser.logins

    /**
     * Both are assigned in onCreate before any listener or storage callback that uses them can
     * run.
     */
    private lateinit var search: EditText
    private lateinit var list: ListView
    /**
     * The unfiltered list from the last `reload()`. It starts empty, so the screen shows nothing
     * until the first load arrives.
     */
    private var all = emptyList<LoginSummary>()
    /**
     * Holds the full logins between `confirmExport()` and the save picker's result. It is reset in
     * the picker callback whether or not anything was written.
     */
    private var exporting = emptyList<Login>()

    /**
     * Registered while the activity is being constructed, as the Activity Result API requires
     * registration before the activity is started.
     */
    private val exportPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        // A cancelled picker or a result without a uri writes nothing.
        if (result.resultCode == RESULT_OK && uri != null) export(uri)
        // Runs after `export(uri)` has finished, because `export` writes synchronously here.
        exporting = emptyList()
    }

    /**
     * A cancelled picker or a missing uri does nothing; otherwise the file is parsed and imported.
     */
    private val importPicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val uri = result.data?.data
        if (result.resultCode == RESULT_OK && uri != null) import(uri)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_passwords)
        val toolbar = findViewById<Toolbar>(R.id.passwords_toolbar)
        toolbar.setNavigationIcon(R.drawable.ic_back)
        toolbar.setNavigationContentDescription(R.string.back)
        toolbar.setNavigationOnClickListener { finish() }
        toolbar.inflateMenu(R.menu.passwords)
        // Menu ids that match no branch are still reported as handled.
        toolbar.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.import_passwords -> chooseImport()
                R.id.export_passwords -> confirmExport()
                R.id.never_saved_sites -> showNeverSaved()
            }
            true
        }
        search = findViewById(R.id.search_box)
        list = findViewById(R.id.passwords_list)
        // Only `afterTextChanged` does work: it refilters the list on every edit, including
        // deletions.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) = filter()
        })
        // The item comes from the current adapter, so the position indexes the filtered list
        // rather than `all`.
        list.setOnItemClickListener { parent, _, position, _ ->
            showLogin((parent.getItemAtPosition(position) as LoginSummary).guid)
        }
        // The switch starts from the stored setting and writes each change straight back to it.
        findViewById<SwitchCompat>(R.id.passwords_offer).apply {
            isChecked = browser.settings.offerToSavePasswords
            setOnCheckedChangeListener { _, on -> browser.settings.offerToSavePasswords = on }
        }
        findViewById<View>(R.id.passwords_empty_action).setOnClickListener { chooseImport() }

        // When storage can't be read, the list is never loaded and the only offer is to delete
        // everything.
        logins.readable { readable -> if (readable) reload() else offerToDeleteAll() }
    }

    /**
     * Replaces `all` with the stored summaries and refilters them with the current search text.
     */
    private fun reload() = logins.list { summaries ->
        all = summaries
        filter()
    }

    private fun filter() {
        // Trimmed and lowercased, so "  Mail" matches a site such as "webmail.example". An empty
        // query is contained in every string, so it shows every login.
        val query = search.text.toString().trim().lowercase()
        val shown = all.filter { query in it.site.lowercase() || query in it.username.lowercase() }
        // A new adapter is built on each filter, and it captures `shown`. `getView` reuses
        // `convertView` and fills in the site and the username.
        list.adapter = object : ArrayAdapter<LoginSummary>(this, R.layout.item_login, shown) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: layoutInflater.inflate(R.layout.item_login, parent, false)
                view.findViewById<TextView>(R.id.login_site).text = shown[position].site
                view.findViewById<TextView>(R.id.login_username).text =
                    shown[position].username.ifEmpty { getString(R.string.no_username) }
                return view
            }
        }
        // Exactly one message can show. "Empty" appears when no logins exist; "no match" appears
        // when logins exist but none pass. For example, 3 logins with 0 shown shows only "no
        // match".
        findViewById<View>(R.id.passwords_empty).isGone = all.isNotEmpty()
        findViewById<View>(R.id.passwords_no_match).isGone = all.isEmpty() || shown.isNotEmpty()
    }

    /**
     * Every message on this screen is a long snackbar attached to `passwords_root`.
     */
    private fun say(text: String) = Snackbar.make(findViewById(R.id.passwords_root), text, Snackbar.LENGTH_LONG).show()

    /**
     * The count is used both to pick the plural form and as the format argument, so 1 gives the
     * singular text with "1" filled in.
     */
    private fun plural(id: Int, count: Int) = resources.getQuantityString(id, count, count)

    private fun copy(text: String) {
        // The clip is labelled with the app's name, and a snackbar confirms the copy.
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(getString(R.string.app_name), text))
        say(getString(R.string.copied))
    }

    /**
     * Two confirmations are needed before `deleteAll`. After the deletion, `reload()` shows the
     * now-empty list.
     */
    private fun offerToDeleteAll() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.passwords_unreadable_title)
            .setMessage(R.string.passwords_unreadable)
            .setPositiveButton(R.string.delete_saved_passwords) { _, _ ->
                MaterialAlertDialogBuilder(this)
                    .setMessage(R.string.delete_saved_passwords_question)
                    .setPositiveButton(R.string.delete) { _, _ -> logins.deleteAll { reload() } }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            .setNegativeButton(R.string.close, null)
            .show()
    }

    // --- one login ---

    private fun showLogin(guid: String) = logins.get(guid) { login ->
        if (login == null) return@get
        // Inflated without a parent because the dialog supplies the container.
        val view = layoutInflater.inflate(R.layout.dialog_login, null)
        view.findViewById<TextView>(R.id.login_username_value).text = login.username.ifEmpty { getString(R.string.no_username) }
        val password = view.findViewById<TextView>(R.id.login_password_value)
        password.text = login.password
        // The password is masked when the dialog opens.
        password.transformationMethod = PasswordTransformationMethod.getInstance()
        val show = view.findViewById<ImageButton>(R.id.login_show_password)
        show.setOnClickListener {
            // The shown or hidden state is read from the current transformation method rather than
            // kept in a flag. Each tap swaps the method, the icon and the content description
            // together.
            val hidden = password.transformationMethod is PasswordTransformationMethod
            password.transformationMethod =
                if (hidden) HideReturnsTransformationMethod.getInstance() else PasswordTransformationMethod.getInstance()
            show.setImageResource(if (hidden) R.drawable.ic_visibility_off else R.drawable.ic_visibility)
            show.contentDescription = getString(if (hidden) R.string.hide_password else R.string.show_password)
        }
        view.findViewById<View>(R.id.login_copy_username).setOnClickListener { copy(login.username) }
        view.findViewById<View>(R.id.login_copy_password).setOnClickListener { copy(login.password) }
        // The note's label and value both collapse when the note is empty.
        view.findViewById<View>(R.id.login_note_label).isGone = login.note.isEmpty()
        view.findViewById<TextView>(R.id.login_note_value).apply {
            text = login.note
            isGone = login.note.isEmpty()
        }
        // Edit and Delete each open their own dialog. Close just dismisses.
        MaterialAlertDialogBuilder(this)
            .setTitle(login.site)
            .setView(view)
            .setPositiveButton(R.string.edit) { _, _ -> editLogin(login) }
            .setNegativeButton(R.string.delete) { _, _ -> deleteLogin(login) }
            .setNeutralButton(R.string.close, null)
            .show()
    }

    private fun editLogin(login: Login) {
        val view = layoutInflater.inflate(R.layout.dialog_edit_login, null)
        val username = view.findViewById<EditText>(R.id.edit_username)
        val password = view.findViewById<EditText>(R.id.edit_password)
        username.setText(login.username)
        password.setText(login.password)
        // Save is given a null listener here and a real one after `show()`, because `getButton`
        // returns the button only once the dialog is shown. A listener set directly on the button
        // also stops the automatic dismissal.
        val dialog = MaterialAlertDialogBuilder(this)
            .setTitle(R.string.edit_password_title)
            .setView(view)
            .setPositiveButton(R.string.save, null)
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        // Save stays open while the password is empty.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
            // Only an empty password is refused. An empty username is saved as it is.
            if (password.text.isEmpty()) {
                view.findViewById<TextInputLayout>(R.id.edit_password_layout).error = getString(R.string.password_required)
            } else {
                // The dialog closes at once, without waiting for the edit. `reload()` runs in the
                // edit's callback.
                logins.edit(login.guid, username.text.toString(), password.text.toString()) { reload() }
                dialog.dismiss()
            }
        }
    }

    /**
     * Asks first. After the deletion it shows a snackbar and reloads the list.
     */
    private fun deleteLogin(login: Login) {
        MaterialAlertDialogBuilder(this)
            .setMessage(R.string.delete_password_question)
            .setPositiveButton(R.string.delete) { _, _ ->
                logins.delete(login.guid) {
                    say(getString(R.string.password_deleted))
                    reload()
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    // --- export and import ---

    private fun confirmExport() {
        // The warning comes before any login is read. Only after Export is pressed does
        // `exportAll` fetch the full logins.
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.export_warning_title)
            .setMessage(R.string.export_warning)
            .setPositiveButton(R.string.export) { _, _ ->
                logins.exportAll { saved ->
                    if (saved.isEmpty()) {
                        // With nothing saved, no picker opens and `exporting` stays empty.
                        say(getString(R.string.nothing_to_export))
                    } else {
                        // Stored before launching because the picker's result arrives in the
                        // separate `exportPicker` callback.
                        exporting = saved
                        // Asks the user where to create a CSV file and suggests a file name from
                        // resources.
                        exportPicker.launch(
                            Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                                .setType("text/csv").putExtra(Intent.EXTRA_TITLE, getString(R.string.export_file_name)),
                        )
                    }
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun export(uri: Uri) {
        try {
            // Mode "wt" truncates an existing file, so a shorter export leaves no old bytes at the
            // end. A null stream throws here and is caught below. The text is encoded as UTF-8.
            contentResolver.openOutputStream(uri, "wt")!!.use { it.write(PasswordFiles.write(exporting).toByteArray()) }
            // The count comes from `exporting.size`, so 12 logins report "12" in the plural
            // string.
            say(plural(R.plurals.exported_count, exporting.size))
        } catch (e: Exception) {
            // Any failure, including a missing stream, gives the same message.
            say(getString(R.string.export_failed))
        }
    }

    /**
     * The picker allows any type but narrows the choice to CSV and plain text through
     * `EXTRA_MIME_TYPES`.
     */
    private fun chooseImport() {
        importPicker.launch(
            Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("text/csv", "text/comma-separated-values", "text/plain")),
        )
    }

    private fun import(uri: Uri) {
        val file = try {
            // The whole file is read as UTF-8 text and then parsed. `NotAPasswordFile` is caught
            // first so it gets its own message; every other error means "unreadable".
            PasswordFiles.read(contentResolver.openInputStream(uri)!!.use { it.reader().readText() })
        } catch (e: PasswordFiles.NotAPasswordFile) {
            say(getString(R.string.import_not_passwords))
            return
        } catch (e: Exception) {
            say(getString(R.string.import_unreadable))
            return
        }
        // When no entry conflicts with a saved one, the plan is applied straight away with nothing
        // to replace.
        logins.planImport(file) { plan ->
            if (plan.different.isEmpty()) {
                applyImport(plan, emptyList())
                return@planImport
            }
            // Every conflicting entry starts ticked, and each tap in the dialog updates this
            // array.
            val ticked = BooleanArray(plan.different.size) { true }
            // Each label is the entry's host and username joined by a middle dot. An empty
            // username shows the placeholder.
            val labels = plan.different.map {
                "${PasswordFiles.hostOf(it.origin)} · ${it.username.ifEmpty { getString(R.string.no_username) }}"
            }
            MaterialAlertDialogBuilder(this)
                .setTitle(R.string.import_different_title)
                .setMultiChoiceItems(labels.toTypedArray(), ticked) { _, which, on -> ticked[which] = on }
                .setPositiveButton(R.string.import_use_ticked) { _, _ ->
                    applyImport(plan, plan.different.filterIndexed { index, _ -> ticked[index] })
                }
                .setNegativeButton(R.string.import_keep_jaras) { _, _ -> applyImport(plan, emptyList()) }
                .show()
        }
    }

    /**
     * Builds the summary from the count the callback returns. The first line is "imported N" when
     * N is above 0, "nothing" when the file had no logins, and otherwise "nothing new". For
     * example, a file of 4 logins that are all already saved gives "nothing new" plus the
     * already-saved line.
     */
    private fun applyImport(plan: ImportPlan, replace: List<ImportedLogin>) = logins.applyImport(plan, replace) { count ->
        val file = plan.file
        val lines = mutableListOf(
            when {
                count > 0 -> plural(R.plurals.imported_count, count)
                file.logins.isEmpty() -> getString(R.string.import_nothing)
                else -> getString(R.string.import_nothing_new)
            },
        )
        // Each extra line appears only when its counter is above zero.
        if (plan.alreadySaved > 0) lines += plural(R.plurals.import_already_saved, plan.alreadySaved)
        if (file.noAddress > 0) lines += plural(R.plurals.import_no_address, file.noAddress)
        if (file.noPassword > 0) lines += plural(R.plurals.import_no_password, file.noPassword)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.import_passwords)
            .setMessage(lines.joinToString("\n"))
            .setPositiveButton(android.R.string.ok, null)
            .show()
        // Reloads even when nothing was imported.
        reload()
    }

    // --- never-saved sites ---

    private fun showNeverSaved() = logins.neverSaveSites { sites ->
        val dialog = MaterialAlertDialogBuilder(this).setTitle(R.string.never_saved_sites)
        // An empty list shows a message. Otherwise each site is a row, and tapping it asks whether
        // to offer saving there again.
        if (sites.isEmpty()) {
            dialog.setMessage(R.string.no_never_sites)
        } else {
            dialog.setItems(sites.toTypedArray()) { _, which ->
                MaterialAlertDialogBuilder(this)
                    .setMessage(getString(R.string.allow_saving_question, sites[which]))
                    .setPositiveButton(R.string.offer_again) { _, _ -> logins.allowSaving(sites[which]) }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
        }
        // Close is added in both cases, after the message or the items.
        dialog.setPositiveButton(R.string.close, null).show()
    }
}
