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
import android.os.Process;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.List;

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
    private final SharedPreferences store = app.getSharedPreferences("CapacitorStorage", Context.MODE_PRIVATE);
    private final SharedPreferences pos = app.getSharedPreferences("byeb_overlay", Context.MODE_PRIVATE);
    private ServiceController<OverlayService> controller;
    private OverlayService service;
    private View panel, bubble;
    private WebView web;

    @Before
    public void grant() {
        ShadowSettings.setCanDrawOverlays(true);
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

    private void start() {
        controller = Robolectric.buildService(OverlayService.class).create();
        service = controller.get();
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
        panel = views.get(views.size() - 2);
        bubble = views.get(views.size() - 1);
        web = (WebView) ((ViewGroup) panel).getChildAt(0);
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

    private static void drag(View v, float x, float y, float dx, float dy) {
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

        controller.withIntent(stop).startCommand(0, 1);
        assertTrue(shadowOf(service).isStoppedBySelf());
        JSONObject settings = new JSONObject(store.getString("settings", null));
        assertEquals("dark", settings.getString("theme"));
        assertFalse(settings.getJSONObject("overlay").getBoolean("enabled"));
        assertEquals(1, settings.getJSONObject("overlay").getInt("x"));

        store.edit().putString("settings", "not json").commit();
        controller.withIntent(stop).startCommand(0, 2);
        assertEquals("not json", store.getString("settings", null));
    }

    @Test
    public void withoutOverlayPermissionTheServiceStopsAtOnce() {
        ShadowSettings.setCanDrawOverlays(false);
        controller = Robolectric.buildService(OverlayService.class).create();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
        assertFalse(OverlayService.running);
    }

    @Test
    public void bubbleShowsOutsideTheAppAndWithUsageAccessOnlyOverRoblox() throws Exception {
        start();
        assertEquals(View.VISIBLE, bubble.getVisibility());
        tap(bubble);
        assertEquals("active", mode());

        OverlayService.appInFront = true;
        OverlayService.refresh();
        Page.idle();
        assertEquals(View.GONE, bubble.getVisibility());
        assertEquals("hidden", mode());

        OverlayService.appInFront = false;
        usageAccess(true);
        UsageStatsManager usage = app.getSystemService(UsageStatsManager.class);
        ShadowUsageStatsManager.EventBuilder resumed = ShadowUsageStatsManager.EventBuilder.buildEvent()
            .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).setTimeStamp(System.currentTimeMillis() - 1);
        shadowOf(usage).addEvent(resumed.setPackage("com.android.chrome").build());
        ShadowLooper.idleMainLooper(1200, java.util.concurrent.TimeUnit.MILLISECONDS);
        assertEquals(View.GONE, bubble.getVisibility());

        shadowOf(usage).addEvent(resumed.setPackage("com.roblox.client.vnggames").setTimeStamp(System.currentTimeMillis()).build());
        ShadowLooper.idleMainLooper(1200, java.util.concurrent.TimeUnit.MILLISECONDS);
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

        WindowManager.LayoutParams b = lp(bubble);
        drag(bubble, 10, 10, 200, 600);
        assertEquals(320 - 48, b.x);
        assertEquals(470 - 48 - 24, b.y);
        assertEquals(b.x, pos.getInt("bx", -1));
        assertEquals(b.y, pos.getInt("by", -1));
        assertEquals("hidden", mode());

        page("setLocked", true);
        assertTrue((Boolean) page("isLocked"));
        drag(bubble, 10, 10, -100, -100);
        assertEquals(320 - 48, b.x);
        tap(bubble);
        assertEquals("active", mode());

        page("setBadge", 3);
        assertEquals(Color.rgb(229, 72, 77), badgePixel());
        page("setBadge", -2);
        assertEquals(Color.TRANSPARENT, badgePixel());
    }

    private int badgePixel() {
        Bitmap bitmap = Bitmap.createBitmap(bubble.getWidth(), bubble.getHeight(), Bitmap.Config.ARGB_8888);
        bubble.draw(new Canvas(bitmap));
        return bitmap.getPixel(bubble.getWidth() - 2, 8);
    }
}
