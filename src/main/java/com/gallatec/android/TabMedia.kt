package com.gallatec.android

import android.util.Size
import org.mozilla.geckoview.MediaSession
import org.mozilla.geckoview.WebExtension

// one tab's media state: its media session, playback and fullscreen state,
// the page's video size, and the extension port
class TabMedia {
    /**
     * One instance per Tab, kept when restart swaps in a new session.
     */
    var session: MediaSession? = null
    var playing = false
    var fullScreenVideo: Size? = null
    var pageVideo: Size? = null
    var port: WebExtension.Port? = null
}
