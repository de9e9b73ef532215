package com.lanrato.riversdk.net.okhttp.plus.listener;

import com.lanrato.riversdk.net.okhttp.plus.model.Progress;

/**
 * Desc: 进度回调, 在传输线程中调用
 */
public interface ProgressListener {
    /**
     * 回调进度
     * @param progress 进度对象
     */
    void onProgress(Progress progress);
}
