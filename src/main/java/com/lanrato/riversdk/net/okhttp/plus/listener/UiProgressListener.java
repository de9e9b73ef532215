package com.lanrato.riversdk.net.okhttp.plus.listener;

import com.lanrato.riversdk.net.okhttp.plus.model.Progress;

/**
 * Desc: UIHandler将消息发送到这里
 */
public interface UiProgressListener {
    /**
     * 回调进度
     * @param progress 进度对象
     */
    void onUIProgress(Progress progress);

    /**
     * 开始回调
     */
    void onUIStart();

    /**
     * 完成回调
     */
    void onUIFinish();
}
