/*
 * Drives the GameOverlay plugin through a launched MainActivity, with Page posting each call and
 * reading back its answer. status mirrors two inputs: the overlay-permission setting and the
 * usage-stats app-op. The two settings methods open screens scoped to this package. openRoblox
 * picks an installed package in a fixed preference order and otherwise opens the store listing.
 * start and stop launch or halt OverlayService and push status events to a registered listener.
 */
package online.torveria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSettings;

@RunWith(RobolectricTestRunner.class)
public class GameOverlayPluginTest {
    private final Page page = new Page();

    /**
     * Returns only the data object of a status answer; Page.call throws when no answer came back.
     */
    private JSONObject status() throws Exception {
        return page.call("GameOverlay", "status", "{}").getJSONObject("data");
    }

    @Test
    public void statusFollowsTheSettingsAndPagesOpenForThisPackage() throws Exception {
        ShadowSettings.setCanDrawOverlays(false);
        AppOpsManager appOps = page.activity.getSystemService(AppOpsManager.class);
        // Both inputs start out denied, so each flag can be shown to flip with its own source
        // below.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
            page.activity.getPackageName(), AppOpsManager.MODE_IGNORED);
        JSONObject s = status();
        assertTrue(s.getBoolean("supported"));
        assertFalse(s.getBoolean("canDraw"));
        assertFalse(s.getBoolean("usageAccess"));
        assertFalse(s.getBoolean("running"));

        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(),
            page.activity.getPackageName(), AppOpsManager.MODE_ALLOWED);
        s = status();
        assertTrue(s.getBoolean("canDraw"));
        assertTrue(s.getBoolean("usageAccess"));

        // Each pair is a plugin method and the settings action it must start; the package data URI
        // opens the screen on this app's own entry.
        for (String[] m : new String[][] {
                {"openDrawSettings", Settings.ACTION_MANAGE_OVERLAY_PERMISSION},
                {"openUsageSettings", Settings.ACTION_USAGE_ACCESS_SETTINGS}}) {
            assertTrue(page.call("GameOverlay", m[0], "{}").getBoolean("success"));
            Intent opened = shadowOf(page.activity).getNextStartedActivity();
            assertEquals(m[1], opened.getAction());
            assertEquals("package:online.torveria.app", opened.getDataString());
        }
    }

    /**
     * Registers a launchable activity for pkg with Robolectric's package manager, so a launcher
     * lookup for that package finds it; installs add up across calls within one test.
     */
    private static void install(Context context, String pkg) throws Exception {
        ShadowPackageManager pm = shadowOf(context.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
    }

    private String openRoblox() throws Exception {
        JSONObject answer = page.call("GameOverlay", "openRoblox", "{}");
        return answer.getJSONObject("data").getString("opened");
    }

    @Test
    public void openRobloxLaunchesTheOfficialBuildFirstElseTheStore() throws Exception {
        // A package that only shares the name prefix does not count, so the answer falls back to
        // the store listing for com.roblox.client.
        install(page.activity, "com.roblox.clientx");
        assertEquals("store", openRoblox());
        assertEquals("market://details?id=com.roblox.client",
            shadowOf(page.activity).getNextStartedActivity().getDataString());

        // The beta build is accepted and launched when it is the only match.
        install(page.activity, "com.roblox.client.beta");
        assertEquals("app", openRoblox());
        assertEquals("com.roblox.client.beta", shadowOf(page.activity).getNextStartedActivity().getComponent().getPackageName());

        // With the beta, samsunggalaxy and main builds all installed, the main package wins, so it
        // heads the preference order.
        install(page.activity, "com.roblox.client.samsunggalaxy");
        install(page.activity, "com.roblox.client");
        assertEquals("app", openRoblox());
        assertEquals("com.roblox.client", shadowOf(page.activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void startAndStopTheFloatingChatWithStatusEvents() throws Exception {
        // Without overlay permission, start rejects with no_permission and no service is started
        // at all.
        ShadowSettings.setCanDrawOverlays(false);
        JSONObject refused = page.call("GameOverlay", "start", "{}");
        assertFalse(refused.getBoolean("success"));
        assertEquals("no_permission", refused.getJSONObject("error").getString("code"));
        assertNull(shadowOf(page.activity).getNextStartedService());

        ShadowSettings.setCanDrawOverlays(true);
        // The listener is posted rather than called because addListener keeps its callback open
        // without answering; later events carry its callbackId.
        String listener = page.post("GameOverlay", "addListener", "{\"eventName\":\"status\"}");
        JSONObject started = page.call("GameOverlay", "start", "{}");
        assertTrue(started.getJSONObject("data").getBoolean("canDraw"));
        Intent service = shadowOf(page.activity).getNextStartedService();
        assertEquals(OverlayService.class.getName(), service.getComponent().getClassName());

        // The started intent is fed to a real service instance; creating it and idling the looper
        // delivers a status event with running true.
        ServiceController<OverlayService> running = Robolectric.buildService(OverlayService.class, service).create();
        Page.idle();
        JSONObject event = page.last();
        assertEquals(listener, event.getString("callbackId"));
        assertTrue(event.getJSONObject("data").getBoolean("running"));

        // stop makes the activity stop the service, but the running false event only fires once
        // the service is destroyed.
        page.call("GameOverlay", "stop", "{}");
        assertEquals(OverlayService.class.getName(), shadowOf(page.activity).getNextStoppedService().getComponent().getClassName());
        running.destroy();
        event = page.last();
        assertEquals(listener, event.getString("callbackId"));
        assertFalse(event.getJSONObject("data").getBoolean("running"));
    }
}
