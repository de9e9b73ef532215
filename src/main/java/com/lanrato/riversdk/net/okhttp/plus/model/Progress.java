/*
 * Immutable snapshot of a transfer: bytes moved so far, the expected total, and whether the source
 * has reached its end. ProgressResponseBody builds one on every read, and listeners only read it.
 */
package com.lanrato.riversdk.net.okhttp.plus.model;

/**
 * Desc: 进度对象
 */
public class Progress {
    private final long currentBytes;
    /**
     * -1 when the length is unknown.
     */
    private final long totalBytes;
    private final boolean finish;

    public Progress(long currentBytes, long totalBytes, boolean finish) {
        this.currentBytes = currentBytes;
        this.totalBytes = totalBytes;
        this.finish = finish;
    }

    public long getCurrentBytes() {
        return currentBytes;
    }

    public long getTotalBytes() {
        return totalBytes;
    }

    public boolean isFinish() {
        return finish;
    }
}
