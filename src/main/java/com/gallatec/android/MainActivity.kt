package com.gallatec.android

import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.drawable.Icon
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Rational
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.ArrayAdapter
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.snackbar.Snackbar
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.ContentDelegate.ContextElement
import org.mozilla.geckoview.GeckoSession.PromptDelegate.FilePrompt
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.SessionFinder
import org.mozilla.geckoview.StorageController

/** The browser screen: the url bar, the selected tab's page, and the sheets and dialogs around it. */
class MainActivity : AppCompatActivity(), TabManager.Listener, Shield.Listener, Media.Listener {
    private val browser get() = (application as JaraApp).browser
    private val tabs get() = browser.tabs

    lateinit var passwordBar: PasswordBar
        private set
    private lateinit var urlBar: EditText
    private lateinit var gecko: GeckoView
    private lateinit var progress: ProgressBar
    private lateinit var tabsButton: TextView
    private lateinit var bookmarkButton: ImageButton
    private lateinit var suggestionList: ListView
    private lateinit var findBar: View
    private lateinit var findText: EditText
    private lateinit var findCount: TextView
    private lateinit var shieldBadge: TextView
    private lateinit var shieldButton: View
    private lateinit var suggestions: Suggestions

    private var fullScreen = false
    private var shieldSheet: BottomSheetDialog? = null
    private var onPermissions: ((Boolean) -> Unit)? = null
    private var onFiles: ((List<Uri>) -> Unit)? = null

