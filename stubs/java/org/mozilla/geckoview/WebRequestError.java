/* Stand-in for GeckoView's WebRequestError: why a load failed. */
package org.mozilla.geckoview;

public class WebRequestError extends Exception {
    public static final int ERROR_CATEGORY_UNKNOWN = 1;
    public static final int ERROR_CATEGORY_SECURITY = 2;
    public static final int ERROR_CATEGORY_NETWORK = 3;
    public static final int ERROR_CATEGORY_CONTENT = 4;
    public static final int ERROR_CATEGORY_URI = 5;
    public static final int ERROR_CATEGORY_PROXY = 6;
    public static final int ERROR_CATEGORY_SAFEBROWSING = 7;

    public final int code;
    public final int category;

    public WebRequestError(int code, int category) {
        super("error " + code);
        this.code = code;
        this.category = category;
    }
}
