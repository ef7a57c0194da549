package com.pelvenor.sdbeautypicker;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.chromium.net.CronetException;
import org.chromium.net.UrlRequest;
import org.chromium.net.UrlResponseInfo;

/**
 * Reads the backup-link file: its first line goes to Utils.backupLink, its second to
 * Utils.webLink. A failed request or an error status leaves both as they are.
 */
public class HttpPicker extends UrlRequest.Callback {
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();

    @Override
    public void onResponseStarted(UrlRequest request, UrlResponseInfo info) {
        request.read(ByteBuffer.allocateDirect(4096));
    }

    @Override
    public void onReadCompleted(UrlRequest request, UrlResponseInfo info, ByteBuffer byteBuffer) {
        byteBuffer.flip();
        while (byteBuffer.hasRemaining()) {
            body.write(byteBuffer.get());
        }
        byteBuffer.clear();
        request.read(byteBuffer);
    }

    @Override
    public void onSucceeded(UrlRequest request, UrlResponseInfo info) {
        if (info.getHttpStatusCode() != 200) {
            return;
        }
        String[] lines = body.toString(StandardCharsets.UTF_8).split("\n");
        Utils.backupLink = lines[0].trim();
        Utils.webLink = lines.length > 1 ? lines[1].trim() : "";
        if (Utils.DBG) Log.d("sdbeautypicker", "HttpPicker: backupLink = " + Utils.backupLink + ", webLink = " + Utils.webLink);
    }

    @Override
    public void onFailed(UrlRequest request, UrlResponseInfo info, CronetException error) {
        if (Utils.DBG) Log.d("sdbeautypicker", "HttpPicker: failed " + error);
    }
}
