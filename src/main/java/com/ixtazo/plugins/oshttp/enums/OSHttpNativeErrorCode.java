package com.ixtazo.plugins.oshttp.enums;

/**
 * The error codes of a failure payload, sent by name.
 */
public enum OSHttpNativeErrorCode {
    /**
     * Each constant is sent by its name, so renaming one changes what JavaScript receives.
     */
    VALIDATION_ERROR,
    TIMEOUT_ERROR,
    UNKNOWN_ERROR
}
