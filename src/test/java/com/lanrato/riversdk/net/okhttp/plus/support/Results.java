/*
 * Test helper that keeps callback events in arrival order and tracks whether every add ran on the
 * main looper's thread. await drives Robolectric's main looper by idling it every 10 ms, so
 * callbacks posted there actually run.
 */
package com.lanrato.riversdk.net.okhttp.plus.support;

import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.lanrato.riversdk.net.okhttp.plus.parser.ResponseParser;

import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * What the callbacks under test deliver, in order, and whether each arrived on the main thread.
 */
public class Results {
    public final List<Object> events = new ArrayList<>();
    public boolean allOnMainThread = true;

    public void add(Object event) {
        // &= keeps the flag false once any event has arrived off the main thread.
        allOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
        events.add(event);
    }

    public Object last() {
        return events.get(events.size() - 1);
    }

    /** Idles the main looper until an event with the given prefix or a Throwable has arrived. */
    public void await(String prefix) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        // Any Throwable also ends the wait, so a failure returns at once instead of waiting for
        // the prefix.
        while (events.stream().noneMatch(e -> e instanceof Throwable || e.toString().startsWith(prefix))) {
            // Fails the test once ten seconds pass without a match.
            assertTrue("timed out waiting for " + prefix, System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
    }

    /**
     * Shared by the tests; it reads the whole body as a string, and each parse(Response)
     * overwrites its stored status code.
     */
    public static final ResponseParser<String> STRING_PARSER = new ResponseParser<String>() {
        @Override
        public String parse(ResponseBody body) throws IOException {
            return body.string();
        }
    };
}
