/*
 * Stand-in for GeckoView's GeckoSession: one browsing context. It keeps its open state, its
 * delegates and the addresses it loaded, and calls the delegates on the main thread in
 * GeckoView's order. It renders nothing: what a page itself does (a title, a prompt, a
 * permission request, a context menu, media, a crash) comes from whoever drives the delegates.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class GeckoSession {
    private final GeckoSessionSettings settings;
    private final WebExtension.SessionController webExtensionController = new WebExtension.SessionController();
    private final SessionFinder finder = new SessionFinder(this);
    private final List<String> history = new ArrayList<>();
    private int index = -1;
    private GeckoRuntime runtime;
    private boolean active;
    boolean extensionsSeeActive;

    private PromptDelegate promptDelegate;
    private PermissionDelegate permissionDelegate;
    private HistoryDelegate historyDelegate;
    private NavigationDelegate navigationDelegate;
    private ProgressDelegate progressDelegate;
    private ContentDelegate contentDelegate;
    private MediaSession.Delegate mediaSessionDelegate;

    public GeckoSession() { this(new GeckoSessionSettings.Builder().build()); }

    public GeckoSession(GeckoSessionSettings settings) { this.settings = settings; }

    static void post(Runnable run) { new Handler(Looper.getMainLooper()).post(run); }

    public GeckoSessionSettings getSettings() { return settings; }

    public void open(GeckoRuntime runtime) {
        if (this.runtime != null) throw new IllegalStateException("Session is open");
        this.runtime = runtime;
    }

    public boolean isOpen() { return runtime != null; }

    public void close() { runtime = null; }

    public GeckoRuntime getRuntime() { return runtime; }

    public boolean getActive() { return active; }

    public void setActive(boolean active) { this.active = active; }

    /** The address shown now, or null before the first load. */
    public String getCurrentUri() { return index < 0 ? null : history.get(index); }

    /**
     * The load runs later in one posted main-thread task. Once the load request is allowed, every
     * event of the load fires back to back in that task, not spread out as a page loads.
     */
    public void loadUri(String uri) { post(() -> navigate(uri, true)); }

    public void reload() { post(() -> { if (index >= 0) navigate(history.get(index), false); }); }

    public void stop() {
        post(() -> { if (isOpen() && progressDelegate != null) progressDelegate.onPageStop(this, false); });
    }

    public void goBack() { post(() -> walk(-1)); }

    public void goForward() { post(() -> walk(1)); }

    private void walk(int step) {
        int target = index + step;
        if (target < 0 || target >= history.size()) return;
        index = target;
        navigate(history.get(target), false);
    }

    private void navigate(String uri, boolean record) {
        if (!isOpen()) return;
        GeckoResult<AllowOrDeny> decision = navigationDelegate == null ? null
                : navigationDelegate.onLoadRequest(this, new NavigationDelegate.LoadRequest(uri, getCurrentUri()));
        if (decision == null) show(uri, record);
        else decision.accept(answer -> { if (answer != AllowOrDeny.DENY) show(uri, record); });
    }

    private void show(String uri, boolean record) {
        String previous = getCurrentUri();
        if (record) {
            history.subList(index + 1, history.size()).clear();
            history.add(uri);
            index = history.size() - 1;
        }
        if (progressDelegate != null) {
            progressDelegate.onPageStart(this, uri);
            // Security is judged only from the https scheme of the address, while GeckoView
            // reports it from the real connection's state.
            progressDelegate.onSecurityChange(this,
                    new ProgressDelegate.SecurityInformation("https".equals(Uri.parse(uri).getScheme())));
        }
        if (navigationDelegate != null) {
            // Always passes no content permissions and no user gesture, whatever the page is,
            // unlike GeckoView, which reports the page's own permissions here.
            navigationDelegate.onLocationChange(this, uri, Collections.emptyList(), false);
            navigationDelegate.onCanGoBack(this, index > 0);
            navigationDelegate.onCanGoForward(this, index < history.size() - 1);
        }
        // The flags are always VISIT_TOP_LEVEL, never a redirect flag, and the result the delegate
        // returns is not read.
        if (historyDelegate != null) historyDelegate.onVisited(this, uri, previous, HistoryDelegate.VISIT_TOP_LEVEL);
        if (progressDelegate != null) {
            // Progress jumps straight to 100 and the stop always reports success. GeckoView sends
            // steps of progress and can report a failed stop, and onLoadError is never called by
            // this stub.
            progressDelegate.onProgressChange(this, 100);
            progressDelegate.onPageStop(this, true);
        }
    }

    public SessionFinder getFinder() { return finder; }

    public WebExtension.SessionController getWebExtensionController() { return webExtensionController; }

    public PromptDelegate getPromptDelegate() { return promptDelegate; }
    public void setPromptDelegate(PromptDelegate delegate) { promptDelegate = delegate; }
    public PermissionDelegate getPermissionDelegate() { return permissionDelegate; }
    public void setPermissionDelegate(PermissionDelegate delegate) { permissionDelegate = delegate; }
    public HistoryDelegate getHistoryDelegate() { return historyDelegate; }
    public void setHistoryDelegate(HistoryDelegate delegate) { historyDelegate = delegate; }
    public NavigationDelegate getNavigationDelegate() { return navigationDelegate; }
    public void setNavigationDelegate(NavigationDelegate delegate) { navigationDelegate = delegate; }
    public ProgressDelegate getProgressDelegate() { return progressDelegate; }
    public void setProgressDelegate(ProgressDelegate delegate) { progressDelegate = delegate; }
    public ContentDelegate getContentDelegate() { return contentDelegate; }
    public void setContentDelegate(ContentDelegate delegate) { contentDelegate = delegate; }
    public MediaSession.Delegate getMediaSessionDelegate() { return mediaSessionDelegate; }
    public void setMediaSessionDelegate(MediaSession.Delegate delegate) { mediaSessionDelegate = delegate; }

    public interface HistoryDelegate {
        int VISIT_TOP_LEVEL = 1;
        int VISIT_REDIRECT_TEMPORARY = 2;
        int VISIT_REDIRECT_PERMANENT = 4;
        int VISIT_REDIRECT_SOURCE = 8;
        int VISIT_REDIRECT_SOURCE_PERMANENT = 16;
        int VISIT_UNRECOVERABLE_ERROR = 32;

        default GeckoResult<Boolean> onVisited(GeckoSession session, String url, String lastVisitedURL, int flags) { return null; }
        default GeckoResult<boolean[]> getVisited(GeckoSession session, String[] urls) { return null; }
    }

    public interface NavigationDelegate {
        class LoadRequest {
            public final String uri;
            public final String triggerUri;

            public LoadRequest(String uri, String triggerUri) {
                this.uri = uri;
                this.triggerUri = triggerUri;
            }
        }

        default void onLocationChange(GeckoSession session, String url, List<PermissionDelegate.ContentPermission> perms, boolean hasUserGesture) {}
        default void onCanGoBack(GeckoSession session, boolean canGoBack) {}
        default void onCanGoForward(GeckoSession session, boolean canGoForward) {}
        default GeckoResult<AllowOrDeny> onLoadRequest(GeckoSession session, LoadRequest request) { return null; }
        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) { return null; }
        default GeckoResult<String> onLoadError(GeckoSession session, String uri, WebRequestError error) { return null; }
    }

    public interface ProgressDelegate {
        class SecurityInformation {
            public final boolean isSecure;

            public SecurityInformation(boolean isSecure) { this.isSecure = isSecure; }
        }

        default void onPageStart(GeckoSession session, String url) {}
        default void onPageStop(GeckoSession session, boolean success) {}
        default void onProgressChange(GeckoSession session, int progress) {}
        default void onSecurityChange(GeckoSession session, SecurityInformation securityInfo) {}
    }

    public interface ContentDelegate {
        class ContextElement {
            public static final int TYPE_NONE = 0;
            public static final int TYPE_IMAGE = 1;
            public static final int TYPE_VIDEO = 2;
            public static final int TYPE_AUDIO = 3;

            public final String baseUri;
            public final String linkUri;
            public final String title;
            public final String altText;
            public final int type;
            public final String srcUri;

            public ContextElement(String baseUri, String linkUri, String title, String altText, int type, String srcUri) {
                this.baseUri = baseUri;
                this.linkUri = linkUri;
                this.title = title;
                this.altText = altText;
                this.type = type;
                this.srcUri = srcUri;
            }
        }

        default void onTitleChange(GeckoSession session, String title) {}
        default void onContextMenu(GeckoSession session, int screenX, int screenY, ContextElement element) {}
        default void onCloseRequest(GeckoSession session) {}
        default void onFullScreen(GeckoSession session, boolean fullScreen) {}
        default void onExternalResponse(GeckoSession session, WebResponse response) {}
        default void onCrash(GeckoSession session) {}
        default void onKill(GeckoSession session) {}
    }

    public interface PermissionDelegate {
        int PERMISSION_GEOLOCATION = 0;
        int PERMISSION_DESKTOP_NOTIFICATION = 1;
        int PERMISSION_PERSISTENT_STORAGE = 2;
        int PERMISSION_XR = 3;
        int PERMISSION_AUTOPLAY_INAUDIBLE = 4;
        int PERMISSION_AUTOPLAY_AUDIBLE = 5;
        int PERMISSION_MEDIA_KEY_SYSTEM_ACCESS = 6;
        int PERMISSION_TRACKING = 7;
        int PERMISSION_STORAGE_ACCESS = 8;

        class ContentPermission {
            public static final int VALUE_PROMPT = 3;
            public static final int VALUE_DENY = 2;
            public static final int VALUE_ALLOW = 1;

            public final String uri;
            public final String thirdPartyOrigin;
            public final int permission;

            public ContentPermission(String uri, String thirdPartyOrigin, int permission) {
                this.uri = uri;
                this.thirdPartyOrigin = thirdPartyOrigin;
                this.permission = permission;
            }
        }

        class MediaSource {
            public static final int SOURCE_CAMERA = 0;
            public static final int SOURCE_SCREEN = 1;
            public static final int SOURCE_MICROPHONE = 2;
            public static final int SOURCE_AUDIOCAPTURE = 3;
            public static final int SOURCE_OTHER = 4;

            public final String id;
            public final String name;
            public final int source;

            public MediaSource(String id, String name, int source) {
                this.id = id;
                this.name = name;
                this.source = source;
            }
        }

        interface Callback {
            void grant();
            void reject();
        }

        interface MediaCallback {
            void grant(MediaSource video, MediaSource audio);
            void reject();
        }

        default void onAndroidPermissionsRequest(GeckoSession session, String[] permissions, Callback callback) { callback.reject(); }
        default GeckoResult<Integer> onContentPermissionRequest(GeckoSession session, ContentPermission perm) { return null; }
        default void onMediaPermissionRequest(GeckoSession session, String uri, MediaSource[] video, MediaSource[] audio, MediaCallback callback) { callback.reject(); }
    }

    public interface PromptDelegate {
        /** What a prompt was answered with: the confirmed value, or null when dismissed. */
        class PromptResponse {
            public final BasePrompt prompt;
            public final Object value;

            PromptResponse(BasePrompt prompt, Object value) {
                this.prompt = prompt;
                this.value = value;
            }
        }

        interface PromptInstanceDelegate {
            /**
             * Nothing in this stub calls onPromptDismiss, whereas GeckoView calls it when the page
             * withdraws a prompt that is still open.
             */
            default void onPromptDismiss(BasePrompt prompt) {}
        }

        class BasePrompt {
            public final String title;
            private boolean complete;
            private PromptInstanceDelegate delegate;

            BasePrompt(String title) { this.title = title; }

            public boolean isComplete() { return complete; }

            public PromptInstanceDelegate getDelegate() { return delegate; }

            public void setDelegate(PromptInstanceDelegate delegate) { this.delegate = delegate; }

            PromptResponse answer(Object value) {
                complete = true;
                return new PromptResponse(this, value);
            }

            public PromptResponse dismiss() { return answer(null); }
        }

        class AlertPrompt extends BasePrompt {
            public final String message;

            public AlertPrompt(String title, String message) {
                super(title);
                this.message = message;
            }
        }

        class ButtonPrompt extends BasePrompt {
            public static class Type {
                public static final int POSITIVE = 0;
                public static final int NEGATIVE = 2;
            }

            public final String message;

            public ButtonPrompt(String title, String message) {
                super(title);
                this.message = message;
            }

            public PromptResponse confirm(int selection) { return answer(selection); }
        }

        class TextPrompt extends BasePrompt {
            public final String message;
            public final String defaultValue;

            public TextPrompt(String title, String message, String defaultValue) {
                super(title);
                this.message = message;
                this.defaultValue = defaultValue;
            }

            public PromptResponse confirm(String text) { return answer(text); }
        }

        class ChoicePrompt extends BasePrompt {
            public static class Type {
                public static final int MENU = 1;
                public static final int SINGLE = 2;
                public static final int MULTIPLE = 3;
            }

            public static class Choice {
                public final String id;
                public final String label;
                public final boolean selected;
                public final boolean separator;
                public final Choice[] items;

                public Choice(String id, String label, boolean selected, boolean separator, Choice[] items) {
                    this.id = id;
                    this.label = label;
                    this.selected = selected;
                    this.separator = separator;
                    this.items = items;
                }
            }

            public final int type;
            public final Choice[] choices;

            public ChoicePrompt(String title, int type, Choice[] choices) {
                super(title);
                this.type = type;
                this.choices = choices;
            }

            public PromptResponse confirm(Choice selected) { return answer(selected); }

            public PromptResponse confirm(Choice[] selected) { return answer(selected); }
        }

        class FilePrompt extends BasePrompt {
            public static class Type {
                public static final int SINGLE = 1;
                public static final int MULTIPLE = 2;
                public static final int FOLDER = 3;
            }

            public final int type;
            public final String[] mimeTypes;

            public FilePrompt(String title, int type, String[] mimeTypes) {
                super(title);
                this.type = type;
                this.mimeTypes = mimeTypes;
            }

            /**
             * The context is ignored and the uri is passed through as it is, whereas GeckoView
             * uses the context to read the chosen file.
             */
            public PromptResponse confirm(Context context, Uri uri) { return answer(uri); }

            public PromptResponse confirm(Context context, Uri[] uris) { return answer(uris); }
        }

        class DateTimePrompt extends BasePrompt {
            public static class Type {
                public static final int DATE = 1;
                public static final int MONTH = 2;
                public static final int WEEK = 3;
                public static final int TIME = 4;
                public static final int DATETIME_LOCAL = 5;
            }

            public final int type;
            public final String defaultValue;
            public final String minValue;
            public final String maxValue;

            public DateTimePrompt(String title, int type, String defaultValue, String minValue, String maxValue) {
                super(title);
                this.type = type;
                this.defaultValue = defaultValue;
                this.minValue = minValue;
                this.maxValue = maxValue;
            }

            public PromptResponse confirm(String datetime) { return answer(datetime); }
        }

        class ColorPrompt extends BasePrompt {
            public final String defaultValue;

            public ColorPrompt(String title, String defaultValue) {
                super(title);
                this.defaultValue = defaultValue;
            }

            public PromptResponse confirm(String color) { return answer(color); }
        }

        class AuthPrompt extends BasePrompt {
            public static class AuthOptions {
                public static class Flags {
                    public static final int HOST = 1;
                    public static final int PROXY = 2;
                    public static final int ONLY_PASSWORD = 8;
                    public static final int PREVIOUS_FAILED = 16;
                }

                public final int flags;
                public final String uri;
                public final String username;
                public final String password;

                public AuthOptions(int flags, String uri, String username, String password) {
                    this.flags = flags;
                    this.uri = uri;
                    this.username = username;
                    this.password = password;
                }
            }

            public final String message;
            public final AuthOptions authOptions;

            public AuthPrompt(String title, String message, AuthOptions authOptions) {
                super(title);
                this.message = message;
                this.authOptions = authOptions;
            }

            public PromptResponse confirm(String password) { return answer(new String[] {password}); }

            public PromptResponse confirm(String username, String password) { return answer(new String[] {username, password}); }
        }

        class AutocompleteRequest<T extends Autocomplete.Option<?>> extends BasePrompt {
            public final T[] options;

            public AutocompleteRequest(T[] options) {
                super(null);
                this.options = options;
            }

            public PromptResponse confirm(Autocomplete.Option<?> selection) { return answer(selection); }
        }

        class PopupPrompt extends BasePrompt {
            public final String targetUri;

            public PopupPrompt(String targetUri) {
                super(null);
                this.targetUri = targetUri;
            }

            public PromptResponse confirm(AllowOrDeny response) { return answer(response); }
        }

        class SharePrompt extends BasePrompt {
            public static class Result {
                public static final int SUCCESS = 0;
                public static final int FAILURE = 1;
                public static final int ABORT = 2;
            }

            public final String text;
            public final String uri;

            public SharePrompt(String title, String text, String uri) {
                super(title);
                this.text = text;
                this.uri = uri;
            }

            public PromptResponse confirm(int response) { return answer(response); }
        }

        class BeforeUnloadPrompt extends BasePrompt {
            public BeforeUnloadPrompt() { super(null); }

            public PromptResponse confirm(AllowOrDeny allowOrDeny) { return answer(allowOrDeny); }
        }

        class RepostConfirmPrompt extends BasePrompt {
            public RepostConfirmPrompt() { super(null); }

            public PromptResponse confirm(AllowOrDeny allowOrDeny) { return answer(allowOrDeny); }
        }

        default GeckoResult<PromptResponse> onAlertPrompt(GeckoSession session, AlertPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onButtonPrompt(GeckoSession session, ButtonPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onTextPrompt(GeckoSession session, TextPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onChoicePrompt(GeckoSession session, ChoicePrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onFilePrompt(GeckoSession session, FilePrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onDateTimePrompt(GeckoSession session, DateTimePrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onColorPrompt(GeckoSession session, ColorPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onAuthPrompt(GeckoSession session, AuthPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onLoginSave(GeckoSession session, AutocompleteRequest<Autocomplete.LoginSaveOption> request) { return null; }
        default GeckoResult<PromptResponse> onLoginSelect(GeckoSession session, AutocompleteRequest<Autocomplete.LoginSelectOption> request) { return null; }
        default GeckoResult<PromptResponse> onPopupPrompt(GeckoSession session, PopupPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onSharePrompt(GeckoSession session, SharePrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onBeforeUnloadPrompt(GeckoSession session, BeforeUnloadPrompt prompt) { return null; }
        default GeckoResult<PromptResponse> onRepostConfirmPrompt(GeckoSession session, RepostConfirmPrompt prompt) { return null; }
    }
}
