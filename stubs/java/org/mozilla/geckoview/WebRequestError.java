/* Stand-in for GeckoView's WebRequestError: why a load failed. */
package org.mozilla.geckoview;

/**
 * Carries a failed load's error code and category as public fields, with the exception message
 * built from the code alone.
 */
public class WebRequestError extends Exception {
    public static final int ERROR_CATEGORY_UNKNOWN = 1;
    public static final int ERROR_CATEGORY_SECURITY = 2;
    public static final int ERROR_CATEGORY_NETWORK = 3;
    public static final int ERROR_CATEGORY_CONTENT = 4;
    public static final int ERROR_CATEGORY_URI = 5;
    public static final int ERROR_CATEGORY_PROXY = 6;
    public static final int ERROR_CATEGORY_SAFEBROWSING = 7;

    public static final int ERROR_NET_INTERRUPT = 0x23;
    public static final int ERROR_NET_TIMEOUT = 0x33;
    public static final int ERROR_CONNECTION_REFUSED = 0x43;
    public static final int ERROR_REDIRECT_LOOP = 0x63;
    public static final int ERROR_OFFLINE = 0x73;
    public static final int ERROR_NET_RESET = 0x93;
    public static final int ERROR_CONTENT_CRASHED = 0x44;
    public static final int ERROR_UNKNOWN_HOST = 0x25;
    public static final int ERROR_MALFORMED_URI = 0x35;
    public static final int ERROR_UNKNOWN_PROTOCOL = 0x45;
    public static final int ERROR_FILE_NOT_FOUND = 0x55;
    public static final int ERROR_PROXY_CONNECTION_REFUSED = 0x26;
    public static final int ERROR_UNKNOWN_PROXY_HOST = 0x36;

    public final int code;
    public final int category;

    public WebRequestError(int code, int category) {
        super("error " + code);
        this.code = code;
        this.category = category;
    }
}
