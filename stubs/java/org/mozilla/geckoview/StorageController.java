/* Stand-in for GeckoView's StorageController: the engine keeps no site data here, so clearing succeeds. */
package org.mozilla.geckoview;

public final class StorageController {
    public static class ClearFlags {
        public static final long COOKIES = 1L;
        public static final long NETWORK_CACHE = 1L << 1;
        public static final long IMAGE_CACHE = 1L << 2;
        public static final long DOM_STORAGES = 1L << 4;
        public static final long PERMISSIONS = 1L << 5;
        public static final long SITE_SETTINGS = 1L << 7;
        public static final long ALL_CACHES = NETWORK_CACHE | IMAGE_CACHE;
        public static final long SITE_DATA = (1L << 8) | (1L << 9) | COOKIES | DOM_STORAGES;
    }

    /** The flags of the last clearData call. */
    public long cleared;

    public GeckoResult<Void> clearData(long flags) {
        cleared |= flags;
        return GeckoResult.fromValue(null);
    }
}
