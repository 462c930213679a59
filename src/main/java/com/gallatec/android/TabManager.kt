/*
 * Keeps the ordered list of browser tabs and the selected tab, and connects each tab's
 * GeckoSession to the rest of the browser. Tabs come from newTab or restore and get a fresh
 * session and their delegates through attach. A session is opened and its pendingUrl loaded only
 * when the tab is selected, through ensureLoaded. Delegate callbacks copy navigation, progress and
 * content state into the Tab and notify listeners. close and restart tell listeners before a
 * session is closed, and save and restore keep the web URLs and the selected index in
 * SharedPreferences.
 */
package com.gallatec.android

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.WebRequestError
import org.mozilla.geckoview.WebResponse

class TabManager(private val browser: Browser) {
    /**
     * Every method has an empty default, so a listener overrides only the events it needs;
     * onTabClosing fires while the tab's old session is still open.
     */
    interface Listener {
        fun onTabsChanged() {}
        fun onTabUpdated(tab: Tab) {}
        fun onTabClosing(tab: Tab) {}
    }

    val tabs = ArrayList<Tab>()
    var selected: Tab? = null
        private set

    val listeners = mutableSetOf<Listener>()

    /**
     * Holds two keys: "urls" as a JSON array of strings, and "selected" as an index into that
     * array.
     */
    private val prefs = browser.app.getSharedPreferences("tabs", Context.MODE_PRIVATE)

    fun newTab(
        url: String? = null,
        select: Boolean = true,
        openedBy: Tab? = null,
        geckoOpens: Boolean = false,
    ): Tab {
        val tab = Tab(newSession(), openedBy, geckoOpens)
        attach(tab)
        if (url != null) {
            tab.url = url
            tab.pendingUrl = url
        }
        // A child tab goes right after its opener, so an opener at index 2 puts it at 3; an opener
        // no longer listed gives indexOf -1, so -1 + 1 = 0 fails takeIf and the tab is appended.
        val index = if (openedBy != null) {
            (tabs.indexOf(openedBy) + 1).takeIf { it > 0 } ?: tabs.size
        } else {
            tabs.size
        }
        tabs.add(index, tab)
        // With nothing selected, the new tab is selected even when select is false, so a selection
        // always exists once a tab exists.
        if (select || selected == null) {
            select(tab)
        } else {
            notifyChanged()
        }
        return tab
    }

    fun select(tab: Tab) {
        // The previous tab is set inactive only if it is a different tab and its session is open;
        // reselecting the same tab leaves it active.
        selected?.takeIf { it != tab && it.session.isOpen }?.let { show(it, false) }
        selected = tab
        // Loading has to come first because show only runs on an open session; a geckoOpens
        // session may still be closed here and is shown later from onPageStart.
        ensureLoaded(tab)
        if (tab.session.isOpen) show(tab, true)
        notifyChanged()
    }

    // active both in GeckoView and to extensions
    private fun show(tab: Tab, active: Boolean) {
        tab.session.active = active
        // session.active is set on every call, but the extension controller hears only about
        // changes, tracked by reportedActive.
        if (tab.reportedActive != active) {
            tab.reportedActive = active
            browser.runtime.webExtensionController.setTabActive(tab.session, active)
        }
    }

    fun close(tab: Tab) {
        val index = tabs.indexOf(tab)
        if (index < 0) return
        tabs.removeAt(index)
        browser.thumbnails.forget(tab, tabs)
        // Children forget the closed tab, but tab.openedBy itself is kept so the next selection
        // can still use it.
        tabs.forEach { if (it.openedBy == tab) it.openedBy = null }
        listeners.forEach { it.onTabClosing(tab) }
        tab.session.close()

        if (selected == tab) {
            selected = null
            // The next tab is the opener if it is still listed, else the tab that slid into the
            // closed index, else the one before it; closing index 2 of three tabs leaves
            // getOrNull(2) null, so index 1 is chosen.
            val next = tab.openedBy?.takeIf { it in tabs } ?: tabs.getOrNull(index) ?: tabs.getOrNull(index - 1)
            if (next != null) {
                select(next)
            }
        }
        // Here newTab selects the home tab because selected is null, and it notifies listeners
        // itself.
        if (tabs.isEmpty()) {
            // always keep one tab
            newTab(browser.home)
        } else {
            notifyChanged()
        }
    }

