/*
 * Robolectric tests that drive a started `MainActivity` through `Host`'s helpers and then check
 * tabs, sessions, views and started intents. Engine events are simulated by calling the session's
 * navigation, progress, content and prompt delegates directly. `settle()` runs before assertions
 * that depend on what those events set off. The areas covered are typed addresses, loading
 * progress, history, the tabs sheet, pages that open or close tabs, error pages, handing addresses
 * to other apps, share, desktop mode, full screen, crash recovery and blocked popups.
 */
package com.gallatec.android

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.gallatec.android.Host.browser
import com.gallatec.android.Host.go
import com.gallatec.android.Host.menu
import com.gallatec.android.Host.settle
import com.gallatec.android.Host.snackbarAction
import com.gallatec.android.Host.tab
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession.PromptDelegate.PopupPrompt
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.WebRequestError
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BrowsingTest {
    /**
     * JUnit creates a new instance for each test, so every test starts its own activity.
     */
    private val activity = Host.start()
    private val urlBar = activity.findViewById<EditText>(R.id.url_bar)

    /**
     * An exact measure spec, used to lay out the tab grid by hand so the `RecyclerView` creates
     * its child views.
     */
    private fun exactly(size: Int) = View.MeasureSpec.makeMeasureSpec(size, View.MeasureSpec.EXACTLY)

    /**
     * The resource id of the drawable at the start of the URL bar, used to check the lock and
     * not-secure icons.
     */
    private fun securityIcon() = shadowOf(urlBar.compoundDrawablesRelative[0]).createdFromResId

    @Test
    fun typedAddressesLoadAndWordsSearch() {
        // A bare host loads over https, and the URL bar shows it without the scheme.
        activity.go("example.org")
        assertEquals("https://example.org", activity.tab.url)
        assertEquals("example.org", urlBar.text.toString())
        assertEquals(R.drawable.ic_lock, securityIcon())
        // A localhost address with a port loads over http and shows the not-secure icon.
        activity.go("localhost:8080/a")
        assertEquals("http://localhost:8080/a", activity.tab.url)
        assertEquals(R.drawable.ic_not_secure, securityIcon())
        // A full address stays as typed, trailing slash included.
        activity.go("https://x.org/")
        assertEquals("https://x.org/", activity.tab.url)
        // Words become a search, with the space encoded as "+".
        activity.go("cheap flights")
        assertEquals("https://www.google.com/search?q=cheap+flights", activity.tab.url)
        // Whitespace-only input leaves the current page unchanged.
        activity.go("  ")
        assertEquals("https://www.google.com/search?q=cheap+flights", activity.tab.url)
    }

    @Test
    fun progressShowsWhileLoadingAndReloadStops() {
        val progress = activity.findViewById<View>(R.id.progress)
        // Calls the progress delegate directly to simulate a page starting to load.
        activity.tab.session.progressDelegate!!.onPageStart(activity.tab.session, activity.tab.url)
        assertEquals(View.VISIBLE, progress.visibility)
        // Reloading while a page loads stops it and hides the progress bar.
        activity.menu(R.id.reload)
        assertFalse(activity.tab.loading)
        assertEquals(View.GONE, progress.visibility)
    }

    @Test
    fun backAndForwardWalkTheTabsPages() {
        activity.go("a.example")
        activity.go("b.example")
        // Back steps through the tab's history, and forward then becomes available.
        activity.onBackPressed()
        settle()
        assertEquals("https://a.example", activity.tab.url)
        assertTrue(activity.tab.canGoForward)
        activity.menu(R.id.forward)
        assertEquals("https://b.example", activity.tab.url)
        assertFalse(activity.tab.canGoForward)
    }

    @Test
    fun tabsSheetOpensSwitchesAndClosesTabs() {
        activity.go("example.org")
        // Opening the sheet captures the current page. The bitmap is kept so its recycling can be
        // checked at the end.
        activity.findViewById<View>(R.id.tabs_button).performClick()
        settle()
        val first = activity.tab
        val shot = first.thumbnail!!
        var sheet = ShadowDialog.getLatestDialog()
        sheet.findViewById<View>(R.id.new_tab).performClick()
        settle()
        // The tabs button shows the tab count, and a new tab opens at the home page.
        assertEquals("2", activity.findViewById<TextView>(R.id.tabs_button).text.toString())
        assertEquals(activity.browser.home, activity.tab.url)

        activity.findViewById<View>(R.id.tabs_button).performClick()
        settle()
        sheet = ShadowDialog.getLatestDialog()
        assertEquals("2 tabs", sheet.findViewById<TextView>(R.id.tabs_heading).text.toString())
        val grid = sheet.findViewById<RecyclerView>(R.id.tab_grid)
        // Measuring and laying out the grid by hand makes its children exist so they can be
        // clicked.
        grid.measure(exactly(1000), exactly(2000))
        grid.layout(0, 0, 1000, 2000)
        val second = grid.getChildAt(1)
        // The second cell shows "G" as its tab letter.
        assertEquals("G", second.findViewById<TextView>(R.id.tab_letter).text.toString())
        // Tapping the first cell selects that tab and puts its session on the GeckoView.
        grid.getChildAt(0).performClick()
        settle()
        assertSame(first, activity.tab)
        assertSame(first.session, activity.findViewById<GeckoView>(R.id.gecko).session)

        // The close button in the second cell removes that tab and leaves only the first.
        second.findViewById<View>(R.id.tab_close).performClick()
        settle()
        assertEquals(listOf(first), activity.browser.tabs.tabs)
        activity.browser.tabs.newTab("https://c.example/")
        grid.measure(exactly(1000), exactly(2000))
        grid.layout(0, 0, 1000, 2000)
        // Swiping the first cell left closes the first tab. Its screenshot is recycled because no
        // remaining tab holds that bitmap.
        TabSwipeCallback(activity.browser.tabs).onSwiped(grid.getChildViewHolder(grid.getChildAt(0)), ItemTouchHelper.LEFT)
        assertEquals(listOf("https://c.example/"), activity.browser.tabs.tabs.map { it.url })
        assertTrue(shot.isRecycled)
    }

    @Test
    fun pagesOpenBesideTheirOpenerAndCloseThemselves() {
        val opener = activity.tab
        activity.browser.tabs.newTab("https://other.example/")
        // With another tab already after the opener, the session a page opens is inserted right
        // after its opener, at index 1, and selected.
        val opened = opener.session.navigationDelegate!!.onNewSession(opener.session, "https://popup.example/")!!.poll()
        opened.open(activity.browser.runtime)
        opened.loadUri("https://popup.example/")
        settle()
        val tabs = activity.browser.tabs.tabs
        assertEquals("https://popup.example/", tabs[1].url)
        assertSame(opened, activity.tab.session)
        // A close request from the opened page removes its tab and returns to the opener.
        opened.contentDelegate!!.onCloseRequest(opened)
        assertEquals(2, activity.browser.tabs.tabs.size)
        assertSame(opener, activity.tab)
    }

    @Test
    fun failedLoadsShowTheErrorPageAndKeepTheAddress() {
        val session = activity.tab.session
        // The load-error delegate returns an error-page address whose query carries the title and
        // the retry label.
        val page = session.navigationDelegate!!
            .onLoadError(session, "https://down.example/", WebRequestError(WebRequestError.ERROR_UNKNOWN_HOST, WebRequestError.ERROR_CATEGORY_URI))!!.poll()
        val query = Uri.parse(page)
        assertEquals("Server not found", query.getQueryParameter("title"))
        assertEquals("Try again", query.getQueryParameter("retry"))
        // Loading the error page keeps the failed address in the tab and the URL bar.
        session.loadUri(page)
        settle()
        assertEquals("https://down.example/", activity.tab.url)
        assertEquals("down.example", urlBar.text.toString())
        // The bundled error page contains a retry button and script that reloads the address.
        val html = activity.assets.open("error/error.html").bufferedReader().readText()
        assertTrue(html.contains("id=\"retry\"") && html.contains("location.assign(url)"))
    }

    @Test
    fun addressesForOtherAppsAreHandedToThem() {
        // Registers an app for tel: addresses, so loading one starts that app and the tab keeps
        // its page.
        val phone = Intent(Intent.ACTION_VIEW, Uri.parse("tel:123")).addCategory(Intent.CATEGORY_BROWSABLE)
        shadowOf(activity.packageManager).addResolveInfoForIntent(phone, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "dialer"; name = "Dial" }
        })
        val before = activity.tab.url
        activity.tab.session.loadUri("tel:123")
        settle()
        assertEquals(Uri.parse("tel:123"), shadowOf(activity).nextStartedActivity.data)
        assertEquals(before, activity.tab.url)
        // With no app for the address, a toast appears and no activity starts.
        activity.tab.session.loadUri("market://details?id=x")
        settle()
        assertEquals("No app can open this", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun shareDesktopSiteAndFullScreen() {
        activity.go("example.org")
        // Share starts a chooser that wraps a send intent with the page's address as its text.
        activity.menu(R.id.share)
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("https://example.org", send.getStringExtra(Intent.EXTRA_TEXT))

        // Desktop site switches the session's user agent mode to desktop.
        activity.menu(R.id.desktop_site)
        assertTrue(activity.tab.desktopMode)
        assertEquals(GeckoSessionSettings.USER_AGENT_MODE_DESKTOP, activity.tab.session.settings.userAgentMode)

        val toolbar = activity.findViewById<View>(R.id.toolbar)
        // Entering full screen hides the toolbar. Back leaves full screen without navigating.
        activity.tab.session.contentDelegate!!.onFullScreen(activity.tab.session, true)
        assertEquals(View.GONE, toolbar.visibility)
        activity.onBackPressed()
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertEquals("https://example.org", activity.tab.url)
    }

    @Test
    fun crashedPageReloadsInAFreshSession() {
        activity.go("example.org")
        val dead = activity.tab.session
        // After a crash, the tab gets a new open session on the same address, attached to the
        // view, and the dead session is closed.
        dead.contentDelegate!!.onCrash(dead)
        settle()
        assertNotSame(dead, activity.tab.session)
        assertFalse(dead.isOpen)
        assertEquals("https://example.org", activity.tab.session.currentUri)
        assertSame(activity.tab.session, activity.findViewById<GeckoView>(R.id.gecko).session)

        // a tab that a page opened: its new session is the app's to open
        val popup = activity.tab.session.navigationDelegate!!.onNewSession(activity.tab.session, "https://help.example/")!!.poll()
        popup.open(activity.browser.runtime)
        popup.loadUri("https://help.example/")
        settle()
        // A killed session of a page-opened tab is replaced by an open session on the same
        // address.
        popup.contentDelegate!!.onKill(popup)
        settle()
        assertTrue(activity.tab.session.isOpen)
        assertEquals("https://help.example/", activity.tab.session.currentUri)
        assertSame(activity.tab.session, activity.findViewById<GeckoView>(R.id.gecko).session)

        // killed in the background, it reloads when switched to
        val opener = activity.tab
        val hidden = opener.session.navigationDelegate!!.onNewSession(opener.session, "https://faq.example/")!!.poll()
        hidden.open(activity.browser.runtime)
        hidden.loadUri("https://faq.example/")
        settle()
        val tabs = activity.browser.tabs
        val hiddenTab = tabs.selected!!
        tabs.select(opener)
        // A crash while the tab is in the background is recovered when the tab is selected again.
        hidden.contentDelegate!!.onCrash(hidden)
        tabs.select(hiddenTab)
        settle()
        assertTrue(hiddenTab.session.isOpen)
        assertEquals("https://faq.example/", hiddenTab.session.currentUri)
    }

    @Test
    fun blockedPopupOffersToOpenItsTarget() {
        val session = activity.tab.session
        // A blocked popup offers a snackbar action. Tapping it opens the target in a new tab,
        // making two tabs.
        session.promptDelegate!!.onPopupPrompt(session, PopupPrompt("https://ad.example/"))
        settle()
        activity.snackbarAction()!!.performClick()
        settle()
        assertEquals("https://ad.example/", activity.tab.url)
        assertEquals(2, activity.browser.tabs.tabs.size)
    }
}
