/*
 * Copies GeckoView media-session callbacks into a tab's media state and notifies Media after every
 * callback, so its listeners see each change. Activation and play set the tab's current session.
 * Deactivation clears state only for that same session, while pause and stop just clear the
 * playing flag.
 */
package com.gallatec.android

import android.util.Size
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.MediaSession

class TabMediaDelegate(
    private val tab: Tab,
    private val media: Media,
) : MediaSession.Delegate {

    override fun onActivated(session: GeckoSession, mediaSession: MediaSession) {
        tab.media.session = mediaSession
        media.changed(tab)
    }

    override fun onDeactivated(session: GeckoSession, mediaSession: MediaSession) {
        // The identity check keeps a late deactivation of an older session from wiping out a newer
        // one.
        if (tab.media.session === mediaSession) {
            tab.media.session = null
            tab.media.playing = false
            tab.media.fullScreenVideo = null
        }
        media.changed(tab)
    }

    override fun onPlay(session: GeckoSession, mediaSession: MediaSession) {
        // Playing also makes this the tab's session.
        tab.media.session = mediaSession
        tab.media.playing = true
        media.changed(tab)
    }

    override fun onPause(session: GeckoSession, mediaSession: MediaSession) {
        tab.media.playing = false
        media.changed(tab)
    }

    override fun onStop(session: GeckoSession, mediaSession: MediaSession) {
        tab.media.playing = false
        media.changed(tab)
    }

    /**
     * For example, enabled with width 1920 and height 1080 gives Size(1920, 1080), while leaving
     * fullscreen or a zero dimension gives null.
     */
    override fun onFullscreen(
        session: GeckoSession,
        mediaSession: MediaSession,
        enabled: Boolean,
        meta: MediaSession.ElementMetadata?,
    ) {
        // Keep the video size only while fullscreen and when it is known.
        tab.media.fullScreenVideo = meta?.takeIf { enabled && it.width > 0 && it.height > 0 }
            ?.let { Size(it.width.toInt(), it.height.toInt()) }
        media.changed(tab)
    }
}
