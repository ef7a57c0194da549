/*
 * Stand-in for Cronet (org.chromium.net): a GET request run with the JDK's HttpURLConnection on
 * the given executor, keeping Cronet's callback order: onResponseStarted, then each read()
 * answered by onReadCompleted, then onSucceeded at the end of the body, or onFailed on an error
 * (also when a callback throws).
 */
package org.chromium.net;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.Executor;

public class UrlRequest {
    private final String url;
    private final Callback callback;
    private final Executor executor;
    private InputStream body;
    private UrlResponseInfo responseInfo;

    private UrlRequest(String url, Callback callback, Executor executor) {
        this.url = url;
        this.callback = callback;
        this.executor = executor;
    }

    public void start() {
        executor.execute(() -> {
            try {
                // HttpURLConnection follows redirects itself, so Cronet's onRedirectReceived step
                // never happens here.
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                int code = connection.getResponseCode();
                body = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
                responseInfo = new UrlResponseInfo(code);
                callback.onResponseStarted(this, responseInfo);
            } catch (Exception e) {
                fail(e);
            }
        });
    }

    public void read(ByteBuffer buffer) {
        executor.execute(() -> {
            try {
                byte[] chunk = new byte[buffer.remaining()];
                int count = body == null ? -1 : body.read(chunk);
                if (count < 0) {
                    if (body != null) {
                        body.close();
                    }
                    callback.onSucceeded(this, responseInfo);
                } else {
                    buffer.put(chunk, 0, count);
                    callback.onReadCompleted(this, responseInfo, buffer);
                }
            } catch (Exception e) {
                fail(e);
            }
        });
    }

    private void fail(Exception e) {
        callback.onFailed(this, responseInfo, new CronetException(e.toString(), e));
    }

    public static class Builder {
        private final String url;
        private final Callback callback;
        private final Executor executor;

        Builder(String url, Callback callback, Executor executor) {
            this.url = url;
            this.callback = callback;
            this.executor = executor;
        }

        public UrlRequest build() {
            return new UrlRequest(url, callback, executor);
        }
    }

    public abstract static class Callback {
        public abstract void onResponseStarted(UrlRequest request, UrlResponseInfo info) throws Exception;

        public abstract void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) throws Exception;

        public abstract void onSucceeded(UrlRequest request, UrlResponseInfo info);

        public abstract void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error);
    }
}
