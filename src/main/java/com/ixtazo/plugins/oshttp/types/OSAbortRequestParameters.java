package com.ixtazo.plugins.oshttp.types;

import com.ixtazo.plugins.oshttp.helpers.OSStringHelper;

/**
 * The validated parameters of an abort: the raw string is the request id. A failed validation
 * leaves an error message instead of throwing.
 */
public class OSAbortRequestParameters {

    protected String requestId;
    protected String error;

    // MARK: - Public methods

    public static OSAbortRequestParameters processParameters(String parameters) {
        OSAbortRequestParameters params = new OSAbortRequestParameters();
        // An id made only of whitespace counts as missing.
        if (isBlank(parameters)) {
            params.error = "The request id is required.";
        } else {
            // The id is kept untrimmed, so " 1" and "1" are different requests.
            params.requestId = parameters;
        }
        return params;
    }

    public boolean isSuccess() {
        return this.error == null;
    }

    public String getError() {
        return this.error;
    }

    public String getRequestId() {
        return this.requestId;
    }

    // MARK: - Protected methods

    protected static boolean isBlank(String value) {
        return OSStringHelper.isNullOrEmpty(OSStringHelper.trimIfNotNull(value));
    }
}
