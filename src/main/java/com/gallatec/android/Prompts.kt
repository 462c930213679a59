/*
 * Turns each prompt that a GeckoView session raises into something the user can answer, and
 * returns a pending GeckoResult that settles once they do. Dialog prompts build a Material dialog
 * from the current activity through builder(). They wire its buttons and dismiss listener to a
 * fresh Reply, show the dialog, and return the Reply's result right away. File, date-time, colour
 * and login prompts pass callbacks that feed the same kind of Reply to activity helpers or to the
 * browser's uploads, settings, tabs and logins. Popup, share, folder and filtered login requests
 * are settled at once with GeckoResult.fromValue.
 */
package com.gallatec.android

import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.Autocomplete
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession

/**
 * Maps GeckoView's [GeckoSession.PromptDelegate] callbacks onto Material dialogs.
 *
 * Each prompt's [GeckoResult] is completed at most once through a [Reply], because a
 * dialog's button and dismiss listeners may both fire.
 */
class Prompts(private val browser: Browser) : GeckoSession.PromptDelegate {

    /**
     * Returns null when no activity is attached, and each dialog handler then returns null to
     * GeckoView. The activity is the context, so the dialog takes its theme.
     */
    private fun builder(): MaterialAlertDialogBuilder? =
        browser.activity?.let { MaterialAlertDialogBuilder(it) }

    // --- simple prompts ---

    override fun onAlertPrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.AlertPrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse>? {
        val b = builder() ?: return null
        // Created before the dialog is built so that every listener below captures the same Reply.
        val reply = Reply()
        // OK has no listener of its own: pressing it only closes the dialog, and the dismiss
        // listener then sends prompt.dismiss().
        b.setTitle(prompt.title)
            .setMessage(prompt.message)
            .setPositiveButton(android.R.string.ok, null)
            .setOnDismissListener { reply.send(prompt.dismiss()) }
            .show()
        return reply.result
    }

    override fun onButtonPrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.ButtonPrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse>? {
        val b = builder() ?: return null
        val reply = Reply()
        // A button press sends its confirm first and the dialog then dismisses itself, so the
        // later dismiss() reaches Reply after done is set and is dropped.
        b.setTitle(prompt.title)
            .setMessage(prompt.message)
            .setPositiveButton(android.R.string.ok) { _, _ -> reply.send(prompt.confirm(GeckoSession.PromptDelegate.ButtonPrompt.Type.POSITIVE)) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> reply.send(prompt.confirm(GeckoSession.PromptDelegate.ButtonPrompt.Type.NEGATIVE)) }
            .setOnDismissListener { reply.send(prompt.dismiss()) }
            .show()
        return reply.result
    }

    override fun onTextPrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.TextPrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse>? {
        val b = builder() ?: return null
        val reply = Reply()
        // Built from the builder's context so the field matches the dialog theme, and prefilled
        // with the page's default value.
        val field = EditText(b.context).apply { setText(prompt.defaultValue) }
        b.setTitle(prompt.title)
            .setMessage(prompt.message)
            .setView(padded(field))
            .setPositiveButton(android.R.string.ok) { _, _ -> reply.send(prompt.confirm(field.text.toString())) }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { reply.send(prompt.dismiss()) }
            .show()
        return reply.result
    }

