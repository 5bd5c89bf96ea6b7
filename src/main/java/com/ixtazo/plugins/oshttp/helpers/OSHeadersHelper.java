package com.ixtazo.plugins.oshttp.helpers;

import okhttp3.Headers;

import org.json.JSONException;
import org.json.JSONObject;

public class OSHeadersHelper {

    /**
     * One key a header name. The values of a repeated header are joined by ", ".
     */
    public static JSONObject serializeHeaders(Headers headers) throws JSONException {
        JSONObject result = new JSONObject();
        for (String name : headers.names()) {
            // names() ignores case, so "X-Multi: a" and "x-multi: b" give one key with the value
            // "a, b".
            result.put(name, String.join(", ", headers.values(name)));
        }
        return result;
    }
}
