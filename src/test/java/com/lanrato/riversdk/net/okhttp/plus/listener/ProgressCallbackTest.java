/*
 * Robolectric tests of ProgressCallback acting both as the OkHttp callback and as the listener of
 * a ProgressResponseBody added by a network interceptor. Each download records UI start, progress
 * as (current bytes, total, finished) lists, UI finish, and the final success or failure into one
 * Results. The tests then check order, thread and values.
 */
package com.lanrato.riversdk.net.okhttp.plus.listener;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanrato.riversdk.net.okhttp.plus.body.ProgressResponseBody;
import com.lanrato.riversdk.net.okhttp.plus.model.Progress;
import com.lanrato.riversdk.net.okhttp.plus.support.Results;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ProgressCallbackTest {
    private final MockWebServer server = new MockWebServer();

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    private Results download(MockResponse mockResponse) throws InterruptedException {
        server.enqueue(mockResponse);
        final Results results = new Results();
        // One object is both the call's callback and the body's progress listener, so its UI hooks
        // and result hooks fill one shared event list.
        final ProgressCallback<String> callback = new ProgressCallback<String>(Results.STRING_PARSER) {
            @Override
            public void onSuccess(int statusCode, String s) {
                results.add(statusCode + ":" + s.length());
            }

            @Override
            public void onFailure(Throwable t) {
                results.add(t);
            }

            @Override
            public void onUIStart() {
                results.add("start");
            }

            @Override
            public void onUIProgress(Progress progress) {
                results.add(Arrays.asList(progress.getCurrentBytes(), progress.getTotalBytes(), progress.isFinish()));
            }

            @Override
            public void onUIFinish() {
                results.add("finish");
            }
        };
        OkHttpClient client = new OkHttpClient.Builder()
                .addNetworkInterceptor(chain -> {
                    Response response = chain.proceed(chain.request());
                    return response.newBuilder().body(new ProgressResponseBody(response.body(), callback)).build();
                })
                .build();
        client.newCall(new Request.Builder().url(server.url("/file")).build()).enqueue(callback);
        // Waits for the "200:" line or a Throwable; on a 500 the failure ends the wait.
        results.await("200:");
        return results;
    }

    @Test
    public void progressThenSuccessArriveInOrderOnMainThread() throws Exception {
        char[] body = new char[20000];
        Arrays.fill(body, 'a');
        Results results = download(new MockResponse().setBody(new String(body)));

        assertTrue(results.allOnMainThread);
        int n = results.events.size();
        assertEquals("start", results.events.get(0));
        // With a 20000-byte body of known length, the third-last event is the finishing -1 read
        // (20000, 20000, true), followed by onUIFinish and then the success.
        assertEquals(Arrays.asList(20000L, 20000L, true), results.events.get(n - 3));
        assertEquals("finish", results.events.get(n - 2));
        assertEquals("200:20000", results.events.get(n - 1));
        // Everything between start and the finishing progress is unfinished progress with rising bytes.
        assertTrue(results.events.toString(), n > 5);
        long previous = 0;
        // subList(1, n - 3) skips start and the last three events.
        for (Object event : results.events.subList(1, n - 3)) {
            List<?> progress = (List<?>) event;
            assertTrue(results.events.toString(), (Long) progress.get(0) >= previous && !(Boolean) progress.get(2));
            previous = (Long) progress.get(0);
        }
    }

    @Test
    public void serverErrorFailsWithStatusCodeAfterProgress() throws Exception {
        // The 500 still carries a body, so progress and finish fire before the failure, whose
        // message is the status code.
        Results results = download(new MockResponse().setResponseCode(500).setBody("oops"));
        assertEquals("finish", results.events.get(results.events.size() - 2));
        assertEquals("500", ((Throwable) results.last()).getMessage());
    }
}
