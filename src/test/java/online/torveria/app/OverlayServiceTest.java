/*
 * Runs OverlayService under Robolectric and works it the way a user and its panel page would:
 * touches on the bubble and panel windows, calls into the ByebOverlay JavaScript interface, edits
 * to the shared CapacitorStorage preferences, and usage events from other apps. Each test starts
 * with overlay permission granted, the app in back and usage access off. start() creates the
 * service and picks out its two windows, and the service is destroyed after each test. Geometry is
 * checked on Robolectric's default 320x470 screen, and saved positions are read back from the
 * byeb_overlay preferences.
 */
package online.torveria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class OverlayServiceTest {
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The CapacitorStorage file shared with the main app; tests seed keys here and check what the
     * service writes back.
     */
    private final SharedPreferences store = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    /**
     * Where the service keeps bubble and panel geometry, under keys such as bx, by, pwp and pyp.
     */
    private final SharedPreferences pos = app.getSharedPreferences("byeb_overlay", Context.MODE_PRIVATE);
    private ServiceController<OverlayService> controller;
    private OverlayService service;
    private View panel, bubble;
    private WebView web;

    @Before
    public void grant() {
        ShadowSettings.setCanDrawOverlays(true);
        // appInFront is static, so each test resets it; a true value left over from another test
        // would hide the bubble.
        OverlayService.appInFront = false;
        usageAccess(false);
    }

    @After
    public void stop() {
        if (controller != null) controller.destroy();
    }

    private void usageAccess(boolean allowed) {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
            Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_IGNORED);
    }

    /**
     * The panel and bubble are the last two views added to the window manager, panel first, and
     * the WebView is the panel's first child.
     */
    private void start() {
        controller = Robolectric.buildService(OverlayService.class).create();
        service = controller.get();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        panel = views.get(views.size() - 2);
        bubble = views.get(views.size() - 1);
        web = (WebView) ((ViewGroup) panel).getChildAt(0);
        web.setOnTouchListener((v, e) -> true); // as a real WebView, the page takes its touches
        Page.idle();
    }

    private static WindowManager.LayoutParams lp(View v) { return (WindowManager.LayoutParams) v.getLayoutParams(); }

    private static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private static void tap(View v) {
        touch(v, MotionEvent.ACTION_DOWN, 10, 10);
        touch(v, MotionEvent.ACTION_UP, 10, 10);
    }

    private void drag(View v, float x, float y, float dx, float dy) {
        // Robolectric leaves the WebView at 0x0; a real one fills the panel.
        web.setRight(panel.getWidth());
        web.setBottom(panel.getHeight());
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(v, MotionEvent.ACTION_MOVE, x + dx, y + dy);
        touch(v, MotionEvent.ACTION_UP, x + dx, y + dy);
    }

    /** Calls the page's ByebOverlay interface as the page does, then runs what it posted. */
    private Object page(String method, Object... args) throws Exception {
        Object bridge = shadowOf(web).getJavascriptInterface("ByebOverlay");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Object result = m.invoke(bridge, args);
                Page.idle();
                return result;
            }
        }
        throw new NoSuchMethodException(method);
    }

    private String mode() throws Exception { return (String) page("getMode"); }

    private String lastJs() { return shadowOf(web).getLastEvaluatedJavascript(); }

    @Test
    public void notificationAndItsStopAction() throws Exception {
        // The seeded settings carry keys besides overlay.enabled, so the test can show that the
        // stop action rewrites only that flag.
        store.edit().putString("settings", "{\"theme\":\"dark\",\"overlay\":{\"enabled\":true,\"x\":1}}").commit();
        start();
        assertTrue(OverlayService.running);
        Notification n = shadowOf(service).getLastForegroundNotification();
        assertEquals("byeb_overlay", n.getChannelId());
        assertEquals(app.getString(R.string.overlay_channel),
            app.getSystemService(NotificationManager.class).getNotificationChannel("byeb_overlay").getName());
        assertEquals(app.getString(R.string.overlay_title), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(app.getString(R.string.overlay_text), n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_stat_byeb, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals(app.getString(R.string.overlay_stop), n.actions[0].title);
        Intent stop = shadowOf(n.actions[0].actionIntent).getSavedIntent();
        assertEquals(OverlayService.ACTION_STOP, stop.getAction());

        // Delivering the stop intent as a start command makes the service stop itself and save
        // overlay.enabled as false, leaving theme and x untouched.
        controller.withIntent(stop).startCommand(0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        JSONObject settings = new JSONObject(store.getString("settings", null));
        assertEquals("dark", settings.getString("theme"));
        assertFalse(settings.getJSONObject("overlay").getBoolean("enabled"));
        assertEquals(1, settings.getJSONObject("overlay").getInt("x"));

        // Settings that do not parse are left exactly as stored rather than replaced.
        store.edit().putString("settings", "not json").commit();
        controller.withIntent(stop).startCommand(0, 2);
        assertEquals("not json", store.getString("settings", null));
    }

    @Test
    public void withoutOverlayPermissionTheServiceStopsAtOnce() {
        // Without permission, onCreate stops the service before it ever sets running.
        ShadowSettings.setCanDrawOverlays(false);
        controller = Robolectric.buildService(OverlayService.class).create();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(OverlayService.running);
    }

    @Test
    public void bubbleShowsOutsideTheAppAndWithUsageAccessOnlyOverRoblox() throws Exception {
        start();
        assertEquals(View.VISIBLE, bubble.getVisibility());
        // A tap on the bubble opens the panel, which getMode reports as active.
        tap(bubble);
        assertEquals("active", mode());

        // Launching MainActivity sets appInFront through onResume, which hides the bubble and
        // closes the panel; pausing the activity shows the bubble again.
        Page main = new Page();
        Page.idle();
        assertEquals(View.GONE, bubble.getVisibility());
        assertEquals("hidden", mode());
        main.controller.pause();
        Page.idle();
        assertEquals(View.VISIBLE, bubble.getVisibility());

        // Once usage access is granted, the most recently resumed package decides instead: a
        // browser hides the bubble and a com.roblox.client variant shows it.
        usageAccess(true);
        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        ShadowUsageStatsManager.EventBuilder resumed = ShadowUsageStatsManager.EventBuilder.buildEvent()
            .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).setTimeStamp(System.currentTimeMillis() - 1);
        shadowOf(usage).addEvent(resumed.setPackage("com.android.chrome").build());
        // Advancing the clock lets the service's scheduled usage check run.
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, bubble.getVisibility());

        // Its timestamp is newer than the browser event, so this becomes the latest foreground
        // app.
        shadowOf(usage).addEvent(resumed.setPackage("com.roblox.client.vnggames").setTimeStamp(System.currentTimeMillis()).build());
        ShadowLooper.idleMainLooper(1200, TimeUnit.MILLISECONDS);
        assertEquals(View.VISIBLE, bubble.getVisibility());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void bubbleTapsDragsLocksAndBadge() throws Exception {
        start();
        tap(bubble);
        assertEquals("active", mode());
        tap(bubble);
        assertEquals("hidden", mode());

        // The layout params object is live, so b reflects every later window update.
        WindowManager.LayoutParams b = lp(bubble);
        // Dragging by (200, 600) from near the top left overshoots the screen, so the bubble is
        // held at its bottom-right limits of 272 and 398 on 320x470; a drag does not toggle the
        // panel, which stays hidden.
        drag(bubble, 10, 10, 200, 600);
        assertEquals(320 - 48, b.x);
        assertEquals(470 - 48 - 24, b.y);
        assertEquals(b.x, pos.getInt("bx", -1));
        assertEquals(b.y, pos.getInt("by", -1));
        assertEquals("hidden", mode());

        // While locked, the bubble ignores drags but still opens the panel on a tap.
        page("setLocked", true);
        assertTrue((Boolean) page("isLocked"));
        drag(bubble, 10, 10, -100, -100);
        assertEquals(320 - 48, b.x);
        tap(bubble);
        assertEquals("active", mode());

        // A positive count paints the badge near the top-right corner; a negative count leaves
        // that pixel transparent.
        page("setBadge", 3);
        assertEquals(Color.rgb(229, 72, 77), badgePixel());
        page("setBadge", -2);
        assertEquals(Color.TRANSPARENT, badgePixel());
    }

    @Test
    public void panelModesGesturesAndSavedGeometry() throws Exception {
        start();
        WindowManager.LayoutParams p = lp(panel);
        tap(bubble);
        assertEquals(1f, p.alpha, 0);
        assertEquals(0, p.flags & (WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE));
        // An outside touch soon after the bubble's tap leaves the panel active; the same touch
        // after a 450 ms wait turns it into ghost mode.
        touch(panel, MotionEvent.ACTION_OUTSIDE, 0, 0);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertEquals("active", mode());
        Thread.sleep(450); // the service reads the wall clock since the bubble's touch
        touch(panel, MotionEvent.ACTION_OUTSIDE, 0, 0);
        ShadowLooper.idleMainLooper(150, TimeUnit.MILLISECONDS);
        assertEquals("ghost", mode());
        // Ghost mode dims the panel to 75 percent and sets it untouchable, so touches fall through
        // to the app below.
        assertEquals(.75f, p.alpha, 0);
        assertTrue((p.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        tap(bubble);
        // Back acts on release: the key-down leaves the panel active and the key-up sends it to
        // ghost.
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("active", mode());
        panel.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("ghost", mode());

        // Portrait default on 320x470: 304 wide, 179 high at (8, 72).
        assertEquals(304, p.width);
        // Dragging the header by (5, 30) moves the panel from (8, 72) to (13, 102).
        drag(panel, 50, 10, 5, 30);
        assertEquals(13, p.x);
        assertEquals(102, p.y);
        // Dragging the bottom-right corner by (-100, 50) resizes the panel. Height becomes 179 +
        // 50 = 229. Width would be 204 but stops at 240. The portrait width and y are then saved.
        drag(panel, p.width - 5, p.height - 5, -100, 50);
        assertEquals(240, p.width);
        assertEquals(229, p.height);
        assertEquals(240, pos.getInt("pwp", -1));
        assertEquals(102, pos.getInt("pyp", -1));

        // While locked, neither a header drag nor a corner drag changes the geometry.
        page("setLocked", true);
        drag(panel, 50, 10, 5, 30);
        drag(panel, p.width - 5, p.height - 5, 30, 30);
        assertEquals(13, p.x);
        assertEquals(240, p.width);

        // A fresh service restores the saved portrait geometry from the preferences.
        controller.destroy();
        start();
        p = lp(panel);
        assertEquals(13, p.x);
        assertEquals(102, p.y);
        assertEquals(240, p.width);
        assertEquals(229, p.height);
    }

    /**
     * A minimal main-frame GET request, used to feed URLs straight to the WebViewClient.
     */
    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    @Test
    public void panelPageIsServedFromAssetsAndLinksLeaveOnlyOverHttps() throws Exception {
        start();
        // The panel page loads from an https origin that the client maps onto bundled assets, with
        // view=overlay in the query.
        assertEquals("https://app.example/index.html?view=overlay", shadowOf(web).getLastLoadedUrl());
        WebViewClient client = shadowOf(web).getWebViewClient();
        // Requests to that origin are answered from assets. Unknown files and paths climbing with
        // .. get 404. Another host or plain http returns null, so the WebView fetches them itself.
        WebResourceResponse served = client.shouldInterceptRequest(web, request("https://app.example/index.html?view=overlay"));
        assertEquals("text/html", served.getMimeType());
        assertTrue(new String(served.getData().readAllBytes(), "UTF-8").contains("__byebOv"));
        assertEquals(404, client.shouldInterceptRequest(web, request("https://app.example/missing.js")).getStatusCode());
        assertEquals(404, client.shouldInterceptRequest(web, request("https://app.example/../public/index.html")).getStatusCode());
        assertNull(client.shouldInterceptRequest(web, request("https://elsewhere.example/index.html")));
        assertNull(client.shouldInterceptRequest(web, request("http://app.example/index.html")));

        tap(bubble);
        // Navigation within the panel's own origin stays in the WebView; an intent: URL is
        // swallowed without starting anything or changing the mode.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://app.example/index.html#chat")));
        assertTrue(client.shouldOverrideUrlLoading(web, request("intent://scan/#Intent;end")));
        assertNull(shadowOf(service).getNextStartedActivity());
        assertEquals("active", mode());
        // Any other https link is claimed and opened with ACTION_VIEW once posted work runs, and
        // it hides the panel.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/x")));
        Page.idle();
        Intent opened = shadowOf(service).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://example.org/x", opened.getDataString());
        assertEquals("hidden", mode());
    }

    @Test
    public void byebOverlayBridgeAndForwardedChanges() throws Exception {
        // secret is seeded to show that pref exposes only chosen keys.
        store.edit().putString("token", "t1").putString("secret", "s").commit();
        start();
        assertEquals("t1", page("pref", "token"));
        assertNull(page("pref", "secret"));

        // setGame stores the game and its recent list and tells the page which key changed; a null
        // id or a 20001-character list is dropped, leaving g1.
        page("setGame", "g1", "[\"g1\"]");
        assertEquals("[\"g1\"]", page("pref", "recentGames"));
        assertEquals("window.__byebOv && window.__byebOv.pref(\"game\")", lastJs());
        page("setGame", null, "[]");
        page("setGame", "g2", "x".repeat(20001));
        assertEquals("g1", store.getString("game", null));
        // setSettings likewise ignores an oversized or null value and keeps the last good one.
        page("setSettings", "{\"a\":1}");
        page("setSettings", "x".repeat(100000));
        page("setSettings", (Object) null);
        assertEquals("{\"a\":1}", store.getString("settings", null));
        assertEquals("window.__byebOv && window.__byebOv.pref(\"settings\")", lastJs());
        // Edits made outside the bridge reach the page too, but only for watched keys: token is
        // forwarded and recentGames is not.
        store.edit().putString("token", "t2").commit();
        Page.idle();
        assertEquals("window.__byebOv && window.__byebOv.pref(\"token\")", lastJs());
        store.edit().putString("recentGames", "[]").commit();
        Page.idle();
        assertEquals("window.__byebOv && window.__byebOv.pref(\"token\")", lastJs());

        // toggle opens the panel; release drops it to ghost and close to hidden, while showMain
        // hides it before opening MainActivity.
        page("toggle");
        assertEquals("window.__byebOv && window.__byebOv.mode(\"active\")", lastJs());
        page("release");
        assertEquals("ghost", mode());
        page("toggle");
        page("close");
        assertEquals("hidden", mode());
        page("toggle");
        page("showMain");
        assertEquals("hidden", mode());
        assertEquals(MainActivity.class.getName(), shadowOf(service).getNextStartedActivity().getComponent().getClassName());
        // openUrl opens only https links.
        page("openUrl", "http://example.org/");
        assertNull(shadowOf(service).getNextStartedActivity());
        page("openUrl", "https://example.org/");
        assertEquals("https://example.org/", shadowOf(service).getNextStartedActivity().getDataString());

        // A touch at y 80 lies outside the default draggable header, so the panel does not move;
        // after setHeader(100) the same drag moves it by 5.
        int x = lp(panel).x;
        drag(panel, 50, 80, 5, 30);
        assertEquals(x, lp(panel).x);
        page("setHeader", 100f);
        drag(panel, 50, 80, 5, 30);
        assertEquals(x + 5, lp(panel).x);
    }

    /**
     * Renders the bubble into a bitmap and samples a pixel 2 in from the right edge and 8 down,
     * where the badge is drawn.
     */
    private int badgePixel() {
        Bitmap bitmap = Bitmap.createBitmap(bubble.getWidth(), bubble.getHeight(), Bitmap.Config.ARGB_8888);
        bubble.draw(new Canvas(bitmap));
        return bitmap.getPixel(bubble.getWidth() - 2, 8);
    }
}