    private val permissionRequest = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
        onPermissions?.invoke(it.isNotEmpty() && it.values.all { granted -> granted })
        onPermissions = null
    }

    private val filePicker = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val data = result.data
        val picked = when {
            result.resultCode != RESULT_OK || data == null -> emptyList()
            data.clipData != null -> data.clipData!!.let { clip -> List(clip.itemCount) { clip.getItemAt(it).uri } }
            else -> listOfNotNull(data.data)
        }
        onFiles?.invoke(picked)
        onFiles = null
    }

    private val mediaControl = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val session = tabs.selected?.media?.session ?: return
            if (intent.getBooleanExtra(EXTRA_PLAY, false)) session.play() else session.pause()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        urlBar = findViewById(R.id.url_bar)
        gecko = findViewById(R.id.gecko)
        progress = findViewById(R.id.progress)
        tabsButton = findViewById(R.id.tabs_button)
        bookmarkButton = findViewById(R.id.bookmark_button)
        suggestionList = findViewById(R.id.suggestions)
        findBar = findViewById(R.id.find_bar)
        findText = findViewById(R.id.find_text)
        findCount = findViewById(R.id.find_count)
        shieldBadge = findViewById(R.id.shield_badge)
        shieldButton = findViewById(R.id.shield_button)
        passwordBar = PasswordBar(this, browser, findViewById(R.id.password_bar))
        suggestions = Suggestions(browser)

        browser.activity = this
        tabs.listeners.add(this)
        browser.shield.listeners.add(this)
        browser.media.listeners.add(this)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mediaControl, IntentFilter(ACTION_MEDIA), RECEIVER_NOT_EXPORTED)
        } else {
            registerReceiver(mediaControl, IntentFilter(ACTION_MEDIA))
        }

        setUpUrlBar()
        setUpFind()
        findViewById<View>(R.id.menu_button).setOnClickListener { showMenu(it) }
        tabsButton.setOnClickListener { showTabs() }
        bookmarkButton.setOnClickListener { toggleBookmark() }
        shieldButton.setOnClickListener { browser.shield.actionFor(tabs.selected)?.click() }

        if (tabs.tabs.isEmpty()) tabs.restore()
        onTabsChanged()
        onShieldChanged(null)
    }

    override fun onStop() {
        super.onStop()
        tabs.save()
    }

    override fun onDestroy() {
        super.onDestroy()
        tabs.listeners.remove(this)
        browser.shield.listeners.remove(this)
        browser.media.listeners.remove(this)
        unregisterReceiver(mediaControl)
        suggestions.cancel()
        gecko.releaseSession()
        if (browser.activity === this) browser.activity = null
    }

    // --- the selected tab on screen ---

    override fun onTabsChanged() {
        val tab = tabs.selected ?: return
        if (gecko.session !== tab.session) {
            gecko.releaseSession()
            if (tab.session.isOpen) gecko.setSession(tab.session)
        }
        tabsButton.text = tabs.tabs.size.toString()
        tabsButton.contentDescription = resources.getQuantityString(R.plurals.tab_count, tabs.tabs.size, tabs.tabs.size)
        showTab(tab)
        onShieldChanged(tab)
    }

    override fun onTabUpdated(tab: Tab) {
        if (tab != tabs.selected) return
        // a session opened by the engine is shown once it is open
        if (gecko.session !== tab.session && tab.session.isOpen) gecko.setSession(tab.session)
        showTab(tab)
    }

    private fun showTab(tab: Tab) {
        if (!urlBar.hasFocus()) urlBar.setText(Urls.display(tab.url))
        val web = Urls.isWeb(tab.url)
        val (icon, state) = when {
            !web -> 0 to null
            tab.secure -> R.drawable.ic_lock to R.string.secure_connection
            else -> R.drawable.ic_not_secure to R.string.not_secure
        }
        urlBar.setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
        ViewCompat.setStateDescription(urlBar, state?.let { getString(it) })
        progress.isVisible = tab.loading
        progress.progress = tab.progress
        val bookmarked = browser.places.isBookmarked(tab.url)
        bookmarkButton.isEnabled = web
        bookmarkButton.setImageResource(if (bookmarked) R.drawable.ic_star else R.drawable.ic_star_outline)
        bookmarkButton.contentDescription = getString(if (bookmarked) R.string.remove_bookmark else R.string.add_bookmark)
    }

    // --- the url bar and its suggestions ---

    private fun setUpUrlBar() {
        urlBar.setOnEditorActionListener { _, action, event ->
            val enter = event?.keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_DOWN
            if (action == EditorInfo.IME_ACTION_GO || enter) {
                go(urlBar.text.toString())
                true
            } else {
                false
            }
        }
        urlBar.setOnFocusChangeListener { _, focused ->
            if (!focused) {
                hideSuggestions()
                tabs.selected?.let { showTab(it) }
            }
        }
        urlBar.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) {
                if (urlBar.hasFocus()) suggestions.lookUp(s.toString(), SuggestionsRef(this@MainActivity))
            }
        })
        suggestionList.setOnItemClickListener { parent, _, position, _ ->
            val suggestion = parent.getItemAtPosition(position) as Suggestion
            load(suggestion.url)
        }
    }

    /** Loads typed text: an address as it is, anything else as a search. */
    private fun go(text: String) {
        val typed = text.trim()
        if (typed.isEmpty()) return
        load(addressOf(typed) ?: Urls.search(typed, browser.settings.searchEngine))
    }

    private fun load(url: String) {
        hideSuggestions()
        urlBar.clearFocus()
        getSystemService(InputMethodManager::class.java)?.hideSoftInputFromWindow(urlBar.windowToken, 0)
        tabs.selected?.let { tabs.loadUrl(it, url) }
    }

    /** "https://x.org/", "example.org", "localhost:8080/a" are addresses; words are not. */
    private fun addressOf(text: String): String? = when {
        ' ' in text -> null
        SCHEME.containsMatchIn(text) || text.startsWith("about:") -> text
        HOST.matches(text) -> (if (text.startsWith("localhost")) "http://" else "https://") + text
        else -> null
    }

    fun showSuggestions(rows: List<Suggestion>) {
        if (!urlBar.hasFocus() || rows.isEmpty()) {
            suggestionList.isGone = true
            return
        }
        suggestionList.adapter = object : ArrayAdapter<Suggestion>(this, R.layout.item_suggestion, rows) {
            override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                val view = convertView ?: layoutInflater.inflate(R.layout.item_suggestion, parent, false)
                val row = rows[position]
                view.findViewById<ImageView>(R.id.suggestion_icon).setImageResource(
                    when (row.kind) {
                        Suggestion.Kind.BOOKMARK -> R.drawable.ic_star
                        Suggestion.Kind.HISTORY -> R.drawable.ic_history
                        Suggestion.Kind.SEARCH -> R.drawable.ic_search
                    },
                )
                view.findViewById<TextView>(R.id.suggestion_title).text = row.title
                view.findViewById<TextView>(R.id.suggestion_url).text = row.url
                return view
            }
        }
        suggestionList.isGone = false
    }

    private fun hideSuggestions() {
        suggestions.cancel()
        suggestionList.isGone = true
    }

    // --- the menu, back, full screen ---

    private fun showMenu(anchor: View) {
        val tab = tabs.selected ?: return
        val popup = PopupMenu(this, anchor)
        popup.inflate(R.menu.browser)
        popup.menu.findItem(R.id.forward).isEnabled = tab.canGoForward
        popup.menu.findItem(R.id.reload).setTitle(if (tab.loading) R.string.stop else R.string.reload)
        popup.menu.findItem(R.id.desktop_site).isChecked = tab.desktopMode
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.forward -> tab.session.goForward()
                R.id.reload -> if (tab.loading) tab.session.stop() else tab.session.reload()
                R.id.new_tab -> tabs.newTab(browser.home)
                R.id.bookmarks -> showPlaces(bookmarks = true)
                R.id.history -> showPlaces(bookmarks = false)
                R.id.find -> showFind()
                R.id.desktop_site -> setDesktopMode(tab, !tab.desktopMode)
                R.id.share -> share(tab.url, tab.title)
                R.id.shield_settings -> browser.shield.openSettings()
                R.id.settings -> showSettings()
            }
            true
        }
        popup.show()
    }

    private fun setDesktopMode(tab: Tab, desktop: Boolean) {
        tab.desktopMode = desktop
        tab.session.settings.userAgentMode =
            if (desktop) GeckoSessionSettings.USER_AGENT_MODE_DESKTOP else GeckoSessionSettings.USER_AGENT_MODE_MOBILE
        tab.session.settings.viewportMode =
            if (desktop) GeckoSessionSettings.VIEWPORT_MODE_DESKTOP else GeckoSessionSettings.VIEWPORT_MODE_MOBILE
        tab.session.reload()
    }

    @Deprecated("The system back goes back in the tab first")
    override fun onBackPressed() {
        val tab = tabs.selected
        when {
            fullScreen -> setFullScreen(false)
            tab != null && tab.canGoBack -> tab.session.goBack()
            else -> super.onBackPressed()
        }
    }

    /** A page asked for full screen, or left it: the bars hide or come back. */
    fun setFullScreen(on: Boolean) {
        fullScreen = on
        findViewById<View>(R.id.toolbar).isGone = on
        if (on) findBar.isGone = true
        val controller = WindowCompat.getInsetsController(window, window.decorView) ?: return
        if (on) {
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            controller.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /** The system share sheet for a text. */
    fun share(text: String, title: String?) {
        val send = Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text)
        if (!title.isNullOrBlank()) send.putExtra(Intent.EXTRA_SUBJECT, title)
        startActivity(Intent.createChooser(send, title))
    }

    fun popupBlocked(target: String?) {
        val bar = Snackbar.make(findViewById(R.id.root), R.string.popup_blocked, Snackbar.LENGTH_LONG)
        if (target != null) bar.setAction(R.string.open) { tabs.newTab(target, openedBy = tabs.selected) }
        bar.show()
    }

    private fun say(text: CharSequence) = Snackbar.make(findViewById(R.id.root), text, Snackbar.LENGTH_LONG).show()

    // --- tabs ---

    private fun showTabs() {
        val selected = tabs.selected
        if (selected != null && gecko.session === selected.session) {
            browser.thumbnails.capture(selected, gecko) { openTabsSheet() }
        } else {
            openTabsSheet()
        }
    }

    private fun openTabsSheet() {
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.sheet_tabs, null)
        val heading = view.findViewById<TextView>(R.id.tabs_heading)
        val grid = view.findViewById<RecyclerView>(R.id.tab_grid)
        val adapter = TabCards(sheet)
        grid.layoutManager = GridLayoutManager(this, 2)
        grid.adapter = adapter
        ItemTouchHelper(TabSwipeCallback(tabs)).attachToRecyclerView(grid)
        fun count() {
            heading.text = resources.getQuantityString(R.plurals.tab_count, tabs.tabs.size, tabs.tabs.size)
        }
        count()
        val listener = object : TabManager.Listener {
            override fun onTabsChanged() {
                count()
                adapter.notifyDataSetChanged()
            }
        }
        tabs.listeners.add(listener)
        view.findViewById<View>(R.id.new_tab).setOnClickListener {
            tabs.newTab(browser.home)
            sheet.dismiss()
        }
        sheet.setOnDismissListener {
            tabs.listeners.remove(listener)
        }
        sheet.setContentView(view)
        sheet.show()
    }

    private inner class TabCards(private val sheet: BottomSheetDialog) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = tabs.tabs.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            object : RecyclerView.ViewHolder(layoutInflater.inflate(R.layout.item_tab_card, parent, false)) {}

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val tab = tabs.tabs[position]
            val view = holder.itemView
            view.findViewById<TextView>(R.id.tab_title).text = tab.displayTitle
            val thumbnail = view.findViewById<ImageView>(R.id.tab_thumbnail)
            val letter = view.findViewById<TextView>(R.id.tab_letter)
            thumbnail.setImageBitmap(tab.thumbnail)
            letter.isGone = tab.thumbnail != null
            letter.text = Urls.host(tab.url).removePrefix("www.").ifEmpty { tab.displayTitle }.take(1).uppercase()
            view.isSelected = tab == tabs.selected
            view.setOnClickListener {
                tabs.select(tab)
                sheet.dismiss()
            }
            view.findViewById<View>(R.id.tab_close).setOnClickListener { tabs.close(tab) }
        }
    }

    // --- bookmarks and history ---

    private fun toggleBookmark() {
        val tab = tabs.selected ?: return
        if (!Urls.isWeb(tab.url)) return
        if (browser.places.isBookmarked(tab.url)) {
            browser.places.removeBookmark(tab.url)
            say(getString(R.string.bookmark_removed))
        } else {
            browser.places.addBookmark(tab.url, tab.title)
            say(getString(R.string.bookmark_added))
        }
        showTab(tab)
    }

    private fun showPlaces(bookmarks: Boolean) {
        val sheet = BottomSheetDialog(this)
        val view = layoutInflater.inflate(R.layout.sheet_places, null)
        view.findViewById<TextView>(R.id.places_heading).setText(if (bookmarks) R.string.bookmarks else R.string.history)
        val list = view.findViewById<ListView>(R.id.places_list)
        val empty = view.findViewById<TextView>(R.id.places_empty)
        val clear = view.findViewById<View>(R.id.places_clear)
        empty.setText(if (bookmarks) R.string.no_bookmarks else R.string.no_history)
        val shown = { items: List<Place> ->
            val rows = items.toMutableList()
            val adapter = PlacesAdapter(rows, this, bookmarks, browser.places, empty, clear)
            list.adapter = adapter
            list.setOnItemClickListener { _, _, position, _ ->
                load(rows[position].url)
                sheet.dismiss()
            }
            clear.setOnClickListener {
                MaterialAlertDialogBuilder(this)
                    .setMessage(R.string.clear_history_question)
                    .setPositiveButton(R.string.clear) { _, _ ->
                        browser.places.clearHistory()
                        rows.clear()
                        showPlacesRefresh(adapter, empty, rows, clear, bookmarks)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .show()
            }
            showPlacesRefresh(adapter, empty, rows, clear, bookmarks)
        }
        if (bookmarks) browser.places.bookmarks(shown) else browser.places.history(shown)
        sheet.setContentView(view)
        sheet.show()
    }

    // --- find in page ---

    private fun setUpFind() {
        findText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
            override fun afterTextChanged(s: Editable) {
                if (findBar.isGone) return
                if (s.isEmpty()) {
                    tabs.selected?.session?.finder?.clear()
                    findCount.text = ""
                } else {
                    find(s.toString(), 0)
                }
            }
        })
        findViewById<View>(R.id.find_next).setOnClickListener { find(null, 0) }
        findViewById<View>(R.id.find_previous).setOnClickListener { find(null, SessionFinder.FINDER_FIND_BACKWARDS) }
        findViewById<View>(R.id.find_close).setOnClickListener { closeFind() }
    }

    private fun showFind() {
        findBar.isGone = false
        findText.requestFocus()
    }

    private fun find(text: String?, flags: Int) {
        if (findText.text.isEmpty()) return
        tabs.selected?.session?.finder?.find(text, flags)?.accept { result ->
            findCount.text = if (result != null && result.total > 0) {
                getString(R.string.find_count, result.current, result.total)
            } else {
                getString(R.string.find_none)
            }
        }
    }

    private fun closeFind() {
        tabs.selected?.session?.finder?.clear()
        findBar.isGone = true
        findText.setText("")
        findCount.text = ""
    }

    // --- the page's context menu and downloads ---

    fun showPageMenu(tab: Tab, element: ContextElement) {
        val link = element.linkUri
        val source = element.srcUri
        val entries = mutableListOf<Pair<Int, () -> Unit>>()
        if (link != null) {
            entries += R.string.open_in_new_tab to { openInNewTab(tab, link) }
            entries += R.string.copy_link to { copy(link) }
            entries += R.string.share_link to { share(link, element.title) }
            entries += R.string.download_link to { browser.downloads.fetch(link, tab.url) }
        }
        if (source != null && element.type == ContextElement.TYPE_IMAGE) {
            entries += R.string.open_image to { openInNewTab(tab, source) }
            entries += R.string.copy_image_link to { copy(source) }
            entries += R.string.download_image to { browser.downloads.fetch(source, tab.url) }
        }
        if (source != null && (element.type == ContextElement.TYPE_VIDEO || element.type == ContextElement.TYPE_AUDIO)) {
            entries += R.string.copy_media_link to { copy(source) }
            entries += R.string.download_media to { browser.downloads.fetch(source, tab.url) }
        }
        if (entries.isEmpty()) return
        MaterialAlertDialogBuilder(this)
            .setTitle(link ?: source)
            .setItems(entries.map { getString(it.first) }.toTypedArray()) { _, which -> entries[which].second() }
            .show()
    }

    private fun openInNewTab(tab: Tab, url: String) {
        val opened = tabs.newTab(url, select = false, openedBy = tab)
        Snackbar.make(findViewById(R.id.root), R.string.opened_in_new_tab, Snackbar.LENGTH_LONG)
            .setAction(R.string.switch_to_tab) { if (opened in tabs.tabs) tabs.select(opened) }
            .show()
    }

    private fun copy(text: String) {
        getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(text, text))
        say(getString(R.string.copied))
    }

    fun downloadFinished(name: String, uri: Uri, mime: String) {
        Snackbar.make(findViewById(R.id.root), getString(R.string.download_finished, name), Snackbar.LENGTH_LONG)
            .setAction(R.string.open) {
                val view = Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                if (view.resolveActivity(packageManager) == null) say(getString(R.string.no_app_opens))
                else startActivity(view)
            }
            .show()
    }

    // --- what pages ask of the system ---

    /** Asks the system for Android permissions; true only when all are granted. */
    fun requestAndroidPermissions(permissions: Array<out String>, callback: (Boolean) -> Unit) {
        if (permissions.all { ContextCompat.checkSelfPermission(this, it) == PackageManager.PERMISSION_GRANTED }) {
            callback(true)
            return
        }
        onPermissions = callback
        permissionRequest.launch(arrayOf(*permissions))
    }

    /** The system picker for a page's file input; hands back the picked uris, none when cancelled. */
    fun chooseFiles(prompt: FilePrompt, callback: (List<Uri>) -> Unit) {
        val types = prompt.mimeTypes?.filter { it.isNotBlank() }.orEmpty()
        val intent = Intent(Intent.ACTION_GET_CONTENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(types.singleOrNull() ?: "*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, prompt.type == FilePrompt.Type.MULTIPLE)
        if (types.size > 1) intent.putExtra(Intent.EXTRA_MIME_TYPES, types.toTypedArray())
        onFiles = callback
        filePicker.launch(Intent.createChooser(intent, getString(R.string.choose_file)))
    }

    // --- the shield ---

    override fun onShieldChanged(tab: Tab?) {
        if (tab != null && tab != tabs.selected) return
        val action = browser.shield.actionFor(tabs.selected)
        val badge = action?.badgeText
        shieldBadge.text = badge
        shieldBadge.isGone = badge.isNullOrEmpty()
        shieldButton.contentDescription = action?.title ?: getString(R.string.shield)
    }

    fun showShieldPopup(session: GeckoSession) {
        shieldSheet?.dismiss()
        val view = GeckoView(this)
        view.setSession(session)
        val sheet = BottomSheetDialog(this)
        sheet.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.displayMetrics.heightPixels / 2))
        sheet.setOnDismissListener {
            view.releaseSession()
            session.close()
            if (shieldSheet === sheet) shieldSheet = null
            browser.shield.onPopupClosed(session)
        }
        shieldSheet = sheet
        sheet.show()
    }

    fun hideShieldPopup() {
        shieldSheet?.dismiss()
    }

    // --- floating video ---

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        val tab = tabs.selected ?: return
        if (!browser.settings.floatingVideo || !tab.media.playing) return
        val size = tab.media.fullScreenVideo ?: tab.media.pageVideo ?: return
        val ratio = (size.width.toFloat() / size.height).coerceIn(1 / 2.39f, 2.39f)
        val params = PictureInPictureParams.Builder()
            .setAspectRatio(Rational((ratio * 1000).toInt(), 1000))
            .setActions(mediaActions(tab))
            .build()
        if (enterPictureInPictureMode(params)) browser.media.setFloating(tab, true)
    }

    override fun onPictureInPictureModeChanged(inPictureInPicture: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(inPictureInPicture, newConfig)
        findViewById<View>(R.id.toolbar).isGone = inPictureInPicture
        if (!inPictureInPicture) tabs.selected?.let { browser.media.setFloating(it, false) }
    }

    override fun onMediaChanged(tab: Tab) {
        if (tab == tabs.selected && isInPictureInPictureMode) {
            setPictureInPictureParams(PictureInPictureParams.Builder().setActions(mediaActions(tab)).build())
        }
    }

    private fun mediaActions(tab: Tab): List<RemoteAction> {
        val play = !tab.media.playing
        val intent = Intent(ACTION_MEDIA).setPackage(packageName).putExtra(EXTRA_PLAY, play)
        val pending = PendingIntent.getBroadcast(
            this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val label = getString(if (play) R.string.play else R.string.pause)
        val icon = Icon.createWithResource(this, if (play) R.drawable.ic_play else R.drawable.ic_pause)
        return listOf(RemoteAction(icon, label, label, pending))
    }

    // --- settings ---

    private fun showSettings() {
        val settings = browser.settings
        val entries = listOf<Pair<String, () -> Unit>>(
            getString(R.string.search_engine_is, settings.searchEngine.name) to SearchEngineRef(this),
            getString(if (settings.searchSuggestions) R.string.search_suggestions_on else R.string.search_suggestions_off) to
                { settings.searchSuggestions = !settings.searchSuggestions },
            getString(if (settings.floatingVideo) R.string.floating_video_on else R.string.floating_video_off) to
                { settings.floatingVideo = !settings.floatingVideo },
            getString(R.string.passwords) to PasswordsRef(this),
            getString(R.string.clear_data) to ClearDataRef(this),
            getString(R.string.about) to AboutRef(this),
        )
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.settings)
            .setItems(entries.map { it.first }.toTypedArray()) { _, which -> entries[which].second() }
            .show()
    }

    fun chooseSearchEngine() {
        val engines = Settings.ENGINES
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.search_engine)
            .setSingleChoiceItems(engines.map { it.name }.toTypedArray(), engines.indexOf(browser.settings.searchEngine)) { dialog, which ->
                browser.settings.searchEngine = engines[which]
                dialog.dismiss()
            }
            .show()
    }

    fun clearData() {
        val labels = intArrayOf(
            R.string.clear_data_cache, R.string.clear_data_cookies, R.string.clear_data_history, R.string.clear_data_permissions,
        )
        val chosen = BooleanArray(labels.size)
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.clear_data)
            .setMultiChoiceItems(labels.map { getString(it) }.toTypedArray(), chosen) { _, which, on -> chosen[which] = on }
            .setPositiveButton(R.string.clear) { _, _ ->
                var flags = 0L
                if (chosen[0]) flags = flags or StorageController.ClearFlags.ALL_CACHES
                if (chosen[1]) flags = flags or StorageController.ClearFlags.SITE_DATA
                if (chosen[2]) browser.places.clearHistory()
                if (chosen[3]) flags = flags or StorageController.ClearFlags.PERMISSIONS
                if (flags == 0L) {
                    say(getString(R.string.data_cleared))
                } else {
                    browser.runtime.storageController.clearData(flags).accept(
                        { say(getString(R.string.data_cleared)) },
                        { say(getString(R.string.clear_failed)) },
                    )
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    fun showAbout() {
        MaterialAlertDialogBuilder(this)
            .setTitle(R.string.app_name)
            .setMessage(getString(R.string.about_message, BuildConfig.VERSION_NAME))
            .setPositiveButton(android.R.string.ok, null)
            .show()
    }

    fun showPasswords() {
        startActivity(Intent(this, PasswordsActivity::class.java))
    }

    private companion object {
        const val ACTION_MEDIA = "com.gallatec.android.MEDIA"
        const val EXTRA_PLAY = "play"
        val SCHEME = Regex("^[a-zA-Z][a-zA-Z0-9+.-]*://")
        val HOST = Regex("^(localhost|[^\\s/:?#]+\\.[^\\s/:?#]+)(:\\d+)?([/?#].*)?$")
    }
}

/** Keeps a places sheet's list, its empty text and its clear button in step with its rows. */
fun showPlacesRefresh(
    adapter: BaseAdapter,
    empty: TextView,
    items: MutableList<Place>,
    clear: View,
    bookmarks: Boolean,
) {
    adapter.notifyDataSetChanged()
    empty.isVisible = items.isEmpty()
    clear.isVisible = !bookmarks && items.isNotEmpty()
}
