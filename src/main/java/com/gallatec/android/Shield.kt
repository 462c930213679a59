/*
 * Installs a bundled WebExtension and passes its toolbar actions, popup and tab requests on to the
 * browser. install() sets a prompt policy and asks GeckoView for the built-in extension; when that
 * succeeds, onReady stores it, registers global action and tab delegates, attaches every existing
 * tab and notifies listeners. attach() must run for each tab, and it does nothing until extension
 * is set. Only one popup session is tracked at a time: openPopup records it, onPopupClosed clears
 * it, and onTogglePopup uses it to decide between hiding and opening.
 */
package com.gallatec.android

import android.os.Handler
import android.os.Looper
import android.util.Log

import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebExtension
import org.mozilla.geckoview.WebExtensionController

/**
 * Manages the built-in AdPro Shield WebExtension: installs it, tracks its per-tab and default
 * toolbar actions, and opens its popup and options page on demand.
 */
class Shield(private val browser: Browser) {

    interface Listener {
        /** Called with the tab whose action changed, or null when the default action changes. */
        fun onShieldChanged(tab: Tab?)
    }

    val listeners = mutableSetOf<Listener>()
    /**
     * This stays null until ensureBuiltIn succeeds, so attach and openSettings are no-ops before
     * then.
     */
    var extension: WebExtension? = null
        private set

    /**
     * This is the extension-wide action. Per-tab overrides live on Tab.shieldAction and are merged
     * in actionFor.
     */
    private var defaultAction: WebExtension.Action? = null
    /**
     * When this is non-null, a popup is showing, so a toggle hides it instead of opening another.
     */
    private var popupSession: GeckoSession? = null
    private val main = Handler(Looper.getMainLooper())

    fun install() {
        // Allow optional prompts only for the built-in extension, and only when it asks for no permissions or origins.
        browser.runtime.webExtensionController.promptDelegate =
            object : WebExtensionController.PromptDelegate {
                override fun onOptionalPrompt(
                    extension: WebExtension,
                    permissions: Array<String>,
                    origins: Array<String>,
                    dataCollectionPermissions: Array<String>,
                ): GeckoResult<AllowOrDeny> {
                    // dataCollectionPermissions plays no part here. The built-in id with empty
                    // permissions and origins is allowed, while the same id asking for any
                    // permission or origin is denied.
                    val noPermissions = permissions.isEmpty() && origins.isEmpty()
                    val allow = extension.id == ID && noPermissions
                    return if (allow) GeckoResult.allow() else GeckoResult.deny()
                }
            }

        // A null result is ignored and a failure is only logged; in both cases extension stays
        // null.
        browser.runtime.webExtensionController.ensureBuiltIn(ASSET_URL, ID).accept(
            { ext -> if (ext != null) onReady(ext) },
            { error -> Log.e(TAG, "Couldn't install AdPro Shield", error) },
        )
    }

    /** The action to render for a tab's toolbar badge, falling back to the extension's default. */
    fun actionFor(tab: Tab?): WebExtension.Action? {
        // A null tab, or a tab without its own action, gets the default, which may itself be null.
        val tabAction = tab?.shieldAction ?: return defaultAction
        val fallback = defaultAction
        // The tab's action is layered over the default. If withDefault returns null, the tab's
        // action is used alone.
        return if (fallback != null) tabAction.withDefault(fallback) ?: tabAction else tabAction
    }

    fun openSettings() {
        // Nothing happens unless the extension is installed and declares an options page.
        val optionsUrl = extension?.metaData?.optionsPageUrl ?: return
        browser.tabs.newTab(optionsUrl)
    }

    fun onPopupClosed(session: GeckoSession) {
        // The identity check means closing an older session cannot clear a newer popup.
        if (popupSession === session) popupSession = null
    }

