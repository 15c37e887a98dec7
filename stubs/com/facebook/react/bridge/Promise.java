// Stand-in for React Native's bridge (React Native is the host program and is not served here).
package com.facebook.react.bridge;

/** A module method's answer to JS: resolved with a value or rejected with a code and message. */
public class Promise {

    private boolean settled;
    private boolean rejected;
    private Object value;
    private String code;
    private String message;

    public void resolve(Object value) {
        settle(false, value, null, null);
    }

    public void reject(String code, String message) {
        settle(true, null, code, message);
    }

    public void reject(String code, Throwable throwable) {
        settle(true, null, code, throwable != null ? throwable.getMessage() : null);
    }

    /**
     * The throwable is dropped here, whereas React Native's promise also passes its stack trace to
     * JS.
     */
    public void reject(String code, String message, Throwable throwable) {
        settle(true, null, code, message);
    }

    /**
     * A later call overwrites the outcome here; React Native's promise ignores calls after the
     * first.
     */
    private synchronized void settle(boolean rejected, Object value, String code, String message) {
        this.settled = true;
        this.rejected = rejected;
        this.value = value;
        this.code = code;
        this.message = message;
    }

    public synchronized boolean isSettled() { return settled; }

    public synchronized boolean isRejected() { return rejected; }

    public synchronized Object getValue() { return value; }

    public synchronized String getCode() { return code; }

    public synchronized String getMessage() { return message; }

    @Override
    public synchronized String toString() {
        if (!settled) return "pending";
        return rejected ? "rejected " + code + ": " + message : "resolved " + value;
    }
}
