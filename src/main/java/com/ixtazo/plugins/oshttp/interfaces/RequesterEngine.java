/*
 * The sending layer on OkHttp types: it takes an already-built URL, Headers and RequestBody under
 * a request id, which abortRequest uses later, and answers through OkHttp's Callback.
 */
package com.ixtazo.plugins.oshttp.interfaces;

import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.RequestBody;

public interface RequesterEngine {
    void setCertificatePinner(CertificatePinner certificatePinner);

    void setNetworkInterceptor(Interceptor networkInterceptor);

    void cleanup();

    void abortRequest(String requestId);

    void sendRequest(String requestId, HttpUrl url, String method, Headers headers, long timeoutMs, RequestBody body, Callback callback);
}
