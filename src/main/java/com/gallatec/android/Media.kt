package com.gallatec.android

import android.util.Log
import org.json.JSONObject
import org.mozilla.geckoview.WebExtension

/**
 * What the browser has to know about a tab's media: the session GeckoView reports
 * through a [MediaSession.Delegate], and whether the page itself has a video
 * running, as told by the built-in helper extension.
 */
class Media(private val browser: Browser) {

    interface Listener {
        fun onMediaChanged(tab: Tab)
    }

    private var extension: WebExtension? = null

    /** Notified whenever a tab's media state changes. */
    val listeners = mutableSetOf<Listener>()

    /**
     * Tabs attached before this resolves get their helper in the success callback; later tabs get
     * it in attach.
     */
    fun install() {
        browser.runtime.webExtensionController
            .ensureBuiltIn(ASSET_URL, ID)
            .accept({ ext ->
                extension = ext
                // Some tabs may already be open by the time this resolves.
                browser.tabs.tabs.forEach(::attachHelper)
            }, { e ->
                Log.e(TAG, "Couldn't install the media helper", e)
            })
    }

    /** Wire up a tab's media session and its page-side helper. */
    fun attach(tab: Tab) {
        // Start from a clean media state.
        tab.media.apply {
            session = null
            playing = false
            fullScreenVideo = null
            pageVideo = null
            port = null
        }
        // Each attach installs a fresh delegate bound to this tab.
        tab.session.setMediaSessionDelegate(TabMediaDelegate(tab, this))
        attachHelper(tab)
    }

    /** Ask the page to float or restore its current video. */
    fun setFloating(tab: Tab, on: Boolean) {
        // With no port yet nothing is sent; send failures are logged and dropped.
        try {
            tab.media.port?.postMessage(JSONObject()
                .put("type", "float")
                .put("on", on))
        } catch (e: Exception) {
            Log.w(TAG, "Couldn't reach the page", e)
        }
    }

    private fun attachHelper(tab: Tab) {
        // Until install resolves there is no extension, and install then covers every open tab.
        val ext = extension ?: return
        tab.session.webExtensionController
            .setMessageDelegate(ext, TabMessageDelegate(tab, this), NATIVE_APP)
    }

    /**
     * Listeners run on the caller's thread, in the order they were added.
     */
    fun changed(tab: Tab) {
        listeners.forEach { it.onMediaChanged(tab) }
    }

    private companion object {
        const val ASSET_URL = "resource://android/assets/jara-media/"
        const val ID = "jara-media@jetio.org"

        // Native app name the page-side helper connects to.
        const val NATIVE_APP = "jara"
        const val TAG = "JaraMedia"
    }
}
