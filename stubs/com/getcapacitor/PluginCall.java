// Stand-in for Capacitor's PluginCall (not served by Maven Central), with the one-letter names the
// plugin was built against: one call of the page, its arguments, and its way back to the page.
package com.getcapacitor;

import java.util.function.Consumer;

public class PluginCall {
    private final String callbackId;
    private final JSObject data;
    private final Consumer<JSObject> toPage;

    public PluginCall(String callbackId, JSObject data, Consumer<JSObject> toPage) {
        this.callbackId = callbackId;
        this.data = data;
        this.toPage = toPage;
    }

    /** The string argument, or null. */
    public String m(String key) {
        Object value = data.opt(key);
        return value instanceof String ? (String) value : null;
    }

    /** The boolean argument, or the default. */
    public boolean e(String key, boolean defaultValue) {
        Object value = data.opt(key);
        return value instanceof Boolean ? (Boolean) value : defaultValue;
    }

    /** The callback id. */
    public String f() {
        return callbackId;
    }

    /** Keep alive: the host here leaves every call open for more results, so nothing is set. */
    public void y(boolean keepAlive) {
    }

    /** Resolves. */
    public void x(JSObject result) {
        send(true, result);
    }

    /** Rejects with a message. */
    public void p(String message) {
        s(message, null, null);
    }

    /** Rejects with a message, a code and data. */
    public void s(String message, String code, JSObject result) {
        send(false, new JSObject().j("message", message).j("code", code).put("data", result));
    }

    private void send(boolean success, JSObject result) {
        toPage.accept(new JSObject()
            .j("callbackId", callbackId)
            .put("success", success)
            .put(success ? "data" : "error", result));
    }
}
