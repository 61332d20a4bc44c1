// Stand-in for Capacitor's Android library (not served here): the base of a plugin, with the
// page's event listeners (addListener / removeAllListeners) and notifyListeners.
package com.getcapacitor;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Plugin {
    private Bridge bridge;
    private final Map<String, List<PluginCall>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    void setBridge(Bridge bridge) { this.bridge = bridge; }

    public void load() {}

    public Bridge getBridge() { return bridge; }

    public Activity getActivity() { return bridge.getActivity(); }

    public Context getContext() { return bridge.getActivity(); }

    protected boolean hasListeners(String eventName) {
        List<PluginCall> calls = listeners.get(eventName);
        return calls != null && !calls.isEmpty();
    }

    protected void notifyListeners(String eventName, JSObject data) {
        notifyListeners(eventName, data, false);
    }

    /** With retainUntilConsumed and no listener, the event waits for the first addListener. */
    protected void notifyListeners(String eventName, JSObject data, boolean retainUntilConsumed) {
        if (!hasListeners(eventName)) {
            if (retainUntilConsumed) retained.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
            return;
        }
        for (PluginCall call : new ArrayList<>(listeners.get(eventName))) call.resolve(data);
    }

    /** Keeps the call: each later event of that name resolves it again. */
    @PluginMethod
    public void addListener(PluginCall call) {
        String eventName = call.getString("eventName");
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(call);
        List<JSObject> waiting = retained.remove(eventName);
        if (waiting != null) for (JSObject data : waiting) call.resolve(data);
    }

    @PluginMethod
    public void removeAllListeners(PluginCall call) {
        listeners.clear();
        call.resolve();
    }
}
