/*
 * Records when each stage of one OkHttp call happens and, once the call ends or fails, reports
 * derived durations and the URL. FACTORY builds one listener per call and fixes its start time.
 * Every callback override first calls super, then stores the milliseconds elapsed since that start
 * under the stage's name. callEnd or callFailed then triggers reportTimings, which turns pairs of
 * stored stages into durations and hands the map to reportConnectInfo.
 */
package com.lanrato.riversdk.net.okhttp.plus.listener;

import com.lanrato.riversdk.core.monitor.RiverDataMonitor;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.HttpUrl;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

public class TimingEventListener extends EventListener {

    public static final String TAG = TimingEventListener.class.getSimpleName();

    /**
     * Register this factory with the client so that each call gets a fresh listener; the per-call
     * timing map must not be shared between calls.
     */
    public static final Factory FACTORY = new Factory() {
        // The counter starts at 1 and is shared by all calls made through this factory.
        // getAndIncrement gives each call a distinct id even when calls are created on several
        // threads.
        final AtomicLong nextCallId = new AtomicLong(1L);
        @Override
        public EventListener create(Call call) {
            long callId = nextCallId.getAndIncrement();
            // The start time is taken when the listener is created, so every recorded time is
            // relative to the call's creation rather than to callStart itself.
            return new TimingEventListener(callId, call.request().url(), System.currentTimeMillis());
        }
    };

    private final long callId;

    private final long startTimeMillis;

    /**
     * Maps a stage name to milliseconds since startTimeMillis. A stage that fires more than once,
     * such as connectStart on a retried route, overwrites its earlier value, so only the last
     * occurrence is kept.
     */
    private Map<String, Long> eventTimes;

    private HttpUrl url;

    public TimingEventListener(long callId, HttpUrl url, long startTimeMillis) {
        this.callId = callId;
        this.startTimeMillis = startTimeMillis;
        eventTimes = new HashMap<>();
        this.url = url;
    }

    private void recordEvent(String name) {
        // Wall-clock milliseconds are used, so a stored value can come out negative or jump if the
        // system clock changes during the call.
        long elapsedTime = System.currentTimeMillis() - startTimeMillis;
        eventTimes.put(name, elapsedTime);

        // Reporting happens exactly when a terminal event is recorded. Events recorded after that
        // point are stored but never reported.
        if (name.equalsIgnoreCase(EventKeys.CALL_END) || name.equalsIgnoreCase(EventKeys.CALL_FAILED)) {
            reportTimings();
        }
    }

