/*
 * Null-tolerant string checks: trimming passes null through, and the empty test counts null as
 * empty.
 */
package com.ixtazo.plugins.oshttp.helpers;

public class OSStringHelper {

    public static String trimIfNotNull(String value) {
        return value != null ? value.trim() : null;
    }

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.isEmpty();
    }
}
