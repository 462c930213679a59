/* Stand-in for GeckoView's WebResponse: a response's address, status, headers and body. */
package org.mozilla.geckoview;

import java.io.InputStream;
import java.util.Map;

public class WebResponse {
    public final String uri;
    public final int statusCode;
    public final Map<String, String> headers;
    public final InputStream body;

    public WebResponse(String uri, int statusCode, Map<String, String> headers, InputStream body) {
        this.uri = uri;
        this.statusCode = statusCode;
        this.headers = headers;
        this.body = body;
    }
}
