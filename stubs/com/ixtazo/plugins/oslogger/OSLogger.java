// Stand-in for the maker's logger plug-in, which the app installs: logs to Android's log.
package com.ixtazo.plugins.oslogger;

import android.util.Log;

import com.ixtazo.plugins.oslogger.interfaces.Logger;

public class OSLogger implements Logger {

    private static final OSLogger INSTANCE = new OSLogger();

    public static OSLogger getInstance() {
        return INSTANCE;
    }

    @Override
    public void logError(String message, String moduleName, Throwable throwable) {
        Log.e(moduleName, message, throwable);
    }
}
