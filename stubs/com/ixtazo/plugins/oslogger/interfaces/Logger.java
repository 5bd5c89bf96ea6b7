// Stand-in for the maker's logger plug-in, which the app installs: only what OSHttp calls.
package com.ixtazo.plugins.oslogger.interfaces;

public interface Logger {
    void logError(String message, String moduleName, Throwable throwable);
}
