package com.google.android.gms.common.api;

/**
 * Stand-in for Google Play services' PendingResult, which does not run here: the stand-in knows
 * the result at once, so await never blocks.
 */
public class PendingResult<R> {
    private final R result;

    public PendingResult(R result) {
        this.result = result;
    }

    public R await() {
        return result;
    }
}
