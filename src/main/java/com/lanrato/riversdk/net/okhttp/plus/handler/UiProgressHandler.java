/*
 * Maps ProgressHandler's start, progress and finish steps onto a UiProgressListener's onUIStart,
 * onUIProgress and onUIFinish. The constructor passes the listener to ProgressHandler, and each
 * override only forwards to the matching method of the listener it receives.
 */
package com.lanrato.riversdk.net.okhttp.plus.handler;

import com.lanrato.riversdk.net.okhttp.plus.listener.UiProgressListener;
import com.lanrato.riversdk.net.okhttp.plus.model.Progress;

/**
 * Desc: 在主线程中将进度消息转给UiProgressListener
 */
public class UiProgressHandler extends ProgressHandler {

    public UiProgressHandler(UiProgressListener listener) {
        super(listener);
    }

    @Override
    public void start(UiProgressListener listener) {
        listener.onUIStart();
    }

    @Override
    public void progress(UiProgressListener listener, Progress progress) {
        listener.onUIProgress(progress);
    }

    @Override
    public void finish(UiProgressListener listener) {
        listener.onUIFinish();
    }
}
