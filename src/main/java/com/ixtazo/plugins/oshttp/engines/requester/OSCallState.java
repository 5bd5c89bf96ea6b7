package com.ixtazo.plugins.oshttp.engines.requester;

import okhttp3.Call;

/**
 * The state that each request of the engine carries as its tag.
 */
public class OSCallState {

    volatile boolean aborted;

    // MARK: - Public methods

    public static boolean isAborted(Call call) {
        OSCallState state = call.request().tag(OSCallState.class);
        // False for a request that carries no state tag.
        return state != null && state.aborted;
    }

    /**
     * Only an abort and OkHttp's call timeout cancel a call, and an abort marks it first.
     */
    public static boolean hasTimedOut(Call call) {
        // A timeout leaves the call canceled but not marked aborted.
        return call.isCanceled() && !isAborted(call);
    }
}
