/*
 * Stand-in for GeckoView's WebExtension: a built-in extension read from the app's assets, its
 * toolbar action, its tabs and its ports to the app.
 */
package org.mozilla.geckoview;

import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

public class WebExtension {
    public final String id;
    public final String location;
    public final MetaData metaData;
    private final Action defaultAction;
    private ActionDelegate actionDelegate;
    private TabDelegate tabDelegate;

    WebExtension(String id, String location, JSONObject manifest) {
        this.id = id;
        this.location = location;
        JSONObject options = manifest.optJSONObject("options_ui");
        String page = options != null ? options.optString("page", "") : manifest.optString("options_page", "");
        metaData = new MetaData(page.isEmpty() ? null : location + page, manifest.optString("name"));
        JSONObject action = manifest.optJSONObject("browser_action");
        defaultAction = action == null ? null : new Action(this, action.optString("default_title", null), null,
                action.has("default_popup") ? location + action.optString("default_popup") : null);
    }

    public void setActionDelegate(ActionDelegate delegate) {
        actionDelegate = delegate;
        if (delegate != null && defaultAction != null) delegate.onBrowserAction(this, null, defaultAction);
    }

    public ActionDelegate getActionDelegate() { return actionDelegate; }

    public void setTabDelegate(TabDelegate delegate) { tabDelegate = delegate; }

    public TabDelegate getTabDelegate() { return tabDelegate; }

    public static class MetaData {
        public final String optionsPageUrl;
        public final String name;

        MetaData(String optionsPageUrl, String name) {
            this.optionsPageUrl = optionsPageUrl;
            this.name = name;
        }
    }

    public static class Action {
        private final WebExtension extension;
        public final String title;
        public final String badgeText;
        final String popup;

        public Action(WebExtension extension, String title, String badgeText, String popup) {
            this.extension = extension;
            this.title = title;
            this.badgeText = badgeText;
            this.popup = popup;
        }

        /** This action with its unset fields taken from the default one. */
        public Action withDefault(Action fallback) {
            return new Action(extension, title != null ? title : fallback.title,
                    badgeText != null ? badgeText : fallback.badgeText, popup != null ? popup : fallback.popup);
        }

        /** A click on the toolbar button: the extension toggles its popup, loaded in the session it is given. */
        public void click() {
            // Calls onTogglePopup and loads the popup right here; GeckoView's click only notifies
            // the extension, and the engine later asks the delegate for a popup session.
            ActionDelegate delegate = extension.actionDelegate;
            if (popup == null || delegate == null) return;
            GeckoResult<GeckoSession> result = delegate.onTogglePopup(extension, this);
            if (result != null) result.accept(session -> { if (session != null) session.loadUri(popup); });
        }
    }

    public interface ActionDelegate {
        default void onBrowserAction(WebExtension extension, GeckoSession session, Action action) {}
        default GeckoResult<GeckoSession> onTogglePopup(WebExtension extension, Action action) { return null; }
        default GeckoResult<GeckoSession> onOpenPopup(WebExtension extension, Action action) { return null; }
    }

    public static class CreateTabDetails {
        public final Boolean active;
        public final String url;

        public CreateTabDetails(Boolean active, String url) {
            this.active = active;
            this.url = url;
        }
    }

    public static class UpdateTabDetails {
        public final Boolean active;

        public UpdateTabDetails(Boolean active) { this.active = active; }
    }

    public interface TabDelegate {
        default GeckoResult<GeckoSession> onNewTab(WebExtension source, CreateTabDetails details) { return null; }
        default void onOpenOptionsPage(WebExtension source) {}
    }

    public interface SessionTabDelegate {
        default GeckoResult<AllowOrDeny> onCloseTab(WebExtension source, GeckoSession session) { return GeckoResult.deny(); }
        default GeckoResult<AllowOrDeny> onUpdateTab(WebExtension extension, GeckoSession session, UpdateTabDetails details) { return GeckoResult.deny(); }
    }

    public interface MessageDelegate {
        default void onConnect(Port port) {}
    }

    public interface PortDelegate {
        default void onPortMessage(Object message, Port port) {}
        default void onDisconnect(Port port) {}
    }

    /** A connection a page's script opened to the app. */
    public static class Port {
        public final String name;
        private PortDelegate delegate;

        public Port(String name) { this.name = name; }

        /** Hands a message to the page's script. */
        public void postMessage(JSONObject message) {}

        public void setDelegate(PortDelegate delegate) { this.delegate = delegate; }

        public PortDelegate getDelegate() { return delegate; }
    }

    /** One session's delegates for each extension. */
    public static class SessionController {
        private final Map<String, ActionDelegate> actions = new HashMap<>();
        private final Map<String, SessionTabDelegate> tabs = new HashMap<>();
        private final Map<String, MessageDelegate> messages = new HashMap<>();

        public void setActionDelegate(WebExtension extension, ActionDelegate delegate) { actions.put(extension.id, delegate); }

        public ActionDelegate getActionDelegate(WebExtension extension) { return actions.get(extension.id); }

        public void setTabDelegate(WebExtension extension, SessionTabDelegate delegate) { tabs.put(extension.id, delegate); }

        public SessionTabDelegate getTabDelegate(WebExtension extension) { return tabs.get(extension.id); }

        public void setMessageDelegate(WebExtension extension, MessageDelegate delegate, String nativeApp) {
            messages.put(extension.id + "/" + nativeApp, delegate);
        }

        public MessageDelegate getMessageDelegate(WebExtension extension, String nativeApp) {
            return messages.get(extension.id + "/" + nativeApp);
        }
    }
}
