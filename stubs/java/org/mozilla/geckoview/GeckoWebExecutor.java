/* Stand-in for GeckoView's GeckoWebExecutor: fetches an address over java.net off the main thread. */
package org.mozilla.geckoview;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GeckoWebExecutor {
    public GeckoWebExecutor(GeckoRuntime runtime) {}

    public GeckoResult<WebResponse> fetch(WebRequest request) {
        GeckoResult<WebResponse> result = new GeckoResult<>();
        new Thread(() -> {
            try {
                // Only the address and referrer are sent, over java.net; GeckoView's executor also
                // sends the request's method, headers and body.
                URLConnection connection = new URL(request.uri).openConnection();
                if (request.referrer != null) connection.setRequestProperty("Referer", request.referrer);
                int status = connection instanceof HttpURLConnection
                        ? ((HttpURLConnection) connection).getResponseCode() : 200;
                Map<String, String> headers = new LinkedHashMap<>();
                for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                    if (header.getKey() != null) headers.put(header.getKey(), String.join(", ", header.getValue()));
                }
                InputStream body = status >= 400
                        ? ((HttpURLConnection) connection).getErrorStream() : connection.getInputStream();
                result.complete(new WebResponse(connection.getURL().toString(), status, headers, body));
            } catch (Exception e) {
                result.completeExceptionally(e);
            }
        }).start();
        return result;
    }
}
