package com.ixtazo.plugins.oshttp.helpers;

import com.ixtazo.plugins.oshttp.enums.OSHttpNativeErrorCode;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the payloads sent to JavaScript: the request id, the success flag, and then either the
 * data or the error.
 */
public class OSResultHelper {

    public static JSONObject generateSuccessPayload(String requestId, JSONObject data) throws JSONException {
        // A null data leaves no "data" key, because org.json's put removes the key on null.
        return generatePayload(requestId, true).put("data", data);
    }

    public static JSONObject generateErrorPayload(String requestId, OSHttpNativeErrorCode code, String message) throws JSONException {
        JSONObject error = new JSONObject();
        // The name is sent as is, for example "TIMEOUT_ERROR".
        error.put("code", code.name());
        // A null message leaves out the "message" key.
        error.put("message", message);
        return generatePayload(requestId, false).put("error", error);
    }

    private static JSONObject generatePayload(String requestId, boolean success) throws JSONException {
        JSONObject result = new JSONObject();
        result.put("requestId", requestId);
        result.put("success", success);
        return result;
    }
}
