// Stand-in for Capacitor's Android library (not served here): one call from the page, with its
// options, answered in the page through the Bridge.
package com.getcapacitor;

public class PluginCall {
    private final Bridge bridge;
    final String callbackId, pluginId, methodName;
    private final JSObject data;

    PluginCall(Bridge bridge, String callbackId, String pluginId, String methodName, JSObject data) {
        this.bridge = bridge;
        this.callbackId = callbackId;
        this.pluginId = pluginId;
        this.methodName = methodName;
        this.data = data;
    }

    /** Null when the key is missing or not a string. */
    public String getString(String key) {
        Object v = data.opt(key);
        return v instanceof String ? (String) v : null;
    }

    public Double getDouble(String key, Double defaultValue) {
        Object v = data.opt(key);
        return v instanceof Number ? ((Number) v).doubleValue() : defaultValue;
    }

    public Boolean getBoolean(String key, Boolean defaultValue) {
        Object v = data.opt(key);
        return v instanceof Boolean ? (Boolean) v : defaultValue;
    }

    public void resolve() { resolve(new JSObject()); }

    public void resolve(JSObject result) {
        bridge.answer(this, new JSObject().put("success", true).put("data", result));
    }

    public void reject(String message) { reject(message, null); }

    public void reject(String message, String code) {
        JSObject error = new JSObject().put("message", message).put("code", code);
        bridge.answer(this, new JSObject().put("success", false).put("error", error));
    }
}
