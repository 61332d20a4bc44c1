/*
 * Launches MainActivity, finds its Capacitor WebView and talks to plugins the way the page script
 * would. post serialises a call onto the androidBridge interface. last parses the most recent
 * fromNative answer the bridge evaluated. call combines both, idling the main looper once when the
 * answer is deferred.
 */
package online.torveria.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.getcapacitor.Bridge;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** Plays the page's part: MainActivity launched, calls posted through androidBridge, answers read back. */
final class Page {
    /**
     * Prefix of the script the bridge evaluates to deliver an answer; last strips it and the
     * closing parenthesis to get the JSON.
     */
    static final String ANSWER = "window.Capacitor && window.Capacitor.fromNative(";
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    final WebView web;
    /**
     * Counter behind callbackIds, so each call on this page gets a fresh id starting at 1.
     */
    private int callbackId;

    Page(Intent launch) {
        controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        activity = controller.get();
        // The bridge's WebView is the first child of the content view.
        web = (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    Page() { this(new Intent(Intent.ACTION_MAIN)); }

    ShadowWebView shadow() { return shadowOf(web); }

    static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

    /** Posts {callbackId, pluginId, methodName, options} and returns the call's callbackId. */
    String post(String plugin, String method, String options) throws Exception {
        String id = String.valueOf(++callbackId);
        Bridge bridge = (Bridge) shadow().getJavascriptInterface("androidBridge");
        bridge.postMessage(new JSONObject().put("callbackId", id).put("pluginId", plugin)
            .put("methodName", method).put("options", new JSONObject(options)).toString());
        return id;
    }

    /** The last answer the page got, as {callbackId, pluginId, methodName, success, data | error}. */
    JSONObject last() throws Exception {
        String js = shadow().getLastEvaluatedJavascript();
        // Any other evaluated script, or none at all, means no answer.
        if (js == null || !js.startsWith(ANSWER)) return null;
        return new JSONObject(js.substring(ANSWER.length(), js.length() - 1));
    }

    /** Posts a call and returns its answer: the one it got at once, else the one after posted work ran. */
    JSONObject call(String plugin, String method, String options) throws Exception {
        String id = post(plugin, method, options);
        JSONObject answer = last();
        // A missing answer or a mismatched id means the latest script belongs to an earlier call
        // or an event, so posted work runs once before checking again.
        if (answer == null || !id.equals(answer.getString("callbackId"))) {
            idle();
            answer = last();
        }
        if (answer == null || !id.equals(answer.getString("callbackId")))
            throw new AssertionError(plugin + "." + method + " got no answer");
        return answer;
    }
}