    override fun onChoicePrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.ChoicePrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse>? {
        val b = builder() ?: return null
        val reply = Reply()
        // Groups are replaced by their leaves and separators are removed, so the dialog's index
        // maps straight into items. For example, [A, group{B, separator, C}] becomes [A, B, C],
        // and index 2 picks C.
        val items = flatten(prompt.choices).filterNot { it.separator == true }
        val labels = items.map { it.label }.toTypedArray()

        b.setTitle(prompt.title)
        when (prompt.type) {
            GeckoSession.PromptDelegate.ChoicePrompt.Type.MULTIPLE -> {
                // Only selected == true starts checked, and null counts as unchecked. The listener
                // updates this array in place and the OK handler reads it.
                val checked = BooleanArray(items.size) { items[it].selected == true }
                b.setMultiChoiceItems(labels, checked) { _, which, on -> checked[which] = on }
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        reply.send(prompt.confirm(items.filterIndexed { i, _ -> checked[i] }.toTypedArray()))
                    }
            }
            else -> {
                // Gives -1 when nothing is selected, which the dialog treats as no preselected
                // row.
                val preselected = items.indexOfFirst { it.selected == true }
                b.setSingleChoiceItems(labels, preselected) { dialog, which ->
                    reply.send(prompt.confirm(items[which]))
                    // Tapping a single-choice row does not close the dialog, so it is closed here
                    // after the confirm has been sent.
                    dialog.dismiss()
                }
            }
        }
        // Covers both branches. In MULTIPLE mode there is no cancel button, so back or an outside
        // tap ends here with dismiss().
        b.setOnDismissListener { reply.send(prompt.dismiss()) }
            .show()
        return reply.result
    }

    /**
     * Recursive: a choice with non-null items counts as a group and yields only its flattened
     * children, at any depth. A choice without items is kept as is.
     */
    private fun flatten(choices: Array<GeckoSession.PromptDelegate.ChoicePrompt.Choice>):
        List<GeckoSession.PromptDelegate.ChoicePrompt.Choice> =
        choices.flatMap { choice -> choice.items?.let { flatten(it) } ?: listOf(choice) }

    // --- richer prompts ---

    override fun onFilePrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.FilePrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse>? {
        val activity = browser.activity ?: return null
        // Folder picking is not offered, so the prompt is dismissed without showing a picker.
        if (prompt.type == GeckoSession.PromptDelegate.FilePrompt.Type.FOLDER) return GeckoResult.fromValue(prompt.dismiss())

        val reply = Reply()
        activity.chooseFiles(prompt) { picked ->
            if (picked.isEmpty()) {
                // An empty pick list is treated as a cancelled chooser.
                reply.send(prompt.dismiss())
            } else {
                // Picked entries go through browser.uploads before Gecko sees them. If the copy
                // yields nothing, the prompt is dismissed.
                browser.uploads.copy(picked) { files ->
                    val response = when {
                        files.isEmpty() -> prompt.dismiss()
                        // A SINGLE prompt passes only files[0], even if more files came back.
                        prompt.type == GeckoSession.PromptDelegate.FilePrompt.Type.SINGLE ->
                            prompt.confirm(browser.app, files[0])
                        else -> prompt.confirm(browser.app, files.toTypedArray())
                    }
                    reply.send(response)
                }
            }
        }
        return reply.result
    }

    override fun onDateTimePrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.DateTimePrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse>? {
        val activity = browser.activity ?: return null
        val reply = Reply()
        // Three exits. Clear confirms with an empty string, and whichever callback fires first
        // wins in Reply.
        showDateTimePicker(
            activity,
            prompt,
            onConfirm = { reply.send(prompt.confirm(it)) },
            onClear = { reply.send(prompt.confirm("")) },
            onDismiss = { reply.send(prompt.dismiss()) },
        )
        return reply.result
    }

    override fun onColorPrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.ColorPrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse>? {
        val activity = browser.activity ?: return null
        val reply = Reply()
        // The page's default colour seeds the picker, and the picked value is confirmed unchanged.
        showColorPicker(
            activity,
            prompt.defaultValue,
            onConfirm = { reply.send(prompt.confirm(it)) },
            onDismiss = { reply.send(prompt.dismiss()) },
        )
        return reply.result
    }

    // --- auth + autocomplete ---

    override fun onAuthPrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.AuthPrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse>? {
        val b = builder() ?: return null
        val reply = Reply()
        // Read the dialog's own resource context, not the activity's.
        val themed = b.context

        // Kotlin's infix and binds tighter than !=, so this reads (flags and ONLY_PASSWORD) != 0.
        val onlyPassword = prompt.authOptions.flags and
            GeckoSession.PromptDelegate.AuthPrompt.AuthOptions.Flags.ONLY_PASSWORD != 0

        val usernameField = EditText(themed).apply {
            setHint(R.string.username)
            setText(prompt.authOptions.username)
            isSingleLine = true
        }
        val passwordField = EditText(themed).apply {
            setHint(R.string.password)
            setText(prompt.authOptions.password)
            isSingleLine = true
            // The password variation masks the typed characters.
            inputType = android.text.InputType.TYPE_CLASS_TEXT or
                android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD
        }

        val container = LinearLayout(themed).apply {
            orientation = LinearLayout.VERTICAL
            // The username field is always built but only added when a username is wanted.
            if (!onlyPassword) addView(usernameField)
            addView(passwordField)
        }

        b.setTitle(prompt.title)
            .setMessage(prompt.message)
            .setView(padded(container))
            .setPositiveButton(R.string.sign_in) { _, _ ->
                val password = passwordField.text.toString()
                // The confirm overload matches the fields shown: password alone, or username and
                // password.
                reply.send(
                    if (onlyPassword) prompt.confirm(password)
                    else prompt.confirm(usernameField.text.toString(), password),
                )
            }
            .setNegativeButton(android.R.string.cancel, null)
            .setOnDismissListener { reply.send(prompt.dismiss()) }
            .show()
        return reply.result
    }

    override fun onLoginSave(
        session: GeckoSession,
        request: GeckoSession.PromptDelegate.AutocompleteRequest<Autocomplete.LoginSaveOption>,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse>? {
        val activity = browser.activity ?: return null
        // Only the first save option is used. With no options there is nothing to offer.
        val login = request.options.firstOrNull() ?: return GeckoResult.fromValue(request.dismiss())
        // With saving turned off in settings, the request is dismissed without asking.
        if (!browser.settings.offerToSavePasswords) return GeckoResult.fromValue(request.dismiss())
        // Only ask about the page that is actually showing.
        if (session != browser.tabs.selected?.session) return GeckoResult.fromValue(request.dismiss())

        val reply = Reply()
        // The never-save lookup answers through a callback. If the request was already completed
        // by then, the callback returns without sending.
        browser.logins.isNeverSave(login.value.origin) { skip ->
            if (request.isComplete) return@isNeverSave
            if (skip) {
                reply.send(request.dismiss())
            } else {
                // The password bar owns the save question and reports its response through the
                // callback.
                activity.passwordBar.askToSave(request, login) { reply.send(it) }
            }
        }
        return reply.result
    }

    override fun onLoginSelect(
        session: GeckoSession,
        request: GeckoSession.PromptDelegate.AutocompleteRequest<Autocomplete.LoginSelectOption>,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse>? {
        val activity = browser.activity ?: return null
        // Leave out generated-password and Relay entries.
        val options = request.options.filter { it.hint and (Autocomplete.SelectOption.Hint.GENERATED or FIREFOX_RELAY) == 0 }
        // The filter above drops an entry when its hint shares any bit with GENERATED or
        // FIREFOX_RELAY. For example, hint 16 ANDed with a mask that includes 16 is non-zero, so
        // that entry is excluded.
        val current = browser.tabs.selected
        // Requests with nothing left to offer, with no selected tab, or from a background session
        // are dismissed.
        if (options.isEmpty() || current == null || session != current.session) {
            return GeckoResult.fromValue(request.dismiss())
        }
        // The user closed the strip on this page: honour it rather than re-prompting on
        // every focus.
        if (activity.passwordBar.accountsClosedOn(current.url)) {
            return GeckoResult.fromValue(request.dismiss())
        }
        val reply = Reply()
        // The tab URL is passed along so the bar can record a close for this page.
        activity.passwordBar.offerLogins(request, options, current.url) { reply.send(it) }
        return reply.result
    }

    // --- misc ---

    override fun onPopupPrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.PopupPrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse>? {
        // Popups are refused every time. The activity, if any, is told which URI was blocked, and
        // DENY is returned at once.
        browser.activity?.popupBlocked(prompt.targetUri)
        return GeckoResult.fromValue(prompt.confirm(AllowOrDeny.DENY))
    }

    override fun onSharePrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.SharePrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse>? {
        val activity = browser.activity
            ?: return GeckoResult.fromValue(prompt.confirm(GeckoSession.PromptDelegate.SharePrompt.Result.FAILURE))
        // Non-null, non-blank parts are joined with a newline. For example, text "Hi" and uri "  "
        // give "Hi". If both are blank the body is empty and the share reports FAILURE.
        val body = listOfNotNull(prompt.text, prompt.uri).filter { !it.isBlank() }.joinToString("\n")
        if (body.isEmpty()) return GeckoResult.fromValue(prompt.confirm(GeckoSession.PromptDelegate.SharePrompt.Result.FAILURE))
        activity.share(body, prompt.title)
        // SUCCESS is reported once the share is handed to the activity, not when the user finishes
        // sharing.
        return GeckoResult.fromValue(prompt.confirm(GeckoSession.PromptDelegate.SharePrompt.Result.SUCCESS))
    }

    override fun onBeforeUnloadPrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.BeforeUnloadPrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse>? {
        val b = builder() ?: return null
        val reply = Reply()
        b.setTitle(R.string.leave_page)
            .setMessage(R.string.leave_page_message)
            .setPositiveButton(R.string.leave) { _, _ -> reply.send(prompt.confirm(AllowOrDeny.ALLOW)) }
            .setNegativeButton(R.string.stay) { _, _ -> reply.send(prompt.confirm(AllowOrDeny.DENY)) }
            .setOnDismissListener { reply.send(prompt.confirm(AllowOrDeny.DENY)) }
            .show()
        return reply.result
    }

    override fun onRepostConfirmPrompt(
        session: GeckoSession,
        prompt: GeckoSession.PromptDelegate.RepostConfirmPrompt,
    ): GeckoResult<GeckoSession.PromptDelegate.PromptResponse>? {
        val b = builder() ?: return null
        val reply = Reply()
        b.setTitle(R.string.resend_form)
            .setMessage(R.string.resend_form_message)
            .setPositiveButton(R.string.resend) { _, _ -> reply.send(prompt.confirm(AllowOrDeny.ALLOW)) }
            .setNegativeButton(android.R.string.cancel) { _, _ -> reply.send(prompt.confirm(AllowOrDeny.DENY)) }
            .setOnDismissListener { reply.send(prompt.confirm(AllowOrDeny.DENY)) }
            .show()
        return reply.result
    }

    private fun padded(view: View): FrameLayout {
        // 20 dp converted to pixels and truncated. For example, a density of 2.625 gives 52.5,
        // which becomes 52.
        val pad = (view.context.resources.displayMetrics.density * 20).toInt()
        return FrameLayout(view.context).apply {
            // Only the left and right edges are padded, and the vertical spacing is left to the
            // dialog.
            setPadding(pad, 0, pad, 0)
            addView(view)
        }
    }

    /** Completes a [GeckoResult] at most once, since the underlying dialog can call back twice. */
    class Reply {
        /**
         * Set by the first send. Every later send is ignored.
         */
        private var done = false
        /**
         * Created eagerly so a handler can return it before any response exists.
         */
        val result = GeckoResult<GeckoSession.PromptDelegate.PromptResponse>()

        fun send(response: GeckoSession.PromptDelegate.PromptResponse) {
            if (!done) {
                done = true
                result.complete(response)
            }
        }
    }

    private companion object {
        /** Login-select hint bit marking Firefox Relay entries. */
        const val FIREFOX_RELAY = 16
    }
}
