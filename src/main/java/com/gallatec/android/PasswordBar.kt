package com.gallatec.android

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isGone
import com.google.android.material.snackbar.Snackbar
import org.mozilla.geckoview.Autocomplete.LoginSaveOption
import org.mozilla.geckoview.Autocomplete.LoginSelectOption
import org.mozilla.geckoview.Autocomplete.SelectOption.Hint
import org.mozilla.geckoview.GeckoSession.PromptDelegate
import org.mozilla.geckoview.GeckoSession.PromptDelegate.AutocompleteRequest
import org.mozilla.geckoview.GeckoSession.PromptDelegate.BasePrompt
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PromptResponse

// A strip above the web view that asks whether to save a submitted login, or
// offers the saved logins for a page. It holds one GeckoView prompt at a time
// and answers it once the user decides.
class PasswordBar(
    private val activity: MainActivity,
    private val browser: Browser,
    private val bar: View,
) {
    private val title: TextView = bar.findViewById(R.id.password_bar_title)
    private val detail: TextView = bar.findViewById(R.id.password_bar_detail)
    private val accounts: LinearLayout = bar.findViewById(R.id.password_bar_accounts)
    private val scroll: View = bar.findViewById(R.id.password_bar_scroll)
    private val buttons: View = bar.findViewById(R.id.password_bar_buttons)
    private val never: Button = bar.findViewById(R.id.password_bar_never)
    private val save: Button = bar.findViewById(R.id.password_bar_save)

    // The request the open strip is asking through, to answer once the user decides.
    private var question: BasePrompt? = null

    // How the answer is sent back.
    private var send: ((PromptResponse) -> Unit)? = null

    // The page the open account list belongs to, and the last page whose list
    // was closed.
    private var accountsPage: String? = null
    private var closedOnPage: String? = null

    init {
        // Closing remembers the page whose account list was closed, then
        // dismisses the request.
        bar.findViewById<View>(R.id.password_bar_close).setOnClickListener {
            // This must be read before close(), because forget() clears accountsPage. A save strip
            // has no account page, so closing it leaves closedOnPage null.
            closedOnPage = accountsPage
            close()
        }
    }

    /** True once [page]'s account list has been closed. */
    fun accountsClosedOn(page: String) = page == closedOnPage

    fun askToSave(
        request: AutocompleteRequest<LoginSaveOption>,
        option: LoginSaveOption,
        send: (PromptResponse) -> Unit,
    ) {
        val entry = option.value
        val site = Urls.host(entry.origin)
        // `guid` is set when the login already exists, so the strip offers an
        // update instead of a save.
        val existing = entry.guid != null
        show(request, send)

        title.text = activity.getString(if (existing) R.string.update_password_for else R.string.save_password_for, site)
        val username = entry.username
        detail.text = username.ifEmpty { activity.getString(R.string.no_username) }
        detail.isGone = false
        accounts.isGone = true
        buttons.isGone = false
        // An update has nothing to opt out of, so the never button is shown only for new logins.
        never.isGone = existing
        save.setText(if (existing) R.string.update else R.string.save)

        save.setOnClickListener {
            answer { request.confirm(option) }
            message(activity.getString(if (existing) R.string.password_updated else R.string.password_saved))
        }
        // Remember the site as never-save and dismiss the request.
        never.setOnClickListener {
            // The site is recorded before the request is dismissed, so the choice is kept even if
            // the reply goes nowhere.
            browser.logins.neverSave(entry.origin)
            answer { request.dismiss() }
            message(activity.getString(R.string.never_save_done, site))
        }
    }

    fun offerLogins(
        request: AutocompleteRequest<LoginSelectOption>,
        options: List<LoginSelectOption>,
        page: String,
        send: (PromptResponse) -> Unit,
    ) {
        show(request, send)
        accountsPage = page
        // show() already cleared accountsPage through forget(), but forget() leaves closedOnPage
        // alone, so a fresh list resets it here.
        closedOnPage = null

        // The title is taken from the first option, so options must not be empty.
        title.text = activity.getString(
            R.string.saved_passwords_for,
            Urls.host(options[0].value.origin),
        )
        detail.isGone = true
        buttons.isGone = true
        accounts.isGone = false
        accounts.removeAllViews()
        val pick: (LoginSelectOption) -> Unit = { choice -> answer { request.confirm(choice) } }

        options.take(SHOWN_ACCOUNTS).forEach { accounts.addView(accountRow(it, pick)) }

        if (options.size > SHOWN_ACCOUNTS) {
            // The overflow row reports how many accounts it hides and is
            // replaced by them when tapped.
            val more = activity.layoutInflater.inflate(R.layout.item_account, accounts, false)
            more.findViewById<TextView>(R.id.account_name).text =
                activity.resources.getQuantityString(R.plurals.more_accounts, options.size - SHOWN_ACCOUNTS, options.size - SHOWN_ACCOUNTS)
            more.setOnClickListener {
                accounts.removeView(more)
                options.drop(SHOWN_ACCOUNTS).forEach { accounts.addView(accountRow(it, pick)) }
                // Cap the scroll region at four and a half rows.
                val height = activity.resources.getDimensionPixelSize(R.dimen.account_row_height)
                scroll.layoutParams = scroll.layoutParams.apply {
                    // For example, a 48 px row height gives a 216 px region, so half a row shows
                    // that the list scrolls.
                    this.height = height * 9 / 2
                }
            }
            accounts.addView(more)
        }
    }

    private fun accountRow(option: LoginSelectOption, pick: (LoginSelectOption) -> Unit): View {
        val row = activity.layoutInflater.inflate(R.layout.item_account, accounts, false)
        row.findViewById<TextView>(R.id.account_name).text = accountName(option)
        // The hint bits decide the note: a warning outranks where the login
        // came from, and some logins get no note at all.
        val note = when {
            // INSECURE_FORM is tested before MATCHING_ORIGIN, so a login with both bits set still
            // shows the warning.
            option.hint and Hint.INSECURE_FORM != 0 ->
                activity.getString(R.string.login_insecure)

            option.hint and Hint.MATCHING_ORIGIN != 0 -> null

            else -> {
                val origin = option.value.origin
                activity.getString(R.string.login_saved_for, Urls.host(origin))
            }
        }
        row.findViewById<TextView>(R.id.account_note).apply {
            text = note
            isGone = note == null
        }
        row.setOnClickListener { pick(option) }
        return row
    }

    private fun accountName(option: LoginSelectOption): String {
        val username = option.value.username
        return username.ifEmpty { activity.getString(R.string.no_username) }
    }

    /**
     * Dismiss the open request, if there is one, and hide the strip.
     */
    fun close() {
        val request = question ?: return
        answer { request.dismiss() }
    }

    // Tracking the prompt as well as showing it is what lets the strip vanish
    // when the prompt is dismissed elsewhere.
    private fun show(request: BasePrompt, send: (PromptResponse) -> Unit) {
        // Only one prompt is held at a time, so any earlier one is dismissed before this one takes
        // its place.
        close()
        question = request
        this.send = send
        request.setDelegate(object : PromptDelegate.PromptInstanceDelegate {
            override fun onPromptDismiss(prompt: BasePrompt) {
                // The identity check keeps a late dismissal of an earlier prompt from hiding the
                // strip for the current one.
                if (question === prompt) forget()
            }
        })
        bar.isGone = false
    }

    private fun answer(respond: () -> PromptResponse) {
        val request = question ?: return
        val reply = send
        // The state is cleared before the reply goes out, so any re-entry through close() or
        // onPromptDismiss during the reply finds no open request and does nothing.
        forget()
        // A prompt may already be complete; only answer one that isn't.
        if (!request.isComplete) reply?.invoke(respond())
    }

    private fun forget() {
        question = null
        send = null
        accountsPage = null
        bar.isGone = true
        accounts.removeAllViews()
        // This undoes the height cap set by the overflow row, so the next list starts at its
        // natural height.
        scroll.layoutParams = scroll.layoutParams.apply { height = ViewGroup.LayoutParams.WRAP_CONTENT }
    }

    private fun message(text: String) {
        // Without a root view the snackbar is skipped and the answer still stands.
        activity.findViewById<View>(R.id.root)?.let {
            Snackbar.make(it, text, Snackbar.LENGTH_SHORT).show()
        }
    }

    private companion object {
        // Accounts listed before the overflow row.
        const val SHOWN_ACCOUNTS = 3
    }
}
