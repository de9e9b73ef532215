/*
 * Combines OkHttp's Callback with progress listening. Progress updates from the network side
 * become MSG_START, MSG_PROGRESS and MSG_FINISH messages on a UiProgressHandler built around this
 * object. Parse results are posted through the same handler to onSuccess or onFailure(Throwable).
 * The ResponseParser is required at construction and does the parsing on the thread that delivers
 * the response.
 */
package com.lanrato.riversdk.net.okhttp.plus.listener;

import android.os.Handler;

import com.lanrato.riversdk.net.okhttp.plus.handler.ProgressHandler;
import com.lanrato.riversdk.net.okhttp.plus.handler.UiProgressHandler;
import com.lanrato.riversdk.net.okhttp.plus.model.Progress;
import com.lanrato.riversdk.net.okhttp.plus.parser.ResponseParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public abstract class ProgressCallback<T> implements ProgressListener, UiProgressListener, Callback {
    private ResponseParser<T> parser;

    public ProgressCallback(ResponseParser<T> parser) {
        if (parser == null) {
            throw new IllegalArgumentException("Parser can't be null");
        }
        this.parser = parser;
    }

    @Override
    public void onResponse(Call call, final Response response) {
        try {
            final T t = parser.parse(response);
            final int code = parser.code();
            // Success needs both a 2xx status and a non-null parsed value. Anything else reports
            // the parser's code, as a decimal string, as the exception message.
            if (response.isSuccessful() && null != t) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess(code, t);
                    }
                });
            } else {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFailure(new Exception(Integer.toString(code)));
                    }
                });
            }
        } catch (final Exception e) {
            // Parse errors of any kind go to onFailure instead of escaping to the caller.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    onFailure(e);
                }
            });
        }
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                onFailure(e);
            }
        });
    }

    public abstract void onSuccess(int statusCode, T t);

    public abstract void onFailure(Throwable t);

    /**
     * Field initializers run before the constructor body, so the handler exists before any
     * callback can arrive. It is given this object as its listener.
     */
    private final Handler handler = new UiProgressHandler(this);
    /**
     * Set on the first onProgress and never reset, so a reused instance sends MSG_START only once
     * over its lifetime.
     */
    private boolean started = false;

    @Override
    public void onProgress(Progress progress) {
        // A single update that is already finished sends three messages in order: MSG_START,
        // MSG_PROGRESS, then MSG_FINISH, all carrying the same Progress. The handler's queue
        // delivers them in that order.
        if (!started) {
            started = true;
            handler.obtainMessage(ProgressHandler.MSG_START, progress).sendToTarget();
        }
        handler.obtainMessage(ProgressHandler.MSG_PROGRESS, progress).sendToTarget();
        if (progress.isFinish()) {
            handler.obtainMessage(ProgressHandler.MSG_FINISH, progress).sendToTarget();
        }
    }

    @Override
    public abstract void onUIProgress(Progress progress);

    @Override
    public void onUIStart() {
    }

    @Override
    public void onUIFinish() {
    }
}
