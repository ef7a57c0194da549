/*
 * Stand-in for Cronet (org.chromium.net): the served API has no provider that runs on a JVM.
 * Requests are handed on to the JDK's HttpURLConnection (see UrlRequest).
 */
package org.chromium.net;

import android.content.Context;

import java.util.concurrent.Executor;

public class CronetEngine {
    public UrlRequest.Builder newUrlRequestBuilder(String url, UrlRequest.Callback callback, Executor executor) {
        return new UrlRequest.Builder(url, callback, executor);
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public CronetEngine build() {
            return new CronetEngine();
        }
    }
}
