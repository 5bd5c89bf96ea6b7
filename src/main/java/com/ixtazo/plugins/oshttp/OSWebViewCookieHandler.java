package com.ixtazo.plugins.oshttp;

import java.util.ArrayList;
import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

import org.apache.cordova.ICordovaCookieManager;

/**
 * Keeps the cookies of native requests in the WebView's cookie manager.
 */
public class OSWebViewCookieHandler implements CookieJar {

    private final ICordovaCookieManager cookieManager;

    // MARK: - Initializer

    public OSWebViewCookieHandler(ICordovaCookieManager cookieManager) {
        this.cookieManager = cookieManager;
    }

    // MARK: - CookieJar methods override

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        // The cookies keep their own Domain, Path and expiry, since toString gives the Set-Cookie
        // form. They are stored under the response URL.
        for (Cookie cookie : cookies) {
            this.cookieManager.setCookie(url.toString(), cookie.toString());
        }
        // Flushes once for the whole list, not once per cookie.
        this.cookieManager.flush();
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = new ArrayList<>();
        String header = this.cookieManager.getCookie(url.toString());
        // The manager gives null when it holds no cookie for this URL.
        if (header != null) {
            // The manager answers with a request's Cookie header: "name=value; name2=value2".
            for (String pair : header.split(";")) {
                // Attributes are lost at this point, so each cookie is parsed as a host-only
                // cookie of this URL. A pair that does not parse gives null and is skipped.
                Cookie cookie = Cookie.parse(url, pair.trim());
                if (cookie != null) {
                    cookies.add(cookie);
                }
            }
        }
        return cookies;
    }
}
