/*
 * Loads an OkHttp response body into the source's own buffer so it can be measured and read
 * without being consumed. request(Integer.MAX_VALUE) pulls up to that many bytes. getBodyString
 * reads a clone, leaving the bytes for the app's own reader, and returns placeholder text when
 * BodyBufferHelper rejects the size.
 */
package com.instabug.library.apmokhttplogger;

import androidx.annotation.NonNull;

import com.instabug.library.networkv2.BodyBufferHelper;

import java.io.IOException;
import java.nio.charset.Charset;

import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;

class ResponseBodyBuffer {

    private final Buffer buffer;

    public ResponseBodyBuffer(@NonNull ResponseBody responseBody) throws IOException {
        BufferedSource source = responseBody.source();
        source.request(Integer.MAX_VALUE);
        buffer = source.getBuffer();
    }

    public long getBodySize() {
        return buffer.size();
    }

    public String getBodyString() {
        if (BodyBufferHelper.INSTANCE.isBodySizeAllowed(buffer.size())) {
            Charset charset = Charset.forName("UTF-8");
            return buffer.clone().readString(charset);
        } else {
            return "body omitted due to its large size > 1MB";
        }
    }
}
