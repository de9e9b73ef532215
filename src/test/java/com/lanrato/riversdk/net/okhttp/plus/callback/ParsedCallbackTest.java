/*
 * Robolectric tests for ParsedCallback against a MockWebServer, using a client built with
 * TimingEventListener.FACTORY. Each test queues a canned response and enqueues a call whose
 * success and failure hooks record into a Results. It then waits for a "200:" success or a
 * Throwable. The tests check the parsed body on the main thread, the status code as the failure
 * message, the parser's own exception, a connect failure with its failed-call log report, and
 * rejection of a null parser.
 */
package com.lanrato.riversdk.net.okhttp.plus.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.lanrato.riversdk.core.monitor.RiverDataMonitor;
import com.lanrato.riversdk.net.okhttp.plus.listener.TimingEventListener;
import com.lanrato.riversdk.net.okhttp.plus.parser.ResponseParser;
import com.lanrato.riversdk.net.okhttp.plus.support.Results;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.net.ConnectException;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.ResponseBody;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

@RunWith(RobolectricTestRunner.class)
public class ParsedCallbackTest {
    private final MockWebServer server = new MockWebServer();
    private final OkHttpClient client = new OkHttpClient.Builder()
            .eventListenerFactory(TimingEventListener.FACTORY)
            .build();

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * server.url starts the server if needed. The wait ends only on a "200:" line or a Throwable,
     * so any other success would time out after ten seconds.
     */
    private Results enqueue(ResponseParser<String> parser) throws InterruptedException {
        final Results results = new Results();
        client.newCall(new Request.Builder().url(server.url("/")).build()).enqueue(new ParsedCallback<String>(parser) {
            @Override
            public void onSuccess(int statusCode, String s) {
                results.add(statusCode + ":" + s);
            }

            @Override
            public void onFailure(Throwable t) {
                results.add(t);
            }
        });
        results.await("200:");
        return results;
    }

    /**
     * Takes the message of the last event, so that event must be a Throwable; here the message is
     * the status code, e.g. "404".
     */
    private String failureMessage(MockResponse response, ResponseParser<String> parser) throws InterruptedException {
        server.enqueue(response);
        return ((Throwable) enqueue(parser).last()).getMessage();
    }

    @Test
    public void successIsParsedAndDeliveredOnMainThread() throws Exception {
        server.enqueue(new MockResponse().setBody("hello"));
        Results results = enqueue(Results.STRING_PARSER);
        // The success line joins status code and parsed body, so "200:hello" checks both.
        assertEquals("200:hello", results.last());
        assertTrue(results.allOnMainThread);
    }

    @Test
    public void non2xxOrNullResultFailsWithStatusCode() throws Exception {
        assertEquals("404", failureMessage(new MockResponse().setResponseCode(404).setBody("gone"), Results.STRING_PARSER));
        // A parser that returns null turns a plain 200 into a failure whose message is "200".
        assertEquals("200", failureMessage(new MockResponse().setBody("x"), new ResponseParser<String>() {
            @Override
            public String parse(ResponseBody body) {
                return null;
            }
        }));
    }

    @Test
    public void parserExceptionIsDelivered() throws Exception {
        final IllegalStateException thrown = new IllegalStateException("bad json");
        server.enqueue(new MockResponse().setBody("{"));
        Results results = enqueue(new ResponseParser<String>() {
            @Override
            public String parse(ResponseBody body) {
                throw thrown;
            }
        });
        // assertSame proves the parser's exception object itself reaches onFailure, not a wrapper.
        assertSame(thrown, results.last());
    }

    @Test
    public void refusedConnectionFailsAndIsReportedAsFailedCall() throws Exception {
        // Starting and then shutting down leaves a URL whose port refuses connections, so the call
        // fails while connecting.
        server.start();
        server.shutdown();
        Results results = enqueue(Results.STRING_PARSER);
        assertTrue(results.last() instanceof ConnectException);
        assertTrue(results.allOnMainThread);
        // The first line under the monitor tag is this call's timing report, and it must mark the
        // call as failed.
        String report = ShadowLog.getLogsForTag(RiverDataMonitor.TAG).get(0).msg;
        assertTrue(report, report.contains("isCallFailed=true"));
    }

    /**
     * Construction alone must throw; no call is made.
     */
    @Test(expected = IllegalArgumentException.class)
    public void nullParserIsRejected() {
        new ParsedCallback<String>(null) {
            @Override
            public void onSuccess(int statusCode, String s) {
            }

            @Override
            public void onFailure(Throwable t) {
            }
        };
    }
}
