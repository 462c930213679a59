/* Stand-in for GeckoView's GeckoRuntime: the engine's process-wide state and its controllers. */
package org.mozilla.geckoview;

import android.content.Context;

public class GeckoRuntime {
    private final Context context;
    private final WebExtensionController webExtensionController = new WebExtensionController(this);
    private final StorageController storageController = new StorageController();
    private Autocomplete.StorageDelegate autocompleteStorageDelegate;

    private GeckoRuntime(Context context) { this.context = context; }

    /**
     * Only the application context is kept; unlike GeckoView's create, no engine is started here.
     */
    public static GeckoRuntime create(Context context) { return new GeckoRuntime(context.getApplicationContext()); }

    Context getContext() { return context; }

    public WebExtensionController getWebExtensionController() { return webExtensionController; }

    public StorageController getStorageController() { return storageController; }

    public Autocomplete.StorageDelegate getAutocompleteStorageDelegate() { return autocompleteStorageDelegate; }

    public void setAutocompleteStorageDelegate(Autocomplete.StorageDelegate delegate) { autocompleteStorageDelegate = delegate; }
}
