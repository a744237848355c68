// Stand-in for Capacitor's Android runtime (not served by any reachable registry): see README.
package com.getcapacitor;

/** One call from the web side to a plugin method: its data, and where its outcome goes. */
public class PluginCall {

    /** Receives the outcome: the result when resolved, or the error message when rejected. */
    public interface Callback {
        void onOutcome(JSObject result, String error);
    }

    private final JSObject data;
    private final Callback callback;

    public PluginCall(JSObject data, Callback callback) {
        this.data = data;
        this.callback = callback;
    }

    public String getString(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    public void resolve() {
        resolve(new JSObject());
    }

    public void resolve(JSObject result) {
        callback.onOutcome(result, null);
    }

    public void reject(String message) {
        callback.onOutcome(null, message);
    }

    // Every outcome reaches the callback whenever it comes, so no call needs keeping or releasing.
    public void setKeepAlive(boolean keepAlive) {
    }

    public void release(Bridge bridge) {
    }
}
