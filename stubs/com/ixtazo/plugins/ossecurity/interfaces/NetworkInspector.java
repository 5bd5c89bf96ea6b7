// Stand-in for the maker's security plug-in, which the app installs.
package com.ixtazo.plugins.ossecurity.interfaces;

import okhttp3.Interceptor;

public interface NetworkInspector {
    Interceptor getNetworkInterceptor();
}
