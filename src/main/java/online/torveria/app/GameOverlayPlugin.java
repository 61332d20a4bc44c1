package online.torveria.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * Bridge for the floating in-game chat. JS asks whether the app may draw
 * over other apps / read app usage, opens the system settings for the
 * permissions that have no runtime dialog, and starts or stops the
 * {@link OverlayService}. Status changes are pushed to JS via the
 * {@code status} event.
 */
@CapacitorPlugin(name = "GameOverlay")
public class GameOverlayPlugin extends Plugin {
    /**
     * Last loaded plugin, so static code can push events to JS; stays null until load() runs.
     */
    private static GameOverlayPlugin instance;

    @Override
    public void load() {
        instance = this;
    }

    /**
     * Shared snapshot used by the status method, by start/stop results and by the status event.
     * "supported" is always true here.
     */
    static JSObject status(Context context) {
        JSObject result = new JSObject();
        result.put("supported", true);
        result.put("canDraw", Settings.canDrawOverlays(context));
        result.put("usageAccess", OverlayService.hasUsageAccess(context));
        result.put("running", OverlayService.running);
        return result;
    }

    /**
     * Pushes the current status to JS listeners; does nothing if the
     * plugin hasn't been loaded yet.
     */
    static void changed() {
        // Read into a local so the null check and the notify use the same instance.
        GameOverlayPlugin p = instance;
        if (p != null) {
            p.notifyListeners("status", status(p.getContext()));
        }
    }

    @PluginMethod
    public void status(PluginCall call) {
        call.resolve(status(getContext()));
    }

    /** Opens the "display over other apps" settings page for this app. */
    @PluginMethod
    public void openDrawSettings(PluginCall call) {
        Context context = getContext();
        try {
            // NEW_TASK is needed because the plugin context need not be an Activity.
            context.startActivity(new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            // If the page for this package can't be opened, fall back to the generic list. An
            // exception here is not caught, so the call is never resolved.
            context.startActivity(new Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }

    /** Opens this app's "usage access" grant page in system settings. */
    @PluginMethod
    public void openUsageSettings(PluginCall call) {
        Context context = getContext();
        try {
            // Same package-then-generic fallback as the draw settings page.
            context.startActivity(new Intent(
                    Settings.ACTION_USAGE_ACCESS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (RuntimeException e) {
            context.startActivity(new Intent(
                    Settings.ACTION_USAGE_ACCESS_SETTINGS)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        call.resolve();
    }

    /** Opens an installed Roblox build, or its store page if none is found.
     *  Returns {@code opened}: "app" | "store"; rejects if neither opens. */
    @PluginMethod
    public void openRoblox(PluginCall call) {
        Context context = getContext();
        JSObject result = new JSObject();
        Intent launch = RobloxApps.launchIntent(context);
        try {
            if (launch != null) {
                context.startActivity(launch.addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK));
                result.put("opened", "app");
            } else {
                // Not installed: open the Play Store page for official Roblox.
                try {
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id="
                                    + RobloxApps.PLAY))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                } catch (RuntimeException noStore) {
                    // A market link needs a store app to handle it; without one, open the web
                    // listing instead.
                    context.startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps"
                                    + "/details?id=" + RobloxApps.PLAY))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                result.put("opened", "store");
            }
        } catch (RuntimeException e) {
            // Reached when the installed app fails to launch or when the web fallback also fails.
            call.reject("Could not open Roblox", "open_failed");
            return;
        }
        call.resolve(result);
    }

    /** Starts the floating-chat service when allowed. */
    @PluginMethod
    public void start(PluginCall call) {
        Context context = getContext();
        // Checked up front so JS gets the specific no_permission code rather than start_failed.
        if (!Settings.canDrawOverlays(context)) {
            call.reject("Allow BYEB to display over other apps first",
                    "no_permission");
            return;
        }
        try {
            // On newer Android this starts a foreground service, which must promote itself to the
            // foreground shortly after starting. Start refusals thrown here become start_failed.
            ContextCompat.startForegroundService(context,
                    OverlayService.intent(context));
        } catch (RuntimeException e) {
            call.reject("Could not start the in-game chat", "start_failed");
            return;
        }
        // The service starts asynchronously, so "running" may not yet reflect it.
        call.resolve(status(context));
    }

    /** Stops the floating-chat service. */
    @PluginMethod
    public void stop(PluginCall call) {
        Context context = getContext();
        // Also a no-op when the service is not running. "running" may still be true until it
        // stops.
        context.stopService(OverlayService.intent(context));
        call.resolve(status(context));
    }
}
