/*
 * Turns request parameters into calls on a RequesterEngine and reports the outcomes through an
 * HttpCallback as JSON payloads built by OSResultHelper. The abort and send entry points validate
 * input on one background thread, then pass the request to the engine. The engine's OkHttp
 * callbacks turn failures, timeouts and responses into error or success payloads. handleException
 * wraps each step, so an exception becomes an UNKNOWN_ERROR payload instead of reaching the
 * caller.
 */
package com.ixtazo.plugins.oshttp;

import com.ixtazo.plugins.oshttp.engines.requester.OSCallState;
import com.ixtazo.plugins.oshttp.enums.OSHttpNativeErrorCode;
import com.ixtazo.plugins.oshttp.helpers.OSHeadersHelper;
import com.ixtazo.plugins.oshttp.helpers.OSResultHelper;
import com.ixtazo.plugins.oshttp.interfaces.Http;
import com.ixtazo.plugins.oshttp.interfaces.HttpCallback;
import com.ixtazo.plugins.oshttp.interfaces.RequesterEngine;
import com.ixtazo.plugins.oshttp.types.OSAbortRequestParameters;
import com.ixtazo.plugins.oshttp.types.OSSendRequestParameters;
import com.ixtazo.plugins.oslogger.interfaces.Logger;

import java.io.IOException;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.CertificatePinner;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class OSHttp implements Http {

    private RequesterEngine requester;
    private Logger logger;
    /**
     * Single-thread executor: abort and send validation tasks run one at a time, in the order they
     * were submitted, off the caller's thread.
     */
    private Executor executor = Executors.newSingleThreadExecutor();

    // MARK: - Initializer

    OSHttp(RequesterEngine requester, Logger logger) {
        this.requester = requester;
        this.logger = logger;
    }

    // MARK: - Public methods

    @Override
    public void setCertificatePinner(CertificatePinner certificatePinner){
        // Pinner, interceptor and cleanup go straight to the engine on the caller's thread, not
        // through the executor.
        requester.setCertificatePinner(certificatePinner);
    }

    @Override
    public void setNetworkInterceptor(Interceptor networkInterceptor){
        requester.setNetworkInterceptor(networkInterceptor);
    }

    @Override
    public void cleanup() {
        requester.cleanup();
    }

    @Override
    public void abortRequest(String parameters, final HttpCallback callback) {
        // The raw parameters string serves as the request identifier in every payload this abort
        // produces, including the catch-all error from handleException.
        handleExceptionAsync(parameters, callback, new ExceptionRunnable() {
            @Override
            public void run() throws Exception {
                OSAbortRequestParameters params = OSAbortRequestParameters.processParameters(parameters);

                // A validation failure ends here with a VALIDATION_ERROR payload, and the engine
                // is never asked to abort.
                if (!params.isSuccess()) {
                    JSONObject result = OSResultHelper.generateErrorPayload(parameters, OSHttpNativeErrorCode.VALIDATION_ERROR, params.getError());
                    callback.onCompletion(false, result);
                    return;
                }

                requester.abortRequest(params.getRequestId());

                // Success only means the abort was passed to the engine; the aborted call's own
                // callbacks return early and report nothing.
                JSONObject result = OSResultHelper.generateSuccessPayload(parameters, new JSONObject());
                callback.onCompletion(true, result);
            }
        });
    }

    @Override
    public void sendRequest(final String requestId, final String url, final String method, final JSONObject headers, final long timeoutMs, final String body, final HttpUrl baseUrl, final HttpCallback callback) {
        // Payloads for this request use the caller's requestId, not the value returned by
        // params.getRequestId().
        handleExceptionAsync(requestId, callback, new ExceptionRunnable() {
            @Override
            public void run() throws Exception {
                OSSendRequestParameters params = OSSendRequestParameters.processParameters(requestId, url, method, headers, timeoutMs, body, baseUrl);

                if (!params.isSuccess()) {
                    JSONObject result = OSResultHelper.generateErrorPayload(requestId, OSHttpNativeErrorCode.VALIDATION_ERROR, params.getError());
                    callback.onCompletion(false, result);
                    return;
                }

                // The OkHttp Callback runs wherever the engine invokes it, not on the executor, so
                // each branch is wrapped in handleException directly.
                requester.sendRequest(params.getRequestId(), params.getUrl(), params.getMethod(), params.getHeaders(), params.getTimeout(), params.getBody(), new Callback() {
                    @Override
                    public void onFailure(final Call call, final IOException e) {
                        handleException(requestId, callback, new ExceptionRunnable() {
                            @Override
                            public void run() throws Exception {
                                // Abort isn't supposed to return a result
                                if (OSCallState.isAborted(call)) {
                                    return;
                                }

                                // A call that the state helper reports as timed out becomes
                                // TIMEOUT_ERROR without logging; any other IOException stays
                                // UNKNOWN_ERROR and is logged.
                                OSHttpNativeErrorCode errorCode = OSHttpNativeErrorCode.UNKNOWN_ERROR;
                                if (OSCallState.hasTimedOut(call)) {
                                    errorCode = OSHttpNativeErrorCode.TIMEOUT_ERROR;
                                }

                                if (errorCode == OSHttpNativeErrorCode.UNKNOWN_ERROR) {
                                    logger.logError("Failed to send request due to unexpected error: " + e.getMessage(), "OSHttp", e);
                                }

                                JSONObject result = OSResultHelper.generateErrorPayload(requestId, errorCode, e.getMessage());
                                callback.onCompletion(false, result);
                            }
                        });
                    }

                    @Override
                    public void onResponse(final Call call, final Response response) {
                        handleException(requestId, callback, new ExceptionRunnable() {
                            @Override
                            public void run() throws Exception {
                                // Abort isn't supposed to return a result
                                if (OSCallState.isAborted(call)) {
                                    // Closing releases the unread response so its connection is
                                    // not left held.
                                    response.close();
                                    return;
                                }

                                ResponseBody body = response.body();
                                // string() reads the whole body into memory and closes it; with a
                                // null body, the put below removes the responseText key instead of
                                // storing null.
                                String responseBody = body != null ? body.string() : null;

                                JSONObject responseModel = new JSONObject();
                                responseModel.put("responseHeaders", OSHeadersHelper.serializeHeaders(response.headers()));
                                responseModel.put("responseText", responseBody);
                                // responseUrl comes from the response's request, so it reflects
                                // the final URL after any redirects the client followed.
                                responseModel.put("responseUrl", response.request().url().toString());
                                responseModel.put("status", response.code());
                                responseModel.put("statusText", response.message());

                                JSONObject result = OSResultHelper.generateSuccessPayload(requestId, responseModel);
                                callback.onCompletion(true, result);
                            }
                        });
                    }
                });
            }
        });
    }

    // MARK: - Private methods

    private void handleException(String requestId, HttpCallback callback, ExceptionRunnable runnable) {
        // Any Exception from the runnable becomes an UNKNOWN_ERROR payload, including checked ones
        // such as IOException from reading the body, a JSONException, or an exception thrown by
        // the callback itself.
        try {
            runnable.run();
        } catch(Exception exception) {
            // If building or delivering that error payload also throws, the failure is only logged
            // and the callback receives nothing.
            try {
                JSONObject result = OSResultHelper.generateErrorPayload(requestId, OSHttpNativeErrorCode.UNKNOWN_ERROR, exception.getMessage());
                callback.onCompletion(false, result);
            } catch (Exception e) {
                logger.logError("Failed to generate error payload while handling exception: " + e.getMessage(), "OSHttp", e);
            }
        }
    }

    private void handleExceptionAsync(final String requestId, final HttpCallback callback, final ExceptionRunnable runnable) {
        // Returns at once; the caller never sees exceptions from the runnable, only callback
        // results.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                handleException(requestId, callback, runnable);
            }
        });
    }

    /**
     * Like Runnable, but run may throw checked exceptions, which handleException turns into error
     * payloads.
     */
    interface ExceptionRunnable {
        void run() throws Exception;
    }

}
