/*
 * Wraps OkHttp's asynchronous Callback so that a ResponseParser turns each response into a typed
 * value, and the outcome reaches the subclass through a main-looper Handler. Parsing runs on the
 * thread that delivers the response, and only the result is posted to the main thread, so
 * onSuccess and onFailure(Throwable) run there.
 */
package com.lanrato.riversdk.net.okhttp.plus.callback;

import android.os.Handler;
import android.os.Looper;

import com.lanrato.riversdk.net.okhttp.plus.parser.ResponseParser;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Desc: 响应体的callback, 支持解析函数
 */
public abstract class ParsedCallback<T> implements Callback {
    private ResponseParser<T> parser;
    /**
     * Static, so one main-looper Handler is shared by every instance of every subclass.
     */
    private static Handler mainHandler = new Handler(Looper.getMainLooper());

    public ParsedCallback(ResponseParser<T> parser) {
        if (parser == null) {
            throw new IllegalArgumentException("Parser can't be null");
        }

        this.parser = parser;
    }

    @Override
    public void onFailure(Call call, final IOException e) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                // Passing e alone selects the abstract onFailure(Throwable) overload, not this
                // two-argument method.
                onFailure(e);
            }
        });
    }

    @Override
    public void onResponse(Call call, final Response response) {
        try {
            final T t = parser.parse(response);
            final int code = parser.code();
            // Success needs both a 2xx status and a non-null parsed value. A 500 with a parsed
            // body, or a 200 that the parser maps to null, goes to onFailure with the parser's
            // code as its message, for example "404".
            if (response.isSuccessful() && null != t) {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onSuccess(code, t);
                    }
                });
            } else {
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onFailure(new Exception(Integer.toString(code)));
                    }
                });
            }
        } catch (final Exception e) {
            // Any exception from parse or code, checked or runtime, is handed to onFailure rather
            // than thrown back to the caller.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    onFailure(e);
                }
            });
        }
    }

    public abstract void onSuccess(int statusCode, T t);

    public abstract void onFailure(Throwable t);

    public void onStart() {
    }
}
