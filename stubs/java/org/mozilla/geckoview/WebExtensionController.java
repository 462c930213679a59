/* Stand-in for GeckoView's WebExtensionController: installs built-in extensions from the app's assets. */
package org.mozilla.geckoview;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;
import org.json.JSONObject;

public class WebExtensionController {
    private static final String ASSETS = "resource://android/assets/";

    private final GeckoRuntime runtime;
    private final Map<String, WebExtension> installed = new HashMap<>();
    private PromptDelegate promptDelegate;

    WebExtensionController(GeckoRuntime runtime) { this.runtime = runtime; }

    public interface PromptDelegate {
        default GeckoResult<AllowOrDeny> onOptionalPrompt(WebExtension extension, String[] permissions,
                String[] origins, String[] dataCollectionPermissions) { return GeckoResult.deny(); }
    }

    public PromptDelegate getPromptDelegate() { return promptDelegate; }

    public void setPromptDelegate(PromptDelegate delegate) { promptDelegate = delegate; }

    /** Installs the extension whose manifest.json is in the asset folder the address names. */
    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        WebExtension known = installed.get(id);
        if (known != null) return GeckoResult.fromValue(known);
        if (!uri.startsWith(ASSETS)) return GeckoResult.fromException(new IllegalArgumentException(uri));
        String folder = uri.substring(ASSETS.length());
        // Reads just manifest.json and runs no extension code, unlike GeckoView, which loads and
        // runs the extension.
        try (InputStream in = runtime.getContext().getAssets().open(folder + "manifest.json");
             Scanner scanner = new Scanner(in, StandardCharsets.UTF_8.name()).useDelimiter("\\A")) {
            WebExtension extension = new WebExtension(id, uri, new JSONObject(scanner.next()));
            installed.put(id, extension);
            return GeckoResult.fromValue(extension);
        } catch (Exception e) {
            return GeckoResult.fromException(e);
        }
    }

    /** Tells extensions which tab is active. */
    public void setTabActive(GeckoSession session, boolean active) {
        // Only records the flag on the session, where GeckoView also tells the extensions that the
        // tab changed.
        session.extensionsSeeActive = active;
    }
}
