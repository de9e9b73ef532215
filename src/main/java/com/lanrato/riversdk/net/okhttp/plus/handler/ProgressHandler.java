/*
 * Handler bound to the main thread that turns progress messages, sent from any thread, into
 * subclass hooks called with a UiProgressListener. A sender posts one of the three message codes,
 * carrying a Progress in obj for MSG_PROGRESS. handleMessage then looks up the listener and
 * dispatches to start, progress or finish.
 */
package com.lanrato.riversdk.net.okhttp.plus.handler;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.lanrato.riversdk.net.okhttp.plus.listener.UiProgressListener;
import com.lanrato.riversdk.net.okhttp.plus.model.Progress;

import java.lang.ref.WeakReference;

/**
 * Desc: 在非UI线程中将进度消息发送至主线程Handler
 */
public abstract class ProgressHandler extends Handler {

    /**
     * 进度回调信息
     */
    public static final int MSG_PROGRESS = 1;

    /**
     * 进度开始回调信息
     */
    public static final int MSG_START = 2;

    /**
     * 进度完成回调信息
     */
    public static final int MSG_FINISH = 3;

    /**
     * The reference is weak, so queued messages do not keep the listener alive. Once the listener
     * is collected, the three progress codes are dropped without a call.
     */
    private final WeakReference<UiProgressListener> listenerRef;

    public ProgressHandler(UiProgressListener listener) {
        // Binding to the main looper makes handleMessage run on the UI thread, whatever thread
        // sent the message.
        super(Looper.getMainLooper());
        listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        UiProgressListener listener = listenerRef.get();
        switch (msg.what) {
            case MSG_PROGRESS:
                if (listener != null) {
                    // For this code obj must be a Progress, or the cast throws ClassCastException
                    // on the main thread.
                    progress(listener, (Progress) msg.obj);
                }
                break;
            case MSG_START:
                if (listener != null) {
                    start(listener);
                }
                break;
            case MSG_FINISH:
                if (listener != null) {
                    finish(listener);
                }
                break;
            default :
                // Any other code falls through to Handler's default handling.
                super.handleMessage(msg);
        }
    }

    /**
     * 收到消息，进度开始时<br/>
     * 在这里实现进度开始逻辑
     * @param listener 监听器
     */
    public abstract void start(UiProgressListener listener);

    /**
     * 收到消息，进度进行时<br/>
     * 在这里实现进度进行时逻辑
     * @param listener 监听器
     */
    public abstract void progress(UiProgressListener listener, Progress progress);

    /**
     * 收到消息，进度完成时<br/>
     * 在这里实现进度完成时逻辑
     * @param listener 监听器
     */
    public abstract void finish(UiProgressListener listener);
}
