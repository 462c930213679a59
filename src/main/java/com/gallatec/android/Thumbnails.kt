package com.gallatec.android

import org.mozilla.geckoview.GeckoView

/** Screenshots of the tabs' pages. */
class Thumbnails {
    /** Captures the page the view shows into the tab, then calls done. */
    fun capture(tab: Tab, view: GeckoView, done: () -> Unit) {
        view.capturePixels().accept({ bitmap ->
            if (bitmap != null) {
                tab.thumbnail = bitmap
                tab.thumbnailKey = tab.url
            }
            done()
        }, { done() })
    }

    /** Drops a closed tab's screenshot, freeing it unless one of the remaining tabs holds it too. */
    fun forget(tab: Tab, remaining: List<Tab>) {
        val bitmap = tab.thumbnail
        tab.thumbnail = null
        tab.thumbnailKey = null
        if (bitmap != null && remaining.none { it.thumbnail === bitmap }) bitmap.recycle()
    }
}
