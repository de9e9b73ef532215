/*
 * Wraps an OkHttp response body so that each read reports the running byte total to a
 * ProgressListener on the reading thread. Type and length come straight from the wrapped body. The
 * first source() call builds the counting source, and later calls return that same buffered
 * source, so one counter covers every read.
 */
package com.lanrato.riversdk.net.okhttp.plus.body;

import com.lanrato.riversdk.net.okhttp.plus.listener.ProgressListener;
import com.lanrato.riversdk.net.okhttp.plus.model.Progress;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.ResponseBody;
import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

/**
 * Desc: 包装响应体, 读取时回调下载进度
 */
public class ProgressResponseBody extends ResponseBody {
    private final ResponseBody body;
    private final ProgressListener listener;
    private BufferedSource bufferedSource;

    public ProgressResponseBody(ResponseBody body, ProgressListener listener) {
        this.body = body;
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return body.contentType();
    }

    @Override
    public long contentLength() {
        return body.contentLength();
    }

    @Override
    public BufferedSource source() {
        if (bufferedSource == null) {
            bufferedSource = Okio.buffer(new ForwardingSource(body.source()) {
                // Running total for this one source, never reset; a -1 read adds nothing to it.
                long bytesRead = 0L;

                @Override
                public long read(Buffer sink, long byteCount) throws IOException {
                    long read = super.read(sink, byteCount);
                    // -1 means the source is exhausted: that read reports the finish.
                    bytesRead += read != -1 ? read : 0;
                    // Fires on every read, including the final -1 read, so a body read to its end
                    // finishes with a finished report, e.g. (20000, 20000, true) for a 20000-byte
                    // body.
                    listener.onProgress(new Progress(bytesRead, contentLength(), read == -1));
                    return read;
                }
            });
        }
        return bufferedSource;
    }
}
