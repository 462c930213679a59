package com.gallatec.android

import android.graphics.Bitmap
import org.mozilla.geckoview.GeckoView

/** Screenshots of the tabs' pages, shared between tabs that show the same address. */
class Thumbnails {
    private val cache = HashMap<String, Bitmap>()

    /** Captures the page the view shows into the tab, then calls done. */
    fun capture(tab: Tab, view: GeckoView, done: () -> Unit) {
        view.capturePixels().accept({ bitmap ->
            val key = tab.url
            if (bitmap != null) {
                cache[key] = bitmap
                tab.thumbnail = bitmap
                tab.thumbnailKey = key
            }
            done()
        }, { done() })
    }

    /** Drops a closed tab's screenshot unless one of the remaining tabs holds it too. */
    fun forget(tab: Tab, remaining: List<Tab>) {
        val key = tab.thumbnailKey ?: return
        tab.thumbnail = null
        tab.thumbnailKey = null
        if (remaining.none { it.thumbnailKey == key }) cache.remove(key)
    }
}
