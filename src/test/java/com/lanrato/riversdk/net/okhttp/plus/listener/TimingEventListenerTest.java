/*
 * Checks that one synchronous call through a client using TimingEventListener.FACTORY leaves
 * exactly one report under the monitor's log tag. That report names the total time and the URL,
 * carries response timing, and is not marked as failed.
 */
package com.lanrato.riversdk.net.okhttp.plus.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrato.riversdk.core.monitor.RiverDataMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class TimingEventListenerTest {

    @Test
    public void finishedCallIsReportedOnceToMonitor() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody("hello"));
            HttpUrl url = server.url("/timed");
            OkHttpClient client = new OkHttpClient.Builder().eventListenerFactory(TimingEventListener.FACTORY).build();
            try (Response response = client.newCall(new Request.Builder().url(url).build()).execute()) {
                // The body is read in full and the response closed before the logs are checked, so
                // the call has ended by then.
                response.body().string();
            }
            List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(RiverDataMonitor.TAG);
            // Exactly one entry, so a second report for the same call fails here.
            assertEquals(1, logs.size());
            String report = logs.get(0).msg;
            assertTrue(report, report.contains("total=") && report.contains("url=" + url));
            // A successful call's report has no isCallFailed entry at all, while
            // ParsedCallbackTest expects isCallFailed=true for a refused connection.
            assertTrue(report, report.contains("response=") && !report.contains("isCallFailed"));
        }
    }
}
