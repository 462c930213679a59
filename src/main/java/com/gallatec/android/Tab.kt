package com.gallatec.android

import android.graphics.Bitmap
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.WebExtension

class Tab(
    var session: GeckoSession,
    // the tab this one was spawned from
    var openedBy: Tab?,
    // the session arrived via onNewSession; GeckoView opens it itself
    var geckoOpens: Boolean,
) {
    var url = ""
    var title = ""
    var loading = false
    /**
     * 100 means idle: onPageStart resets it to 0 and onPageStop sets it back to 100.
     */
    var progress = 100
    var secure = false
    var canGoBack = false
    var canGoForward = false
    var failed = false
    var desktopMode = false
    var shieldAction: WebExtension.Action? = null
    // whether the tab was last reported to extensions as active (see TabManager.show)
    var reportedActive = false

    // the url to load once the session is open
    var pendingUrl: String? = null

    // the screenshot and its cache key
    var thumbnail: Bitmap? = null
    var thumbnailKey: String? = null

    val media = TabMedia()

    /**
     * Falls back to the shown form of the url when the title is blank.
     */
    val displayTitle get() = title.ifBlank { Urls.display(url) }
}