    private void reportTimings() {

        Map<String, Object> event = new HashMap<>();

        // Each duration is the later stage minus the earlier one, and it is added only when both
        // stages were recorded. For example, dnsStart at 5 and dnsEnd at 25 gives DNSLookup 20. A
        // call that reuses a pooled connection has no DNS stages, so the key is absent.
        if (eventTimes.get(EventKeys.DNS_END) != null && eventTimes.get(EventKeys.DNS_START) != null) {
            Long dnsLookupTime = eventTimes.get(EventKeys.DNS_END) - eventTimes.get(EventKeys.DNS_START);
            event.put(EventKeys.DNS_LOOKUP, dnsLookupTime);
        }

        // TCPConnect is measured from connectStart to secureConnectStart, so it is present only
        // when a TLS handshake began. A plain HTTP call omits it.
        if (eventTimes.get(EventKeys.SECURE_CONNECT_START) != null && eventTimes.get(EventKeys.CONNECT_START) != null) {
            Long tcpConnectTime = eventTimes.get(EventKeys.SECURE_CONNECT_START) - eventTimes.get(EventKeys.CONNECT_START);
            event.put(EventKeys.TCP_CONNECT, tcpConnectTime);
        }

        if (eventTimes.get(EventKeys.SECURE_CONNECT_END) != null && eventTimes.get(EventKeys.SECURE_CONNECT_START) != null) {
            Long tlsHandshakeTime = eventTimes.get(EventKeys.SECURE_CONNECT_END) - eventTimes.get(EventKeys.SECURE_CONNECT_START);
            event.put(EventKeys.TLS_HANDSHAKE, tlsHandshakeTime);
        }

        // The request time runs from the start of the headers to the end of the body. A request
        // with no body, such as a typical GET, records no requestBodyEnd, so "request" is omitted.
        if (eventTimes.get(EventKeys.REQUEST_BODY_END) != null && eventTimes.get(EventKeys.REQUEST_HEADERS_START) != null) {
            Long requestTime = eventTimes.get(EventKeys.REQUEST_BODY_END) - eventTimes.get(EventKeys.REQUEST_HEADERS_START);
            event.put(EventKeys.REQUEST, requestTime);
        }

        if (eventTimes.get(EventKeys.RESPONSE_BODY_END) != null && eventTimes.get(EventKeys.RESPONSE_HEADERS_START) != null) {
            Long responseTime = eventTimes.get(EventKeys.RESPONSE_BODY_END) - eventTimes.get(EventKeys.RESPONSE_HEADERS_START);
            event.put(EventKeys.RESPONSE, responseTime);
        }

        // For example, callStart at 2 and callEnd at 310 gives total 308. If the call failed
        // instead, total is measured to callFailed and isCallFailed is set to true; on success
        // isCallFailed is absent rather than false.
        if (eventTimes.get(EventKeys.CALL_START) != null) {
            if (eventTimes.get(EventKeys.CALL_END) != null) {
                Long totalTime = eventTimes.get(EventKeys.CALL_END) - eventTimes.get(EventKeys.CALL_START);
                event.put(EventKeys.TOTAL, totalTime);
            } else if (eventTimes.get(EventKeys.CALL_FAILED) != null) {
                Long totalTime = eventTimes.get(EventKeys.CALL_FAILED) - eventTimes.get(EventKeys.CALL_START);
                event.put(EventKeys.TOTAL, totalTime);
                event.put(EventKeys.IS_CALL_FAILED, true);
            }
        }

        if (url != null) {
            event.put(EventKeys.URL, url.toString());
        }

        // Subclasses override this hook to change where the map goes; the durations are computed
        // before it is called.
        reportConnectInfo(event);
    }

    /**
     * 子类可重写该方法，实现自己的埋点上报逻辑
     * */
    public void reportConnectInfo(Map<String, Object> map) {
        // By default the map is passed to the RiverDataMonitor singleton.
        RiverDataMonitor.getInstance().trackNetWorkLoadTime(map);
    }

    /**
     * The first group of constants names the raw stages stored in eventTimes. The group from
     * DNS_LOOKUP on names the keys of the reported map.
     */
    public static final class EventKeys {

        public static final String CALL_START = "callStart";

        public static final String DNS_START = "dnsStart";

        public static final String DNS_END = "dnsEnd";

        public static final String CONNECT_START = "connectStart";

        public static final String SECURE_CONNECT_START = "secureConnectStart";

        public static final String SECURE_CONNECT_END = "secureConnectEnd";

        public static final String CONNECT_END = "connectEnd";

        public static final String CONNECT_FAILED = "connectFailed";

        public static final String CONNECTION_ACQUIRED = "connectionAcquired";

        public static final String CONNECTION_RELEASED = "connectionReleased";

        public static final String REQUEST_HEADERS_START = "requestHeadersStart";

        public static final String REQUEST_HEADERS_END = "requestHeadersEnd";

        public static final String REQUEST_BODY_START = "requestBodyStart";

        public static final String REQUEST_BODY_END = "requestBodyEnd";

        public static final String RESPONSE_HEADERS_START = "responseHeadersStart";

        public static final String RESPONSE_HEADERS_END = "responseHeadersEnd";

        public static final String RESPONSE_BODY_START = "responseBodyStart";

        public static final String RESPONSE_BODY_END = "responseBodyEnd";

        public static final String CALL_END = "callEnd";

        public static final String CALL_FAILED = "callFailed";

        /**
         * Keys from here on appear only in the reported map, never in eventTimes.
         */
        public static final String DNS_LOOKUP = "DNSLookup";

        public static final String TCP_CONNECT = "TCPConnect";

