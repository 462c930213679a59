/* Stand-in for GeckoView's WebRequest: an address to fetch and its referrer. */
package org.mozilla.geckoview;

public class WebRequest {
    public final String uri;
    public final String referrer;

    private WebRequest(String uri, String referrer) {
        this.uri = uri;
        this.referrer = referrer;
    }

    /**
     * Holds only an address and a referrer, unlike GeckoView's builder, which also takes headers.
     */
    public static class Builder {
        private final String uri;
        private String referrer;

        public Builder(String uri) { this.uri = uri; }

        public Builder referrer(String referrer) {
            this.referrer = referrer;
            return this;
        }

        public WebRequest build() { return new WebRequest(uri, referrer); }
    }
}
