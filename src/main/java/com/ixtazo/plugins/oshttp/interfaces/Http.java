/*
 * The plugin-facing contract: a send takes raw strings, a JSON header object and an optional base
 * URL, an abort takes a raw parameter string, and answers go through HttpCallback.
 */
package com.ixtazo.plugins.oshttp.interfaces;

import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;

import org.json.JSONObject;

public interface Http {
    void setCertificatePinner(CertificatePinner certificatePinner);

    void setNetworkInterceptor(Interceptor networkInterceptor);

    void cleanup();

    void abortRequest(String parameters, HttpCallback callback);

    void sendRequest(String requestId, String url, String method, JSONObject headers, long timeoutMs, String body, HttpUrl baseUrl, HttpCallback callback);
}
