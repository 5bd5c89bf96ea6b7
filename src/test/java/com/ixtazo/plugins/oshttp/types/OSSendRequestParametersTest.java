package com.ixtazo.plugins.oshttp.types;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import okhttp3.HttpUrl;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OSSendRequestParametersTest {

    private static final HttpUrl BASE_URL = HttpUrl.parse("https://host/app/");

    private static OSSendRequestParameters process(String url, String method, JSONObject headers, long timeoutMs, String body) {
        return OSSendRequestParameters.processParameters("1", url, method, headers, timeoutMs, body, BASE_URL);
    }

    @Test
    public void resolvesTheUrlAndTypesTheBody() throws Exception {
        // A POST with no body gets an empty body typed from its Content-Type header.
        OSSendRequestParameters params = process("api/items?a=1", " post ", new JSONObject().put("Content-Type", "text/plain"), 0, null);

        assertEquals("https://host/app/api/items?a=1", params.getUrl().toString());
        assertEquals("POST", params.getMethod());
        assertEquals(0, params.getBody().contentLength());
        assertEquals("text/plain", params.getBody().contentType().toString());
        // An absolute http URL ignores the base URL.
        assertEquals("http://other/x", process("http://other/x", "GET", null, 0, null).getUrl().toString());
        // A GET with no body keeps a null body.
        assertNull(process("/", "GET", null, 0, null).getBody());
    }

    @Test
    public void rejectsWhatCannotBeSent() throws Exception {
        // A blank request id fails first, here with no base URL.
        assertFalse(OSSendRequestParameters.processParameters(" ", "http://host/", "GET", null, 0, null, null).isSuccess());
        assertFalse(process("/", " ", null, 0, null).isSuccess());
        // The base URL resolves only http and https, so ftp yields no URL.
        assertFalse(process("ftp://host/", "GET", null, 0, null).isSuccess());
        assertFalse(process("/", "GET", null, -1, null).isSuccess());
        // A numeric header value and a header name with a space are both refused.
        assertFalse(process("/", "GET", new JSONObject().put("X-Number", 1), 0, null).isSuccess());
        assertFalse(process("/", "GET", new JSONObject().put("Bad Name", "x"), 0, null).isSuccess());
    }
}