    fun loadUrl(tab: Tab, url: String) {
        // A tab whose session was never opened keeps the URL until ensureLoaded runs on selection;
        // tab.url is set either way so listeners see the target at once.
        if (tab.session.isOpen) {
            tab.session.loadUri(url)
        } else {
            tab.pendingUrl = url
        }
        tab.url = url
        updated(tab)
    }

    fun restore() {
        val urls = try {
            // Missing or malformed data, or a non-string entry, gives an empty list and so a
            // single home tab.
            val array = JSONArray(prefs.getString("urls", "[]"))
            List(array.length()) { array.getString(it) }
        } catch (e: Exception) {
            emptyList()
        }
        if (urls.isEmpty()) {
            newTab(browser.home)
            return
        }
        // Restored tabs get sessions that are not opened; only the selected one opens and loads,
        // through select.
        for (url in urls) {
            val tab = Tab(newSession(), null, false)
            attach(tab)
            tab.url = url
            tab.pendingUrl = url
            tabs.add(tab)
        }
        // The stored index is clamped, so 5 with three tabs selects index 2.
        select(tabs[prefs.getInt("selected", 0).coerceIn(tabs.indices)])
    }

    fun save() {
        // The prefix keeps http and https URLs only, so the saved index counts within this
        // filtered list, and a filtered-out selected tab gives -1, which is saved as 0.
        val web = tabs.filter { it.url.startsWith("http") }
        prefs.edit()
            .putString("urls", JSONArray(web.map { it.url }).toString())
            .putInt("selected", web.indexOf(selected).coerceAtLeast(0))
            .apply()
    }

    private fun newSession(): GeckoSession {
        val settings = GeckoSessionSettings.Builder().build()
        return GeckoSession(settings)
    }

    private fun ensureLoaded(tab: Tab) {
        // A geckoOpens session is handed to GeckoView from onNewSession, so it is not opened here.
        if (!tab.session.isOpen && !tab.geckoOpens) {
            tab.session.open(browser.runtime)
        }
        // pendingUrl is cleared only after the session is open; otherwise it waits for a later
        // select.
        tab.pendingUrl?.let {
            if (tab.session.isOpen) {
                tab.pendingUrl = null
                tab.session.loadUri(it)
            }
        }
    }

    // Tear the session down and open a fresh one in its place: the recovery
    // for a renderer crash or kill. Same Tab object, same position; only the
    // dead session is replaced. The reload runs once the new session is open.
    private fun restart(tab: Tab) {
        listeners.forEach { it.onTabClosing(tab) }
        tab.session.close()
        tab.session = newSession()
        // The new session is this manager's to open, and reportedActive is reset so that show
        // reports the new session to extensions.
        tab.geckoOpens = false
        tab.reportedActive = false
        attach(tab)
        tab.pendingUrl = tab.url
        if (tab == selected) {
            select(tab)
        } else {
            notifyChanged()
        }
    }

    private fun notifyChanged() {
        listeners.forEach { it.onTabsChanged() }
    }

    private fun updated(tab: Tab) {
        listeners.forEach { it.onTabUpdated(tab) }
    }

