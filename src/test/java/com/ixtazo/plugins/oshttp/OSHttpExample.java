/*
 * Runs one GET through the plugin as Cordova would, under Robolectric, against the URL given as
 * the url system property, and prints the answer payload. Host wires a mocked CordovaWebView to a
 * real SystemWebViewEngine and its cookie manager, sends actions through plugin.execute, and reads
 * each answer by verifying sendPluginResult on the mock for that callback id. The plugin tests
 * reuse Host.
 */
package com.ixtazo.plugins.oshttp;

import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Arrays;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does Cordova's part for one sendRequest and prints the payload it gets back.
 * mvn test -Dtest=OSHttpExample -Durl=http://127.0.0.1:8000/
 */
@RunWith(RobolectricTestRunner.class)
public class OSHttpExample {

    @Test
    public void sendRequest() throws Exception {
        Host host = new Host(new CordovaPreferences());
        // Arguments in order: request id "example", the URL, the method, empty headers and a 10000
        // ms timeout, with no body argument.
        System.out.println(host.execute("sendRequest", "example", System.getProperty("url"), "GET", new JSONObject(), 10000).toString(2));
    }

    /**
     * Cordova's part, as its PluginManager does it: a real WebView engine and cookie manager.
     */
    static class Host {
        /**
         * A mock so that every result the plugin sends can be captured by callback id.
         */
        final CordovaWebView webView = mock(CordovaWebView.class);
        final SystemWebViewEngine engine;
        final OSHttpPlugin plugin = new OSHttpPlugin();
        /**
         * Numbers the callback ids "callback1", "callback2" and so on, so answer matches each
         * result to its own call.
         */
        private int callbacks;

        Host(CordovaPreferences preferences) {
            this.engine = new SystemWebViewEngine(RuntimeEnvironment.getApplication(), preferences);
            when(webView.getEngine()).thenReturn(engine);
            // Tests read cookies through engine.getCookieManager(), the same object the plugin
            // gets here.
            when(webView.getCookieManager()).thenReturn(engine.getCookieManager());
            when(webView.getPluginManager()).thenReturn(mock(PluginManager.class));
            // Cordova's own setup entry, called with these preferences and with null for the
            // CordovaInterface.
            plugin.privateInitialize(OSHttpPlugin.CORDOVA_SERVICE_NAME, null, webView, preferences);
        }

        /** Returns the callback id without waiting for the answer. */
        String call(String action, Object... args) {
            String callbackId = "callback" + (++callbacks);
            // CallbackContext sends its results to webView.sendPluginResult under this id, which
            // answer waits on.
            plugin.execute(action, new JSONArray(Arrays.asList(args)), new CallbackContext(callbackId, webView));
            return callbackId;
        }

        /** Waits for the answer and returns its payload. */
        JSONObject answer(String callbackId) throws Exception {
            ArgumentCaptor<PluginResult> result = ArgumentCaptor.forClass(PluginResult.class);
            // Waits up to 5 seconds for a result with this id and fails the test if none comes.
            verify(webView, timeout(5000)).sendPluginResult(result.capture(), eq(callbackId));
            return new JSONObject(result.getValue().getMessage());
        }

        JSONObject execute(String action, Object... args) throws Exception {
            return answer(call(action, args));
        }
    }
}
