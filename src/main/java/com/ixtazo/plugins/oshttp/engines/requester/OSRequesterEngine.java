/*
 * Sends requests through one shared OkHttpClient, whose cookies go through the given CookieJar,
 * and keeps each enqueued call in a concurrent map under its request id until OkHttp calls back,
 * so abortRequest and cleanup can find it. The pinner and interceptor setters swap in a rebuilt
 * copy of the client, so they change only calls made afterwards. An abort marks the call's
 * OSCallState tag before cancelling it, which is how OSCallState.hasTimedOut later tells an abort
 * from a timeout.
 */
package com.ixtazo.plugins.oshttp.engines.requester;

import com.ixtazo.plugins.oshttp.interfaces.RequesterEngine;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Sends requests with one OkHttpClient and keeps each call by its request id until it ends.
 */
public class OSRequesterEngine implements RequesterEngine {

    /**
     * Volatile because the setters replace the client, and later sendRequest calls on other
     * threads must see the new one.
     */
    private volatile OkHttpClient client;
    private final String userAgent;
    /**
     * A second send under the same id replaces the map entry, so an abort reaches only the latest
     * call with that id.
     */
    private final Map<String, Call> calls = new ConcurrentHashMap<>();

    // MARK: - Initializer

    public OSRequesterEngine(CookieJar cookieJar, String userAgent, Integer maximumIdleConnections, Integer connectionKeepAliveDuration) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder().cookieJar(cookieJar);
        if (maximumIdleConnections != null || connectionKeepAliveDuration != null) {
            // A preference that is not set takes OkHttp's default: 5 idle connections, 5 minutes.
            builder.connectionPool(new ConnectionPool(
                    maximumIdleConnections != null ? maximumIdleConnections : 5,
                    connectionKeepAliveDuration != null ? connectionKeepAliveDuration : 300,
                    TimeUnit.SECONDS));
        }
        this.client = builder.build();
        this.userAgent = userAgent;
    }

    // MARK: - Public methods

    @Override
    public void setCertificatePinner(CertificatePinner certificatePinner) {
        // newBuilder shares the old client's connection pool and dispatcher, so cleanup's evictAll
        // on the current client still reaches connections opened earlier.
        this.client = this.client.newBuilder().certificatePinner(certificatePinner).build();
    }

    @Override
    public void setNetworkInterceptor(Interceptor networkInterceptor) {
        // The rebuilt client copies the existing interceptors and appends this one, so two calls
        // keep both.
        this.client = this.client.newBuilder().addNetworkInterceptor(networkInterceptor).build();
    }

    @Override
    public void cleanup() {
        // The key set of a ConcurrentHashMap tolerates callbacks removing entries during the loop;
        // entries leave only when OkHttp reports each cancel.
        for (String requestId : this.calls.keySet()) {
            abortRequest(requestId);
        }
        this.client.connectionPool().evictAll();
    }

    @Override
    public void abortRequest(String requestId) {
        Call call = this.calls.get(requestId);
        if (call != null) {
            // sendRequest tags every request with an OSCallState, so the tag is there; it is set
            // before cancel so the onFailure that the cancel triggers already sees aborted.
            call.request().tag(OSCallState.class).aborted = true;
            call.cancel();
        }
    }

    @Override
    public void sendRequest(final String requestId, HttpUrl url, String method, Headers headers, long timeoutMs, RequestBody body, final Callback callback) {
        Request.Builder builder = new Request.Builder().url(url).method(method, body).headers(headers).tag(OSCallState.class, new OSCallState());
        // Headers.get ignores case, so a caller's "user-agent" also keeps the default out.
        if (this.userAgent != null && headers.get("User-Agent") == null) {
            builder.header("User-Agent", this.userAgent);
        }

        final Call call = this.client.newCall(builder.build());
        // A timeout of 0 leaves the client's call timeout, which this builder never sets, so the
        // call has none; when a call timeout fires OkHttp cancels the call.
        if (timeoutMs > 0) {
            call.timeout().timeout(timeoutMs, TimeUnit.MILLISECONDS);
        }
        // Put before enqueue: an abort right after sendRequest finds the call, and a quick failure
        // cannot run its remove before the put and leave a stale entry.
        this.calls.put(requestId, call);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // The two-argument remove deletes the entry only if it is still this call, so an
                // earlier call ending cannot drop a newer call stored under the same id.
                calls.remove(requestId, call);
                callback.onFailure(call, e);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                calls.remove(requestId, call);
                callback.onResponse(call, response);
            }
        });
    }
}
