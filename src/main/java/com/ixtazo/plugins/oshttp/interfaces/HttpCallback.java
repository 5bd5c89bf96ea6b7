/*
 * Receives a request's outcome: a success flag and its JSON result payload.
 */
package com.ixtazo.plugins.oshttp.interfaces;

import org.json.JSONObject;

public interface HttpCallback {
    void onCompletion(boolean success, JSONObject result);
}