        public static final String TLS_HANDSHAKE = "TLSHandshake";

        public static final String REQUEST = "request";

        public static final String RESPONSE = "response";

        public static final String TOTAL = "total";

        public static final String IS_CALL_FAILED = "isCallFailed";

        public static final String URL = "url";

    }

    @Override
    public void callStart(Call call) {
        // Every override calls super before recording, so EventListener's base behaviour is kept
        // and the timing is taken after it returns.
        super.callStart(call);
        recordEvent(EventKeys.CALL_START);
    }

    @Override
    public void dnsStart(Call call, String domainName) {
        super.dnsStart(call, domainName);
        recordEvent(EventKeys.DNS_START);
    }

    @Override
    public void dnsEnd(Call call, String domainName, List<InetAddress> inetAddressList) {
        super.dnsEnd(call, domainName, inetAddressList);
        recordEvent(EventKeys.DNS_END);
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        super.connectStart(call, inetSocketAddress, proxy);
        recordEvent(EventKeys.CONNECT_START);
    }

    @Override
    public void secureConnectStart(Call call) {
        super.secureConnectStart(call);
        recordEvent(EventKeys.SECURE_CONNECT_START);
    }

    @Override
    public void secureConnectEnd(Call call, Handshake handshake) {
        super.secureConnectEnd(call, handshake);
        recordEvent(EventKeys.SECURE_CONNECT_END);
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol) {
        super.connectEnd(call, inetSocketAddress, proxy, protocol);
        recordEvent(EventKeys.CONNECT_END);
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, Protocol protocol, IOException ioe) {
        super.connectFailed(call, inetSocketAddress, proxy, protocol, ioe);
        // connectFailed is stored but used by no derived duration; a later successful route
        // attempt can still produce TCPConnect.
        recordEvent(EventKeys.CONNECT_FAILED);
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        super.connectionAcquired(call, connection);
        recordEvent(EventKeys.CONNECTION_ACQUIRED);
    }

    @Override
    public void connectionReleased(Call call, Connection connection) {
        super.connectionReleased(call, connection);
        recordEvent(EventKeys.CONNECTION_RELEASED);
    }

    @Override
    public void requestHeadersStart(Call call) {
        super.requestHeadersStart(call);
        recordEvent(EventKeys.REQUEST_HEADERS_START);
    }

    @Override
    public void requestHeadersEnd(Call call, Request request) {
        super.requestHeadersEnd(call, request);
        recordEvent(EventKeys.REQUEST_HEADERS_END);
    }

    @Override
    public void requestBodyStart(Call call) {
        super.requestBodyStart(call);
        recordEvent(EventKeys.REQUEST_BODY_START);
    }

    @Override
    public void requestBodyEnd(Call call, long byteCount) {
        super.requestBodyEnd(call, byteCount);
        recordEvent(EventKeys.REQUEST_BODY_END);
    }

    @Override
    public void responseHeadersStart(Call call) {
        super.responseHeadersStart(call);
        recordEvent(EventKeys.RESPONSE_HEADERS_START);
    }

    @Override
    public void responseHeadersEnd(Call call, Response response) {
        super.responseHeadersEnd(call, response);
        recordEvent(EventKeys.RESPONSE_HEADERS_END);
    }

    @Override
    public void responseBodyStart(Call call) {
        super.responseBodyStart(call);
        recordEvent(EventKeys.RESPONSE_BODY_START);
    }

    @Override
    public void responseBodyEnd(Call call, long byteCount) {
        super.responseBodyEnd(call, byteCount);
        recordEvent(EventKeys.RESPONSE_BODY_END);
    }

    @Override
    public void callEnd(Call call) {
        super.callEnd(call);
        // This is the terminal success event, and recording it triggers reportTimings.
        recordEvent(EventKeys.CALL_END);
    }

    @Override
    public void callFailed(Call call, IOException ioe) {
        super.callFailed(call, ioe);
        // This is the terminal failure event. reportTimings then marks isCallFailed and measures
        // total to this point.
        recordEvent(EventKeys.CALL_FAILED);
    }

}
