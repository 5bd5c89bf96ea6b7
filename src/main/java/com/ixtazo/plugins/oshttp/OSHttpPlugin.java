package com.ixtazo.plugins.oshttp;

import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.ixtazo.plugins.oshttp.engines.requester.OSRequesterEngine;
import com.ixtazo.plugins.oshttp.helpers.OSStringHelper;
import com.ixtazo.plugins.oshttp.interfaces.Http;
import com.ixtazo.plugins.oshttp.interfaces.HttpCallback;
import com.ixtazo.plugins.oslogger.OSLogger;
import com.ixtazo.plugins.ossecurity.HttpClientCordovaPlugin;
import com.ixtazo.plugins.ossecurity.enums.NetworkSetting;
import com.ixtazo.plugins.ossecurity.interfaces.NetworkInspector;
import com.ixtazo.plugins.ossecurity.interfaces.SSLSecurity;

import okhttp3.HttpUrl;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cordova entry point. It exposes abortRequest and sendRequest to JavaScript and receives
 * certificate pinning and a network interceptor from the security plugin.
 */
public class OSHttpPlugin extends HttpClientCordovaPlugin {

    public static final String CORDOVA_SERVICE_NAME = "OSHttp";

    // MARK: - Action constants

    private static final String ACTION_ABORT_REQUEST = "abortRequest";
    private static final String ACTION_SEND_REQUEST = "sendRequest";

    // MARK: - Preference constants

    private static final String PREFERENCE_CONNECTION_KEEP_ALIVE_DURATION = "ConnectionKeepAliveDuration";
    private static final String PREFERENCE_DEFAULT_APPLICATION_URL = "DefaultApplicationURL";
    private static final String PREFERENCE_DEFAULT_HOSTNAME = "DefaultHostname";
    private static final String PREFERENCE_MAXIMUM_IDLE_CONNECTIONS = "MaximumIdleConnections";

    // MARK: - Private properties

    private Http http;

    /**
     * This stays null unless both the hostname and application URL preferences are non-blank. It
     * also stays null if HttpUrl.parse rejects the composed URL.
     */
    private HttpUrl baseUrl;

    // MARK: - CordovaPlugin methods override

    @Override
    protected void pluginInitialize() {
        super.pluginInitialize();

        String defaultHostname = preferences.getString(PREFERENCE_DEFAULT_HOSTNAME, "");
        String defaultApplicationURL = preferences.getString(PREFERENCE_DEFAULT_APPLICATION_URL, "");

        Integer maximumIdleConnections = getIntegerPreference(PREFERENCE_MAXIMUM_IDLE_CONNECTIONS);
        Integer connectionKeepAliveDuration = getIntegerPreference(PREFERENCE_CONNECTION_KEEP_ALIVE_DURATION);

        defaultHostname = OSStringHelper.trimIfNotNull(defaultHostname);
        defaultApplicationURL = OSStringHelper.trimIfNotNull(defaultApplicationURL);

        this.baseUrl = (!OSStringHelper.isNullOrEmpty(defaultHostname) && !OSStringHelper.isNullOrEmpty(defaultApplicationURL)) ? HttpUrl.parse("https://" + defaultHostname + "/" + defaultApplicationURL + "/") : null;

        // Re-initialising releases any previous engine before a new one replaces it.
        cleanup();
        String userAgent = getUserAgent();
        // Sharing the WebView's cookie manager lets native requests send and store the same
        // cookies as the web content.
        OSWebViewCookieHandler cookieHandler = new OSWebViewCookieHandler(webView.getCookieManager());
        OSRequesterEngine engine = new OSRequesterEngine(cookieHandler, userAgent, maximumIdleConnections, connectionKeepAliveDuration);
        this.http = new OSHttp(engine, OSLogger.getInstance());

        // Ask security plugin to invoke applyCertificatePinner
        webView.getPluginManager().postMessage(NetworkSetting.CERTIFICATE_PINNER.getId() + getClass().getName(), this);
        // Ask security plugin to invoke applyNetworkInspector
        webView.getPluginManager().postMessage(NetworkSetting.NETWORK_INSPECTOR.getId() + getClass().getName(), this);
    }

