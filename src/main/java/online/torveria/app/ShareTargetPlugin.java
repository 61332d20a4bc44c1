package online.torveria.app;

import android.content.Intent;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Exposes text shared from other apps (ACTION_SEND) to the web layer.
 * A share that lands before the web layer has registered its listener is
 * held as "pending" and drained once via getPending(); otherwise it is
 * pushed through the listener immediately.
 */
@CapacitorPlugin(name = "ShareTarget")
public class ShareTargetPlugin extends Plugin {
    private static ShareTargetPlugin instance;
    /**
     * Holds only the latest undelivered share. A newer one overwrites it.
     */
    private static String pending;

    @Override
    public void load() {
        instance = this;
    }

    /** Handles an ACTION_SEND intent; any other intent is a no-op. */
    static void receive(Intent intent) {
        if (intent == null || !Intent.ACTION_SEND.equals(intent.getAction())) return;
        CharSequence text = intent.getCharSequenceExtra(Intent.EXTRA_TEXT);
        // Shares without text, such as stream-only sends, are dropped.
        if (text == null) return;
        String s = text.toString();
        // Cap shared text at 2000 characters.
        if (s.length() > 2000) s = s.substring(0, 2000);
        ShareTargetPlugin p = instance;
        // With no "share" listener yet, the text is parked until getPending() drains it.
        if (p != null && p.hasListeners("share")) {
            JSObject o = new JSObject();
            o.put("text", s);
            p.notifyListeners("share", o, true);
        } else {
            pending = s;
        }
    }

    /** Returns the pending share text, once, then forgets it. */
    @PluginMethod
    public void getPending(PluginCall call) {
        JSObject r = new JSObject();
        // Null when nothing is pending.
        r.put("text", pending);
        // Cleared so the same share is not delivered twice.
        pending = null;
        call.resolve(r);
    }
}
