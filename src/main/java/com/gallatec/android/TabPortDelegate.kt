/*
 * Handles messages and disconnects on a tab's helper port, keeping the video size the page reports
 * and notifying Media after each change.
 */
package com.gallatec.android

import android.util.Size
import org.json.JSONObject
import org.mozilla.geckoview.WebExtension

class TabPortDelegate(
    private val tab: Tab,
    private val media: Media,
) : WebExtension.PortDelegate {

    override fun onPortMessage(message: Any, port: WebExtension.Port) {
        val msg = message as? JSONObject ?: return
        if (msg.optString("type") != "video") return
        val w = msg.optInt("width")
        val h = msg.optInt("height")
        // For example, playing true with width 640 and height 360 gives Size(640, 360); a paused
        // video or a missing size clears it.
        tab.media.pageVideo = if (msg.optBoolean("playing") && w > 0 && h > 0) Size(w, h) else null
        media.changed(tab)
    }

    override fun onDisconnect(port: WebExtension.Port) {
        // Ignore ports that are no longer this tab's.
        if (tab.media.port !== port) return
        tab.media.port = null
        tab.media.pageVideo = null
        media.changed(tab)
    }
}
