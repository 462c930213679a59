/*
 * When the page helper connects, stores the port on the tab and routes the port's messages and
 * disconnect to a TabPortDelegate.
 */
package com.gallatec.android

import org.mozilla.geckoview.WebExtension

class TabMessageDelegate(
    private val tab: Tab,
    private val media: Media,
) : WebExtension.MessageDelegate {
    override fun onConnect(port: WebExtension.Port) {
        tab.media.port = port
        port.setDelegate(TabPortDelegate(tab, media))
    }
}
