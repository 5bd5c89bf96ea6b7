/*
 * Turns the raw values of a send into OkHttp values. process checks them in a fixed order and
 * returns the first error message, which processParameters stores in the inherited error field, so
 * after a failure isSuccess is false and the getters may be partly filled; only a null result
 * leaves every field set. The request id is checked here with its own test, the same blank check
 * an abort uses.
 */
package com.ixtazo.plugins.oshttp.types;

import java.util.Iterator;
import java.util.Locale;

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.http.HttpMethod;

import org.json.JSONObject;

/**
 * The validated parameters of a request. The request id and the error come from the abort
 * parameters, which are the request id alone.
 */
public class OSSendRequestParameters extends OSAbortRequestParameters {

    private HttpUrl url;
    private String method;
    private Headers headers;
    private long timeout;
    private RequestBody body;

    // MARK: - Public methods

    public static OSSendRequestParameters processParameters(String requestId, String url, String method, JSONObject headers, long timeoutMs, String body, HttpUrl baseUrl) {
        OSSendRequestParameters params = new OSSendRequestParameters();
        params.error = params.process(requestId, url, method, headers, timeoutMs, body, baseUrl);
        return params;
    }

    public HttpUrl getUrl() {
        return this.url;
    }

    public String getMethod() {
        return this.method;
    }

    public Headers getHeaders() {
        return this.headers;
    }

    public long getTimeout() {
        return this.timeout;
    }

    public RequestBody getBody() {
        return this.body;
    }

    // MARK: - Private methods

    /**
     * Fills the parameters and returns null, or returns the first validation error.
     */
    private String process(String requestId, String url, String method, JSONObject headers, long timeoutMs, String body, HttpUrl baseUrl) {
        if (isBlank(requestId)) {
            return "The request id is required.";
        }
        if (isBlank(method)) {
            return "The method is required.";
        }
        // An absolute http(s) URL stands alone; any other is resolved against the base URL.
        this.url = isBlank(url) ? null : baseUrl != null ? baseUrl.resolve(url) : HttpUrl.parse(url);
        if (this.url == null) {
            return "Invalid URL: " + url;
        }
        // Zero passes and means no call timeout in the engine.
        if (timeoutMs < 0) {
            return "The timeout can't be negative.";
        }
        // Set only once the checks above pass, so a failed result above leaves the request id
        // null.
        this.requestId = requestId;
        // " post " becomes "POST"; Locale.ROOT keeps the upper-casing the same whatever the device
        // language.
        this.method = method.trim().toUpperCase(Locale.ROOT);
        this.timeout = timeoutMs;
        // Runs after the method is upper-cased, so "get" with a body is refused as "A GET request
        // can't have a body."
        if (body != null && !HttpMethod.permitsRequestBody(this.method)) {
            return "A " + this.method + " request can't have a body.";
        }

        Headers.Builder builder = new Headers.Builder();
        if (headers != null) {
            Iterator<String> names = headers.keys();
            while (names.hasNext()) {
                String name = names.next();
                Object value = headers.opt(name);
                // A JSON number such as 1, or JSONObject.NULL, is refused here instead of being
                // turned into text.
                if (!(value instanceof String)) {
                    return "The value of header " + name + " must be a string.";
                }
                try {
                    // Headers.Builder throws on characters not allowed in a name or value, for
                    // example the space in "Bad Name", and its message becomes the error.
                    builder.add(name, (String) value);
                } catch (IllegalArgumentException e) {
                    return e.getMessage();
                }
            }
        }
        this.headers = builder.build();

        // Headers.get ignores case; an unparsable value makes MediaType.parse return null and
        // leaves the body untyped.
        String contentType = this.headers.get("Content-Type");
        MediaType mediaType = contentType != null ? MediaType.parse(contentType) : null;
        if (body != null) {
            this.body = RequestBody.create(body, mediaType);
        } else if (HttpMethod.requiresRequestBody(this.method)) {
            this.body = RequestBody.create(new byte[0], mediaType);
        }
        return null;
    }
}