    @Override
    public void onReset() {
        super.onReset();
        cleanup();
    }

    @Override
    public void onDestroy() {
        cleanup();
        super.onDestroy();
    }

    /**
     * Nothing is released before initialisation, because http is still null at that point.
     */
    private void cleanup() {
        if (this.http != null) {
            http.cleanup();
        }
    }

    @Override
    public boolean execute(String action, final JSONArray data, final CallbackContext callbackContext) {

        if (ACTION_ABORT_REQUEST.equals(action)) {
            abortRequest(data, callbackContext);
            return true;
        }
        else if (ACTION_SEND_REQUEST.equals(action)) {
            sendRequest(data, callbackContext);
            return true;
        }

        // Returning false tells Cordova the action is unknown.
        return false;

    }

    // MARK: - Public methods

    @Override
    public void applyCertificatePinner(SSLSecurity security) {
        // Calls that arrive before initialisation, or that carry no pinner, are ignored.
        if (this.http != null && security.getCertificatePinner() != null) {
            http.setCertificatePinner(security.getCertificatePinner());
        }
    }

    @Override
    public void applyNetworkInspector(NetworkInspector networkInspector) {
        if (this.http != null && networkInspector.getNetworkInterceptor() != null){
            http.setNetworkInterceptor(networkInspector.getNetworkInterceptor());
        }
    }

    // MARK: - Private methods

    /**
     Method to process "abortRequest" call from Javascript.
     It retrieves the parameters and calls http to perform the request.
     It also provides a callback for http to send the result back to Javascript.

     @param data Parameters received from Javascript.
     @param callbackContext  Callback to use in order to return the result to Javascript.
     */
    private void abortRequest(JSONArray data, final CallbackContext callbackContext) {

        String parameters = data.optString(0);

        http.abortRequest(parameters, new HttpCallback() {
            @Override
            public void onCompletion(boolean success, JSONObject result) {
                // Results are always sent with status OK, even on failure. Success or failure is
                // carried inside the payload, and the success flag is unused.
                sendResult(callbackContext, result);
            }
        });

    }

    /**
     Method to process "sendRequest" call from Javascript.
     It retrieves the parameters and calls http to perform the request.
     It also provides a callback for http to send the result back to Javascript.

     @param data Parameters received from Javascript.
     @param callbackContext  Callback to use in order to return the result to Javascript.
     */
    private void sendRequest(JSONArray data, final CallbackContext callbackContext) {

        String requestId = data.optString(0);
        String url = data.optString(1);
        String method = data.optString(2);
        JSONObject headers = data.optJSONObject(3);
        // A missing or non-numeric timeout becomes 0.
        long timeout = data.optLong(4);
        String body = null;
        // An explicit JSON null or a missing body stays Java null. This avoids optString producing
        // a string, which would make a null body look like text.
        if (!data.isNull(5)) {
            body = data.optString(5);
        }

        http.sendRequest(requestId, url, method, headers, timeout, body, baseUrl,  new HttpCallback() {
            @Override
            public void onCompletion(boolean success, JSONObject result) {
                sendResult(callbackContext, result);
            }
        });

    }

    /**
     * Sent once, without keepCallback, so each request gets exactly one result.
     */
    private void sendResult(CallbackContext callbackContext, JSONObject result) {
        PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, result);
        callbackContext.sendPluginResult(pluginResult);
    }

    /// Gets User-Agent of the Webview being used in the app.
    /// - Returns: User-Agent string.
    private String getUserAgent() {
        View webViewEngineView = webView.getEngine().getView();
        // The engine view may not be an Android WebView, in which case the User-Agent is null.
        WebView webView = webViewEngineView instanceof WebView ? (WebView) webViewEngineView : null;
        WebSettings webSettings = webView != null ? webView.getSettings() : null;
        return webSettings != null ? webSettings.getUserAgentString() : null;
    }

    /**
     * Returns null when the preference is absent or cannot be read as an integer, so that the
     * engine can tell "unset" apart from 0.
     */
    private Integer getIntegerPreference(String key) {
        if (!preferences.contains(key)) {
            return null;
        }

        try {
            return preferences.getInteger(key, 0);
        } catch (Exception e) {
            return null;
        }
    }
}
