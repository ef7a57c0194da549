/* Stand-in for Cronet (org.chromium.net): what a response started with. */
package org.chromium.net;

/**
 * Concrete here, with only a status code; Cronet's UrlResponseInfo is abstract.
 */
public class UrlResponseInfo {
    private final int httpStatusCode;

    UrlResponseInfo(int httpStatusCode) {
        this.httpStatusCode = httpStatusCode;
    }

    public int getHttpStatusCode() {
        return httpStatusCode;
    }
}