    /**
     * Delegates belong to a session, so this must run again whenever a tab gets a new session, as
     * restart does.
     */
    private fun attach(tab: Tab) {
        val session = tab.session
        session.promptDelegate = browser.prompts
        session.permissionDelegate = browser.permissions
        session.historyDelegate = browser.places
        session.navigationDelegate = object : GeckoSession.NavigationDelegate {
            override fun onLocationChange(
                session: GeckoSession,
                url: String?,
                perms: MutableList<GeckoSession.PermissionDelegate.ContentPermission>,
                hasUserGesture: Boolean,
            ) {
                // for an error page, the address kept is the one that failed
                val failed = url?.let { ErrorPages.failedUrl(it) }
                tab.failed = failed != null
                tab.url = failed ?: (url ?: "")
                updated(tab)
            }

            override fun onCanGoBack(session: GeckoSession, canGoBack: Boolean) {
                tab.canGoBack = canGoBack
                updated(tab)
            }

            override fun onCanGoForward(session: GeckoSession, canGoForward: Boolean) {
                tab.canGoForward = canGoForward
                updated(tab)
            }

            override fun onLoadRequest(
                session: GeckoSession,
                request: GeckoSession.NavigationDelegate.LoadRequest,
            ): GeckoResult<AllowOrDeny>? {
                // Returning null leaves the load to GeckoView; deny stops it when openExternally
                // takes the URI.
                return if (browser.openExternally(session, request.uri)) {
                    GeckoResult.deny()
                } else {
                    null
                }
            }

            override fun onNewSession(session: GeckoSession, uri: String): GeckoResult<GeckoSession> {
                // open it next to the tab that made it
                val opened = newTab(openedBy = tab, geckoOpens = true)
                opened.url = uri
                return GeckoResult.fromValue(opened.session)
            }

            override fun onLoadError(
                session: GeckoSession,
                uri: String?,
                error: WebRequestError,
            ): GeckoResult<String> {
                // The returned error-page URL later arrives in onLocationChange, where
                // ErrorPages.failedUrl maps it back to the address that failed.
                return GeckoResult.fromValue(ErrorPages.url(browser.app, uri, error))
            }
        }
        session.progressDelegate = object : GeckoSession.ProgressDelegate {
            override fun onPageStart(session: GeckoSession, url: String) {
                tab.loading = true
                tab.progress = 0
                // At each page start the selected tab is marked active again, which also reports
                // it to extensions if it was not already.
                if (tab == selected) show(tab, true)
                updated(tab)
            }

            override fun onPageStop(session: GeckoSession, success: Boolean) {
                tab.loading = false
                tab.progress = 100
                updated(tab)
            }

            override fun onProgressChange(session: GeckoSession, progress: Int) {
                tab.progress = progress
                updated(tab)
            }

            override fun onSecurityChange(
                session: GeckoSession,
                securityInfo: GeckoSession.ProgressDelegate.SecurityInformation,
            ) {
                tab.secure = securityInfo.isSecure
                updated(tab)
            }
        }
        session.contentDelegate = object : GeckoSession.ContentDelegate {
            override fun onTitleChange(session: GeckoSession, title: String?) {
                tab.title = title ?: ""
                // an error page's title is not stored for the page
                if (!tab.failed) browser.places.setTitle(tab.url, tab.title)
                updated(tab)
            }

            override fun onContextMenu(
                session: GeckoSession,
                screenX: Int,
                screenY: Int,
                element: GeckoSession.ContentDelegate.ContextElement,
            ) {
                browser.activity?.showPageMenu(tab, element)
            }

            override fun onCloseRequest(session: GeckoSession) {
                // A page's own close request goes through close, so the selection and keep-one-tab
                // rules apply.
                close(tab)
            }

            override fun onFullScreen(session: GeckoSession, fullScreen: Boolean) {
                // a page-requested fullscreen: the activity owns the bars and theme
                browser.activity?.setFullScreen(fullScreen)
            }

            override fun onExternalResponse(session: GeckoSession, response: WebResponse) {
                // Responses GeckoView hands back instead of rendering are passed to the downloads
                // component.
                browser.downloads.save(response)
            }

            // the renderer died (or was killed to reclaim memory): the session
            // is unusable and needs a new one, with the page reloaded
            override fun onCrash(session: GeckoSession) = restart(tab)
            override fun onKill(session: GeckoSession) = restart(tab)
        }
        browser.shield.attach(tab)
        browser.media.attach(tab)
    }
}