    /** Wire action updates and tab requests for a tab's session. */
    fun attach(tab: Tab) {
        // Tabs opened before installation finishes are covered later by onReady.
        val ext = extension ?: return
        val controller = tab.session.webExtensionController
        controller.setActionDelegate(
            ext,
            object : WebExtension.ActionDelegate {
                override fun onBrowserAction(
                    extension: WebExtension,
                    session: GeckoSession?,
                    action: WebExtension.Action,
                ) {
                    tab.shieldAction = action
                    listeners.forEach { it.onShieldChanged(tab) }
                }
            },
        )
        controller.setTabDelegate(
            ext,
            object : WebExtension.SessionTabDelegate {
                override fun onCloseTab(
                    source: WebExtension?,
                    session: GeckoSession,
                ): GeckoResult<AllowOrDeny> {
                    // This closes the tab this delegate was attached to, whatever session is
                    // passed in.
                    browser.tabs.close(tab)
                    return GeckoResult.allow()
                }

                override fun onUpdateTab(
                    extension: WebExtension,
                    session: GeckoSession,
                    details: WebExtension.UpdateTabDetails,
                ): GeckoResult<AllowOrDeny> {
                    // Only an explicit true selects the tab; null or false leaves the current
                    // selection alone.
                    if (details.active == true) browser.tabs.select(tab)
                    return GeckoResult.allow()
                }
            },
        )
    }

    private fun onReady(ext: WebExtension) {
        extension = ext
        ext.setActionDelegate(
            object : WebExtension.ActionDelegate {
                override fun onBrowserAction(
                    extension: WebExtension,
                    session: GeckoSession?,
                    action: WebExtension.Action,
                ) {
                    // Listeners receive null to signal that the default action changed.
                    defaultAction = action
                    listeners.forEach { it.onShieldChanged(null) }
                }

                override fun onTogglePopup(
                    extension: WebExtension,
                    action: WebExtension.Action,
                ): GeckoResult<GeckoSession>? {
                    // Returning null after hiding means no new popup session is created.
                    val existing = popupSession
                    return if (existing != null) {
                        browser.activity?.hideShieldPopup()
                        null
                    } else {
                        openPopup()
                    }
                }

                // This path does not check popupSession, so it opens a fresh popup even if one is
                // showing.
                override fun onOpenPopup(
                    extension: WebExtension,
                    action: WebExtension.Action,
                ): GeckoResult<GeckoSession>? = openPopup()
            },
        )

        ext.setTabDelegate(
            object : WebExtension.TabDelegate {
                override fun onNewTab(
                    source: WebExtension,
                    details: WebExtension.CreateTabDetails,
                ): GeckoResult<GeckoSession>? {
                    // The tab is active unless details.active is explicitly false. Its session is
                    // returned for the extension to use, and the URL is set only when one is
                    // given.
                    val tab = browser.tabs.newTab(null, details.active != false, null, true)
                    details.url?.let { tab.url = it }
                    return GeckoResult.fromValue(tab.session)
                }

                override fun onOpenOptionsPage(source: WebExtension) {
                    openSettings()
                }
            },
        )

        // Tabs created before the extension finished installing need their action delegate too.
        browser.tabs.tabs.forEach { attach(it) }
        // Listeners are notified so the badge re-renders once the default is known.
        listeners.forEach { it.onShieldChanged(null) }
    }

    private fun openPopup(): GeckoResult<GeckoSession>? {
        // Without an activity there is nowhere to show the popup, so null is returned and nothing
        // opens.
        val activity = browser.activity ?: return null
        val session = GeckoSession()
        session.promptDelegate = browser.prompts
        session.contentDelegate =
            object : GeckoSession.ContentDelegate {
                override fun onCloseRequest(session: GeckoSession) {
                    activity.hideShieldPopup()
                }
            }
        session.navigationDelegate =
            object : GeckoSession.NavigationDelegate {
                override fun onNewSession(
                    session: GeckoSession,
                    uri: String,
                ): GeckoResult<GeckoSession>? {
                    browser.tabs.newTab(uri)
                    // The link opens in a normal tab instead of inside the popup, and the hide is
                    // posted to the main thread rather than done inline.
                    main.post { activity.hideShieldPopup() }
                    return null
                }
            }
        session.open(browser.runtime)
        // This is recorded before the popup is shown so that a following toggle sees it.
        popupSession = session
        activity.showShieldPopup(session)
        return GeckoResult.fromValue(session)
    }

    private companion object {
        const val TAG = "JaraShield"
        /**
         * Optional prompts are allowed only for an extension whose id matches this one.
         */
        const val ID = "adpro-shield@adpro.ng"
        const val ASSET_URL = "resource://android/assets/adpro-shield/"
    }
}
