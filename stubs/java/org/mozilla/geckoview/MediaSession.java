/* Stand-in for GeckoView's MediaSession: a page's media that the browser can play and pause. */
package org.mozilla.geckoview;

public class MediaSession {
    private final GeckoSession session;

    public MediaSession(GeckoSession session) { this.session = session; }

    public void play() {
        // Posts onPlay straight to the delegate without touching any media; GeckoView instead
        // sends the play command to the page's media.
        GeckoSession.post(() -> { Delegate d = session.getMediaSessionDelegate(); if (d != null) d.onPlay(session, this); });
    }

    public void pause() {
        GeckoSession.post(() -> { Delegate d = session.getMediaSessionDelegate(); if (d != null) d.onPause(session, this); });
    }

    public static class ElementMetadata {
        public final long width;
        public final long height;

        public ElementMetadata(long width, long height) {
            this.width = width;
            this.height = height;
        }
    }

    public interface Delegate {
        default void onActivated(GeckoSession session, MediaSession mediaSession) {}
        default void onDeactivated(GeckoSession session, MediaSession mediaSession) {}
        default void onPlay(GeckoSession session, MediaSession mediaSession) {}
        default void onPause(GeckoSession session, MediaSession mediaSession) {}
        default void onStop(GeckoSession session, MediaSession mediaSession) {}
        default void onFullscreen(GeckoSession session, MediaSession mediaSession, boolean enabled, ElementMetadata meta) {}
    }
}
