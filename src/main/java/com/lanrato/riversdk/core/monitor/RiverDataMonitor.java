/*
 * Process-wide singleton that writes each call's timing report map as one info-level Android log
 * line. Callers reach the eagerly built INSTANCE through getInstance.
 */
package com.lanrato.riversdk.core.monitor;

import android.util.Log;

import java.util.Map;

/**
 * Desc: 埋点数据上报, 写入Android日志
 */
public class RiverDataMonitor {

    /**
     * Tests find the report lines through ShadowLog by this tag.
     */
    public static final String TAG = RiverDataMonitor.class.getSimpleName();

    private static final RiverDataMonitor INSTANCE = new RiverDataMonitor();

    private RiverDataMonitor() {
    }

    public static RiverDataMonitor getInstance() {
        return INSTANCE;
    }

    /**
     * Writes one report of a call's timings as one log line.
     */
    public void trackNetWorkLoadTime(Map<String, Object> map) {
        Log.i(TAG, String.valueOf(map));
    }
}
