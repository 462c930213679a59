/* Stand-in for GeckoView's GeckoSessionSettings: the user-agent and viewport modes. */
package org.mozilla.geckoview;

public final class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;
    public static final int USER_AGENT_MODE_DESKTOP = 1;
    public static final int VIEWPORT_MODE_MOBILE = 0;
    public static final int VIEWPORT_MODE_DESKTOP = 1;

    private int userAgentMode;
    private int viewportMode;

    public int getUserAgentMode() { return userAgentMode; }
    public void setUserAgentMode(int mode) { userAgentMode = mode; }
    public int getViewportMode() { return viewportMode; }
    public void setViewportMode(int mode) { viewportMode = mode; }

    /**
     * There are no setters here, unlike GeckoView's Builder; build always starts both modes at
     * mobile, 0.
     */
    public static final class Builder {
        public GeckoSessionSettings build() { return new GeckoSessionSettings(); }
    }
}
