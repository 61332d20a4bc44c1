// Stand-in for Capacitor's Android library (not served here): the WebView that shows
// assets/public/index.html, the plugins it loads, and the JavaScript interface "androidBridge"
// through which the page calls them.
package com.getcapacitor;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.getcapacitor.annotation.CapacitorPlugin;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class Bridge {
    private final Activity activity;
    private final WebView webView;
    private final Map<String, Plugin> plugins = new HashMap<>();

    Bridge(Activity activity, List<Class<? extends Plugin>> pluginClasses) {
        this.activity = activity;
        webView = new WebView(activity);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.addJavascriptInterface(this, "androidBridge");
        for (Class<? extends Plugin> c : pluginClasses) {
            try {
                Plugin p = c.getDeclaredConstructor().newInstance();
                p.setBridge(this);
                plugins.put(c.getAnnotation(CapacitorPlugin.class).name(), p);
                p.load();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot create plugin " + c.getName(), e);
            }
        }
        // Loads the file URL directly, where Capacitor serves the page through its own local
        // server at a localhost origin.
        webView.loadUrl("file:///android_asset/public/index.html");
    }

    public WebView getWebView() { return webView; }

    Activity getActivity() { return activity; }

    /** json = {callbackId, pluginId, methodName, options}; the method runs on the main thread. */
    @JavascriptInterface
    public void postMessage(String json) {
        // Plugin methods run here on the main thread, where Capacitor calls them on its own
        // background thread.
        activity.runOnUiThread(() -> {
            PluginCall call;
            try {
                JSONObject msg = new JSONObject(json);
                JSONObject options = msg.optJSONObject("options");
                call = new PluginCall(this, msg.optString("callbackId"), msg.optString("pluginId"),
                    msg.optString("methodName"), new JSObject(options == null ? "{}" : options.toString()));
            } catch (JSONException e) { return; }
            Plugin plugin = plugins.get(call.pluginId);
            if (plugin == null) { call.reject("Plugin " + call.pluginId + " is not registered", "UNIMPLEMENTED"); return; }
            try {
                Method method = plugin.getClass().getMethod(call.methodName, PluginCall.class);
                if (!method.isAnnotationPresent(PluginMethod.class)) throw new NoSuchMethodException(call.methodName);
                method.invoke(plugin, call);
            } catch (NoSuchMethodException e) {
                call.reject("Method " + call.methodName + " is not implemented", "UNIMPLEMENTED");
            } catch (ReflectiveOperationException e) {
                call.reject(String.valueOf(e.getCause()));
            }
        });
    }

    void answer(PluginCall call, JSObject result) {
        result.put("callbackId", call.callbackId).put("pluginId", call.pluginId).put("methodName", call.methodName);
        activity.runOnUiThread(() -> webView.evaluateJavascript(
            "window.Capacitor && window.Capacitor.fromNative(" + result + ")", null));
    }
}
