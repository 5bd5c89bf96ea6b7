/*
 * Drives the plugin end to end through Host against a MockWebServer, and checks both the payload
 * each action answers with and what the server recorded. The cases cover responses, cookies,
 * validation, base-URL resolution and logging, timeouts, the idle-connection preference, ending
 * requests early, and the security plug-in's interceptor. Each test gets a fresh server and
 * preferences; tests that need preferences set them before start(), so they are in place when Host
 * initializes the plugin.
 */
package com.ixtazo.plugins.oshttp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.after;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;

import android.webkit.WebView;

import com.ixtazo.plugins.oshttp.OSHttpExample.Host;
import com.ixtazo.plugins.ossecurity.interfaces.NetworkInspector;

import java.net.ServerSocket;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.apache.cordova.CordovaPreferences;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class OSHttpPluginTest {

    private final MockWebServer server = new MockWebServer();
    private final CordovaPreferences preferences = new CordovaPreferences();

    @After
    public void tearDown() throws Exception {
        // Stops the server after each test so held responses and ports do not leak into the next
        // one.
        server.shutdown();
    }

    private Host start() {
        return new Host(preferences);
    }

    private String url(String path) {
        return server.url(path).toString();
    }

    private JSONObject get(Host host, String path) throws Exception {
        // The lower-case "get" goes through method normalization; null headers and body and a 0
        // timeout mean no call timeout. Each call waits for its answer, so reusing the id "get" is
        // harmless.
        return host.execute("sendRequest", "get", url(path), "get", null, 0, null);
    }

    /** An answer that comes after the tests have stopped waiting for it. */
    private static MockResponse held() {
        // The one-second delay matters with after(1500) below: the server would answer within the
        // watch, so no answer shows the request was ended, not merely slow.
        return new MockResponse().setHeadersDelay(1, TimeUnit.SECONDS);
    }

    private void assertError(String code, JSONObject payload) throws Exception {
        assertFalse(payload.getBoolean("success"));
        assertEquals(code, payload.getJSONObject("error").getString("code"));
    }

    // MARK: - sendRequest

    @Test
    public void sendRequestAnswersWithTheResponse() throws Exception {
        // setStatus sets the reason phrase that becomes statusText "Made", and the two X-Multi
        // values come back joined as "a, b".
        server.enqueue(new MockResponse().setResponseCode(201).setStatus("HTTP/1.1 201 Made").setBody("done").addHeader("X-Multi", "a").addHeader("X-Multi", "b"));
        Host host = start();

        JSONObject headers = new JSONObject().put("Content-Type", "application/json").put("X-Test", "yes");
        JSONObject payload = host.execute("sendRequest", "1", url("/items"), "post", headers, 5000, "{\"a\":1}");

        assertEquals("1", payload.getString("requestId"));
        assertTrue(payload.getBoolean("success"));
        JSONObject data = payload.getJSONObject("data");
        assertEquals(201, data.getInt("status"));
        assertEquals("Made", data.getString("statusText"));
        assertEquals("done", data.getString("responseText"));
        // No redirect happens, so the response URL is the request URL.
        assertEquals(url("/items"), data.getString("responseUrl"));
        assertEquals("a, b", data.getJSONObject("responseHeaders").getString("X-Multi"));

        RecordedRequest request = server.takeRequest();
        assertEquals("POST", request.getMethod());
        assertEquals("{\"a\":1}", request.getBody().readUtf8());
        assertEquals("yes", request.getHeader("X-Test"));
        // The test sends no User-Agent, so the request carries the WebView's own user agent
        // string.
        assertEquals(((WebView) host.engine.getView()).getSettings().getUserAgentString(), request.getHeader("User-Agent"));
    }

    @Test
    public void sharesCookiesWithTheWebView() throws Exception {
        server.enqueue(new MockResponse().addHeader("Set-Cookie", "session=abc; Path=/"));
        server.enqueue(new MockResponse());
        Host host = start();

        get(host, "/login");
        // The cookie is in the WebView's manager right after the first answer, before any second
        // request.
        assertTrue(host.engine.getCookieManager().getCookie(url("/")).contains("session=abc"));
        get(host, "/next");

        server.takeRequest();
        // The first takeRequest drops the login request; the second request sends back only the
        // cookie set by the first response.
        assertEquals("session=abc", server.takeRequest().getHeader("Cookie"));
    }

    @Test
    public void invalidParametersAnswerValidationErrorAndSendNothing() throws Exception {
        Host host = start();

        // An empty URL, a relative URL with no DefaultHostname preference set, a GET with a body,
        // and a blank abort id each fail validation.
        assertError("VALIDATION_ERROR", host.execute("sendRequest", "1", "", "GET", null, 0, null));
        assertError("VALIDATION_ERROR", host.execute("sendRequest", "2", "items", "GET", null, 0, null));
        assertError("VALIDATION_ERROR", host.execute("sendRequest", "3", url("/"), "GET", null, 0, "body"));
        assertError("VALIDATION_ERROR", host.execute("abortRequest", " "));
        // None of the refused calls reached the server.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void relativeUrlGoesToTheBaseUrlAndARefusedConnectionIsLogged() throws Exception {
        int port;
        // Binding port 0 and closing the socket leaves a free port with nothing listening, so the
        // connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // The hostname carries spaces, and the error message below still names this port.
        preferences.set("DefaultHostname", " localhost:" + port + " ");
        preferences.set("DefaultApplicationURL", "app");
        Host host = start();

        JSONObject payload = host.execute("sendRequest", "1", "items", "GET", null, 0, null);

        assertError("UNKNOWN_ERROR", payload);
        // The message naming the port shows the relative "items" was resolved against this host.
        assertTrue(payload.getJSONObject("error").getString("message").contains(":" + port));
        // The failure was logged under the "OSHttp" tag.
        assertFalse(ShadowLog.getLogsForTag("OSHttp").isEmpty());
    }

    @Test
    public void aSlowServerAnswersTimeoutError() throws Exception {
        // A 2-second header delay against a 200 ms timeout makes the call timeout fire first.
        server.enqueue(new MockResponse().setHeadersDelay(2, TimeUnit.SECONDS));
        Host host = start();

        assertError("TIMEOUT_ERROR", host.execute("sendRequest", "1", url("/"), "GET", null, 200, null));
    }

    @Test
    public void noIdleConnectionsOpensAConnectionPerRequest() throws Exception {
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        // With no idle connections kept, the second request cannot reuse the first one's
        // connection.
        preferences.set("MaximumIdleConnections", 0);
        Host host = start();

        get(host, "/");
        get(host, "/");

        server.takeRequest();
        // A sequence number of 0 means the request was the first on its connection, so a new one
        // was opened.
        assertEquals(0, server.takeRequest().getSequenceNumber());
    }

    // MARK: - abortRequest and cleanup

    @Test
    public void abortAnswersAndTheAbortedSendAnswersNothing() throws Exception {
        server.enqueue(held());
        Host host = start();

        String send = host.call("sendRequest", "1", url("/"), "GET", null, 0, null);
        // Waiting here makes sure the send is in flight before it is aborted.
        server.takeRequest();

        assertTrue(host.execute("abortRequest", "1").getBoolean("success"));
        // An id with no pending call still answers success.
        assertTrue(host.execute("abortRequest", "unknown").getBoolean("success"));
        // The aborted send gets no answer, even after the held response would have arrived.
        verify(host.webView, after(1500).never()).sendPluginResult(any(), eq(send));
    }

    @Test
    public void resetAndDestroyEndPendingRequests() throws Exception {
        server.enqueue(held());
        server.enqueue(new MockResponse().setBody("after"));
        server.enqueue(held());
        Host host = start();

        String reset = host.call("sendRequest", "1", url("/"), "GET", null, 0, null);
        server.takeRequest();
        host.plugin.onReset();
        // Responses are served in order, so this second request gets "after" once the first is
        // ended by the reset.
        assertEquals("after", get(host, "/").getJSONObject("data").getString("responseText"));

        String destroyed = host.call("sendRequest", "3", url("/"), "GET", null, 0, null);
        server.takeRequest();
        // Takes the request of the "/" GET and then request 3, so request 3 is in flight before
        // destroy.
        server.takeRequest();
        host.plugin.onDestroy();
        verify(host.webView, after(1500).never()).sendPluginResult(any(), eq(destroyed));
        // The send ended by the reset was never answered either.
        verify(host.webView, never()).sendPluginResult(any(), eq(reset));
    }

    // MARK: - Security plug-in settings

    @Test
    public void aNetworkInterceptorSeesEveryRequest() throws Exception {
        server.enqueue(new MockResponse());
        Host host = start();
        // The cookie is set straight in the WebView's manager, not by a response.
        host.engine.getCookieManager().setCookie(url("/"), "session=abc");
        host.plugin.applyNetworkInspector(new NetworkInspector() {
            @Override
            public Interceptor getNetworkInterceptor() {
                return new Interceptor() {
                    @Override
                    public okhttp3.Response intercept(Chain chain) throws java.io.IOException {
                        // Network interceptors run after OkHttp adds the Cookie header, so this
                        // one sees the full request and adds its own header.
                        return chain.proceed(chain.request().newBuilder().header("X-Inspected", "yes").build());
                    }
                };
            }
        });

        get(host, "/");

        RecordedRequest request = server.takeRequest();
        assertEquals("yes", request.getHeader("X-Inspected"));
        // The added interceptor leaves the WebView cookie on the request.
        assertEquals("session=abc", request.getHeader("Cookie"));
    }
}
