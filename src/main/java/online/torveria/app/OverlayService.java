/*
 * Runs a foreground service that draws two system overlay windows over other apps: a draggable
 * 48dp bubble and a WebView chat panel loaded from the app's bundled web assets. onCreate builds
 * both windows, forwards preference changes to the page and starts a 1.2 s poll on the main-thread
 * handler. The poll shows the bubble while RobloxApps.isRoblox accepts the foreground package, or
 * always if usage access is missing. Bubble taps, back keys, outside touches and the page's
 * JavaScript bridge all go through setMode, which switches the panel between "active", "ghost" and
 * "hidden" and tells the page. Preferences "CapacitorStorage" hold data shared with the page,
 * while "byeb_overlay" keeps the bubble position, panel geometry for each orientation and the lock
 * flag.
 */
package online.torveria.app;

import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.app.NotificationCompat;
import androidx.webkit.WebViewAssetLoader;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONObject;

public class OverlayService extends Service {

    /**
     * Action set on the notification's stop button; onStartCommand answers it by turning the
     * overlay off in stored settings and stopping the service.
     */
    static final String ACTION_STOP = "online.torveria.app.OVERLAY_STOP";
    private static final String CHANNEL = "byeb_overlay";
    private static final int NOTIF_ID = 7001;
    private static final String HOST = "app.example";
    private static final float GHOST_ALPHA = .75f;

    /**
     * Set only after onCreate passes its permission and foreground checks, and cleared in
     * onDestroy; volatile so readers on other threads see the latest write.
     */
    static volatile boolean running;
    /**
     * Nothing in this class writes this; while it is true, refreshVisibility hides the bubble
     * whatever app is in front.
     */
    static volatile boolean appInFront;
    /**
     * Set once setup passes and cleared in onDestroy only if it still points here, so refresh()
     * either reaches the live service or does nothing.
     */
    private static OverlayService instance;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private WindowManager wm;
    private Bubble bubble;
    private Panel panel;
    private WebView web;
    private WindowManager.LayoutParams bubbleLp, panelLp;
    private SharedPreferences store, pos;
    private float density;
    /**
     * headerPx is the top band of the panel that starts a drag (the page can change it through
     * setHeader); gripPx is the bottom-right square that starts a resize.
     */
    private int slop, headerPx, gripPx;
    private boolean locked;
    /**
     * Lower time bound of the next usage-event query; trackForeground moves it forward.
     */
    private long usageFrom;
    private String foreground;
    /**
     * One of "active", "ghost" or "hidden"; after creation, only setMode changes it.
     */
    private String mode = "hidden";
    /**
     * Last applied bubble visibility; it starts false to match the bubble being created GONE, so
     * the first poll that decides "show" really shows it.
     */
    private boolean visible = false;
    /**
     * Time of the last touch-down on the bubble; toGhost does nothing within 400 ms of it.
     */
    private long lastBubbleDown;

    static Intent intent(Context c) {
        return new Intent(c, OverlayService.class);
    }

    /**
     * Posts to the main thread, so callers on any thread can use it; when no service is running it
     * does nothing.
     */
    static void refresh() {
        OverlayService s = instance;
        if (s != null) s.ui.post(s::refreshVisibility);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Without overlay permission no window could be added, so the service stops before
        // touching the window manager.
        if (!Settings.canDrawOverlays(this)) { stopSelf(); return; }
        try { startInForeground(); } catch (RuntimeException e) { stopSelf(); return; }
        instance = this;
        running = true;

        wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        store = getSharedPreferences("CapacitorStorage", MODE_PRIVATE);
        pos = getSharedPreferences("byeb_overlay", MODE_PRIVATE);
        density = getResources().getDisplayMetrics().density;
        slop = ViewConfiguration.get(this).getScaledTouchSlop();
        headerPx = dp(40);
        gripPx = dp(28);
        locked = pos.getBoolean("locked", false);

        // start scanning usage events ten minutes back
        usageFrom = System.currentTimeMillis() - 10 * 60 * 1000;

        // If either window cannot be built or added, the service stops; onDestroy then removes
        // whatever was already added, because removeView skips null views and swallows errors.
        try {
            createPanel();
            createBubble();
        } catch (RuntimeException e) {
            stopSelf();
            return;
        }

        store.registerOnSharedPreferenceChangeListener(prefsListener);
        ui.post(poll);
        GameOverlayPlugin.changed();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY means the system does not recreate the service after killing it; it
        // starts again only when someone starts it again.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) { disableInSettings(); stopSelf(); }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops the pending poll, toGhost and any queued js() calls, so none of them run against
        // views destroyed below.
        ui.removeCallbacksAndMessages(null);
        if (store != null) store.unregisterOnSharedPreferenceChangeListener(prefsListener);
        removeView(bubble); removeView(panel);
        if (web != null) web.destroy();
        bubble = null; panel = null; web = null;
        if (instance == this) instance = null;
        running = false;
        GameOverlayPlugin.changed();
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) { super.onTaskRemoved(rootIntent); stopSelf(); }

    @Override
    public IBinder onBind(Intent intent) { return null; }

    private void removeView(View v) {
        if (v != null) try { wm.removeView(v); } catch (RuntimeException ignored) {}
    }

    /**
     * Rewrites the "settings" JSON with overlay.enabled set to false and keeps every other key;
     * with nothing stored it writes {"overlay":{"enabled":false}}. Unparsable JSON throws and is
     * left as it is. The write also reaches prefsListener, so the page hears about it.
     */
    private void disableInSettings() {
        SharedPreferences s = getSharedPreferences("CapacitorStorage", MODE_PRIVATE);
        try {
            String raw = s.getString("settings", null);
            JSONObject o = raw == null ? new JSONObject() : new JSONObject(raw);
            JSONObject ov = o.optJSONObject("overlay");
            if (ov == null) ov = new JSONObject();
            ov.put("enabled", false);
            o.put("overlay", ov);
            s.edit().putString("settings", o.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Creates the low-importance channel only if it is missing, then starts in the foreground with
     * an ongoing notification. Tapping the notification opens MainActivity, and its stop action
     * sends ACTION_STOP. Request codes 1 and 2 keep the two PendingIntents distinct.
     */
    private void startInForeground() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(CHANNEL) == null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, getString(R.string.overlay_channel), NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }
        int pendingFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        PendingIntent stop = PendingIntent.getService(
            this, 1, intent(this).setAction(ACTION_STOP), pendingFlags);
        PendingIntent open = PendingIntent.getActivity(
            this, 2, new Intent(this, MainActivity.class).addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP), pendingFlags);
        Notification n = new NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_byeb)
            .setContentTitle(getString(R.string.overlay_title))
            .setContentText(getString(R.string.overlay_text))
            .setContentIntent(open)
            .setOngoing(true)
            .setShowWhen(false)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(Notification.CATEGORY_SERVICE)
            .addAction(0, getString(R.string.overlay_stop), stop)
            .build();
        // From API 34 a foreground service must pass its type, here special use; older releases
        // use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            startForeground(NOTIF_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(NOTIF_ID, n);
    }

    /**
     * Forwards only the token, settings and game keys; JSONObject.quote makes the key a JS string
     * literal, e.g. "settings" becomes pref("settings"). Other keys, recentGames included, are
     * read only on demand through Bridge.pref.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener prefsListener = (p, key) -> {
        if ("token".equals(key) || "settings".equals(key) || "game".equals(key))
            js("pref(" + JSONObject.quote(key) + ")");
    };

    /**
     * True only for MODE_ALLOWED, so MODE_DEFAULT and MODE_IGNORED both count as no access. The
     * API 29+ call replaces checkOpNoThrow, which older releases still use.
     */
    static boolean hasUsageAccess(Context c) {
        AppOpsManager a = (AppOpsManager) c.getSystemService(APP_OPS_SERVICE);
        int mode = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? a.unsafeCheckOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), c.getPackageName())
            : a.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), c.getPackageName());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * Walks events from usageFrom to now; the last ACTIVITY_RESUMED read sets foreground, and with
     * no such event the previous value stays. usageFrom then becomes the newest resume time, but
     * never earlier than 5 s before now: with now=100000 and a resume at 40000 it becomes 95000;
     * with a resume at 99000 it becomes 99000. That event is read again next time, which only sets
     * the same package.
     */
    private void trackForeground() {
        UsageStatsManager u = (UsageStatsManager) getSystemService(USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        UsageEvents ev = u.queryEvents(usageFrom, now);
        UsageEvents.Event e = new UsageEvents.Event();
        long t = usageFrom;
        while (ev.hasNextEvent()) {
            ev.getNextEvent(e);
            if (e.getEventType() == UsageEvents.Event.ACTIVITY_RESUMED) {
                foreground = e.getPackageName();
                t = Math.max(t, e.getTimeStamp());
            }
        }
        usageFrom = Math.max(t, now - 5000);
    }

    /**
     * Reposts itself every 1200 ms until onDestroy clears the handler.
     */
    private final Runnable poll = new Runnable() {
        @Override public void run() {
            refreshVisibility();
            ui.postDelayed(this, 1200);
        }
    };

    /**
     * The checks run in order: the app's own UI in front hides the bubble; with usage access the
     * foreground package decides; without access the bubble always shows. Work happens only on a
     * change: showing re-clamps the bubble because the screen may have rotated, and hiding forces
     * the panel to "hidden".
     */
    private void refreshVisibility() {
        if (bubble == null) return;
        boolean v;
        if (appInFront) v = false;
        else if (hasUsageAccess(this)) {
            trackForeground();
            v = RobloxApps.isRoblox(foreground);
        } else v = true;
        if (v == visible) return;
        visible = v;
        bubble.setVisibility(v ? View.VISIBLE : View.GONE);
        if (v) clampBubble();
        if (!v) setMode("hidden");
    }

    /**
     * Converts dp to pixels, e.g. dp(48) at density 2.75 is round(132.0) = 132.
     */
    private int dp(float v) { return Math.round(v * density); }

    /**
     * Full screen size in pixels, width first, read from the current window bounds on API 30+ and
     * from the display's real metrics before that.
     */
    private int[] screen() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Rect b = wm.getCurrentWindowMetrics().getBounds();
            return new int[]{ b.width(), b.height() };
        }
        DisplayMetrics m = new DisplayMetrics();
        wm.getDefaultDisplay().getRealMetrics(m);
        return new int[]{ m.widthPixels, m.heightPixels };
    }

    /**
     * Draws a dark rounded square inset 4dp with the label "##" centred. When count > 0 it also
     * draws a red pill in the top-right corner, at least 17dp wide or text width plus 8dp, and any
     * count above 99 reads "99+". Text is centred vertically by shifting the baseline by half of
     * descent plus ascent.
     */
    private static final class Bubble extends View {
        private final Paint bg = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint badge = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint badgeText = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF r = new RectF(), b = new RectF();
        private int count;
        Bubble(Context c) {
            super(c);
            float d = c.getResources().getDisplayMetrics().density;
            bg.setColor(Color.argb(215, 30, 30, 33));
            text.setColor(Color.WHITE);
            text.setTextAlign(Paint.Align.CENTER);
            text.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
            text.setTextSize(17 * d);
            badge.setColor(Color.rgb(229, 72, 77));
            badgeText.setColor(Color.WHITE);
            badgeText.setTextAlign(Paint.Align.CENTER);
            badgeText.setTypeface(Typeface.DEFAULT_BOLD);
            badgeText.setTextSize(10.5f * d);
            setContentDescription("BYEB chat");
        }
        /**
         * Redraws only when the count really changes.
         */
        void setCount(int n) {
            if (n == count) return;
            count = n; invalidate();
        }
        @Override protected void onDraw(Canvas cv) {
            float w = getWidth(), h = getHeight(), d = getResources().getDisplayMetrics().density;
            r.set(4 * d, 4 * d, w - 4 * d, h - 4 * d);
            cv.drawRoundRect(r, 12 * d, 12 * d, bg);
            cv.drawText("##", w / 2, h / 2 - (text.descent() + text.ascent()) / 2, text);
            if (count > 0) {
                String s = count > 99 ? "99+" : String.valueOf(count);
                float bw = Math.max(17 * d, badgeText.measureText(s) + 8 * d);
                b.set(w - bw, 0, w, 17 * d);
                cv.drawRoundRect(b, 17 * d / 2, 17 * d / 2, badge);
                cv.drawText(s, b.centerX(), b.centerY() - (badgeText.descent() + badgeText.ascent()) / 2, badgeText);
            }
        }
    }

    /**
     * The bubble window is 48dp square. NOT_FOCUSABLE leaves key input with the app below,
     * NOT_TOUCH_MODAL passes touches outside the bubble through, and LAYOUT_NO_LIMITS lets a drag
     * move it past the screen edge until clampBubble pulls it back. The default spot sits 6dp in
     * from the right, a third of the way down; on 1080x2400 at density 3 that gives
     * x=1080-144-18=918 and y=800.
     */
    private void createBubble() {
        bubble = new Bubble(this);
        int sz = dp(48);
        bubbleLp = new WindowManager.LayoutParams(sz, sz, overlayType(),
            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
            | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
            | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            PixelFormat.TRANSLUCENT);
        bubbleLp.gravity = Gravity.TOP | Gravity.START;
        int[] s = screen();
        bubbleLp.x = pos.getInt("bx", s[0] - sz - dp(6));
        bubbleLp.y = pos.getInt("by", s[1] / 3);
        bubble.setVisibility(View.GONE);
        // Positions use raw screen coordinates against the window position at touch-down, so
        // moving the window does not shift the reference. A drag starts only once the finger
        // passes slop and the bubble is unlocked. A release within three slops that never became a
        // drag counts as a tap, so a locked bubble still taps after a small slide.
        bubble.setOnTouchListener(new View.OnTouchListener() {
            float sx, sy; int lx, ly; boolean dragging;
            @Override public boolean onTouch(View v, MotionEvent e) {
                switch (e.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Cancels a pending ghost switch; an active panel gets ACTION_OUTSIDE from
                        // this same press and would otherwise turn to ghost before the tap is
                        // handled.
                        lastBubbleDown = System.currentTimeMillis();
                        ui.removeCallbacks(toGhost);
                        sx = e.getRawX(); sy = e.getRawY();
                        lx = bubbleLp.x; ly = bubbleLp.y; dragging = false;
                        return true;
                    case MotionEvent.ACTION_MOVE: {
                        float dx = e.getRawX() - sx, dy = e.getRawY() - sy;
                        if (!dragging && !locked && Math.hypot(dx, dy) > slop) dragging = true;
                        if (dragging) {
                            bubbleLp.x = lx + Math.round(dx); bubbleLp.y = ly + Math.round(dy);
                            update(bubble, bubbleLp);
                        }
                        return true;
                    }
                    case MotionEvent.ACTION_UP:
                        if (dragging) dropBubble();
                        else if (Math.hypot(e.getRawX() - sx, e.getRawY() - sy) <= slop * 3) onBubbleTap();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        if (dragging) dropBubble();
                        return true;
                }
                return true;
            }
        });
        wm.addView(bubble, bubbleLp);
    }

    /**
     * From "active" a tap hides the panel; from "hidden" or "ghost" it makes it active.
     */
    private void onBubbleTap() {
        setMode("active".equals(mode) ? "hidden" : "active");
    }

    /**
     * Clamps before saving, so the stored bx/by always lie on screen.
     */
    private void dropBubble() {
        clampBubble();
        pos.edit().putInt("bx", bubbleLp.x).putInt("by", bubbleLp.y).apply();
    }

    /**
     * Keeps the bubble fully on screen across the width, with a 24dp margin at the top and bottom;
     * e.g. y=2350 on a 2400px screen at density 3 with a 144px bubble becomes 2400-144-72=2184.
     */
    private void clampBubble() {
        int[] s = screen();
        int sz = bubbleLp.width;
        bubbleLp.x = Math.max(0, Math.min(bubbleLp.x, s[0] - sz));
        bubbleLp.y = Math.max(dp(24), Math.min(bubbleLp.y, s[1] - sz - dp(24)));
        update(bubble, bubbleLp);
    }

    /**
     * Errors, such as a view that is not attached, are swallowed so geometry changes never crash
     * the service.
     */
    private void update(View v, WindowManager.LayoutParams lp) {
        if (v != null) try { wm.updateViewLayout(v, lp); } catch (RuntimeException ignored) {}
    }

    private void setBadge(int n) {
        if (bubble != null) bubble.setCount(n);
    }

    /**
     * Only demotes an active panel. The 400 ms check covers a bubble tap: its press also reaches
     * the panel as an outside touch, and this check lets the tap hide the panel instead of turning
     * it to ghost.
     */
    private final Runnable toGhost = () -> {
        if (System.currentTimeMillis() - lastBubbleDown > 400 && "active".equals(mode)) setMode("ghost");
    };

    private boolean landscape() {
        int[] s = screen();
        return s[0] > s[1];
    }

    /**
     * Keeps separate geometry for each orientation under keys ending in "l" or "p", e.g. "pwl".
     * Landscape defaults are min(45% width, 460dp) wide, 60% high, 64dp from the right and 16dp
     * down. Portrait defaults are full width less 16dp, 38% high, at (8dp, 72dp); on 1080x2400 at
     * density 3 that is 1032x912 at (24, 216).
     */
    private void layoutPanel() {
        int[] s = screen();
        boolean land = s[0] > s[1];
        String k = land ? "l" : "p";
        int dw = land ? Math.min(Math.round(s[0] * .45f), dp(460)) : s[0] - dp(16);
        panelLp.width = pos.getInt("pw" + k, dw);
        panelLp.height = pos.getInt("ph" + k, Math.round(s[1] * (land ? .6f : .38f)));
        panelLp.x = pos.getInt("px" + k, land ? s[0] - panelLp.width - dp(64) : dp(8));
        panelLp.y = pos.getInt("py" + k, land ? dp(16) : dp(72));
        clampPanel();
        update(panel, panelLp);
    }

    /**
     * Size is clamped first, at least 240x150dp unless the screen is smaller and at most the
     * screen, so the position limits below use the final size and the whole panel stays on screen.
     */
    private void clampPanel() {
        int[] s = screen();
        panelLp.width = Math.max(Math.min(dp(240), s[0]), Math.min(panelLp.width, s[0]));
        panelLp.height = Math.max(Math.min(dp(150), s[1]), Math.min(panelLp.height, s[1]));
        panelLp.x = Math.max(0, Math.min(panelLp.x, s[0] - panelLp.width));
        panelLp.y = Math.max(0, Math.min(panelLp.y, s[1] - panelLp.height));
    }

    /**
     * Saves under the current orientation's suffix, so portrait and landscape layouts never
     * overwrite each other.
     */
    private void savePanel() {
        String k = landscape() ? "l" : "p";
        pos.edit().putInt("px" + k, panelLp.x).putInt("py" + k, panelLp.y)
            .putInt("pw" + k, panelLp.width).putInt("ph" + k, panelLp.height).apply();
    }

    /**
     * The panel takes over touches that start in the header band (as a drag, once past slop) or in
     * the bottom-right grip (as a resize, at once); all other touches reach the WebView. Locking
     * turns both off.
     */
    private final class Panel extends FrameLayout {
        private boolean maybeDrag, maybeResize, dragging, resizing;
        private float sx, sy; private int lx, ly, lw, lh;
        Panel(Context c) { super(c); }
        @Override public boolean onInterceptTouchEvent(MotionEvent e) {
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    maybeDrag = !locked && e.getY() < headerPx;
                    maybeResize = !locked && e.getX() > getWidth() - gripPx && e.getY() > getHeight() - gripPx;
                    dragging = false; resizing = false;
                    sx = e.getRawX(); sy = e.getRawY();
                    lx = panelLp.x; ly = panelLp.y; lw = panelLp.width; lh = panelLp.height;
                    // A resize is claimed on touch-down so the page never sees it, while a header
                    // drag waits for slop so taps on the header still reach the page.
                    if (maybeResize) { resizing = true; return true; }
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (maybeDrag && Math.hypot(e.getRawX() - sx, e.getRawY() - sy) > slop) {
                        dragging = true; return true;
                    }
                    return false;
                default: return false;
            }
        }
        @Override public boolean dispatchTouchEvent(MotionEvent e) {
            // Outside touches arrive only with FLAG_WATCH_OUTSIDE_TOUCH, which only "active" mode
            // sets; they schedule toGhost 150 ms later and restart any pending timer.
            if (e.getActionMasked() == MotionEvent.ACTION_OUTSIDE) {
                ui.removeCallbacks(toGhost);
                ui.postDelayed(toGhost, 150);
                return true;
            }
            return super.dispatchTouchEvent(e);
        }
        /**
         * Resizing adds the finger's travel to the size from touch-down and dragging adds it to
         * the position; each step is clamped and applied, and release or cancel saves the result.
         */
        @Override public boolean onTouchEvent(MotionEvent e) {
            if (!dragging && !resizing) return super.onTouchEvent(e);
            switch (e.getActionMasked()) {
                case MotionEvent.ACTION_MOVE: {
                    if (resizing) { panelLp.width = lw + Math.round(e.getRawX() - sx); panelLp.height = lh + Math.round(e.getRawY() - sy); }
                    else { panelLp.x = lx + Math.round(e.getRawX() - sx); panelLp.y = ly + Math.round(e.getRawY() - sy); }
                    clampPanel(); update(this, panelLp); return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    dragging = false; resizing = false; savePanel(); return true;
                default:
                    return true;
            }
        }
        /**
         * Back is always consumed; only its release switches to ghost, so one press acts once.
         * Keys reach the panel only while it is focusable, which is "active" mode.
         */
        @Override public boolean dispatchKeyEvent(KeyEvent e) {
            if (e.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                if (e.getAction() == KeyEvent.ACTION_UP) setMode("ghost");
                return true;
            }
            return super.dispatchKeyEvent(e);
        }
        /**
         * Lays the panel out again from the new orientation's saved or default geometry and
         * re-clamps the bubble to the new screen size.
         */
        @Override protected void onConfigurationChanged(Configuration c) {
            super.onConfigurationChanged(c);
            ui.post(() -> { layoutPanel(); if (bubble != null) clampBubble(); });
        }
    }

    /**
     * The window is added while mode is still "hidden", so it starts invisible and untouchable.
     * layoutPanel runs after addView because update needs an attached view.
     */
    private void createPanel() {
        panel = new Panel(this);
        panelLp = new WindowManager.LayoutParams(dp(320), dp(320), overlayType(),
            0, PixelFormat.TRANSLUCENT);
        panelLp.gravity = Gravity.TOP | Gravity.START;
        panelLp.softInputMode = WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
            | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;
        applyMode();

        web = new WebView(this);
        web.setBackgroundColor(Color.TRANSPARENT);
        web.setVerticalScrollBarEnabled(false);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(false);
        ws.setMediaPlaybackRequiresUserGesture(true);

        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .setDomain(HOST).addPathHandler("/", this::asset).build();
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v, WebResourceRequest r) {
                return loader.shouldInterceptRequest(r.getUrl());
            }
            @Override public boolean shouldOverrideUrlLoading(WebView v, WebResourceRequest r) {
                Uri u = r.getUrl();
                if ("https".equals(u.getScheme()) && HOST.equals(u.getHost())) return false;
                openExternal(u.toString());
                return true;
            }
        });
        // Exposes Bridge to page scripts as window.ByebOverlay.
        web.addJavascriptInterface(new Bridge(), "ByebOverlay");
        panel.addView(web, new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        wm.addView(panel, panelLp);
        layoutPanel();
        web.loadUrl("https://" + HOST + "/index.html?view=overlay");
    }

    /**
     * Maps lowercase file extensions to content types; an unknown extension falls back to
     * application/octet-stream.
     */
    private static final HashMap<String, String> MIME = new HashMap<>();
    static {
        MIME.put("html", "text/html"); MIME.put("js", "text/javascript");
        MIME.put("mjs", "text/javascript"); MIME.put("css", "text/css");
        MIME.put("json", "application/json"); MIME.put("svg", "image/svg+xml");
        MIME.put("png", "image/png"); MIME.put("webp", "image/webp");
        MIME.put("ico", "image/x-icon"); MIME.put("woff2", "font/woff2");
        MIME.put("woff", "font/woff"); MIME.put("ttf", "font/ttf");
    }

    /**
     * The path is relative to the "/" handler and is read from the assets' public folder. Any path
     * containing ".." is refused. For example "js/App.JS" yields extension "js" and
     * text/javascript, while a missing file makes open throw and produces an empty 404.
     */
    private WebResourceResponse asset(String path) {
        if (path.isEmpty()) path = "index.html";
        if (path.contains("..")) return notFound();
        try {
            InputStream in = getAssets().open("public/" + path);
            int dot = path.lastIndexOf('.');
            String ext = dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.ROOT);
            String mime = MIME.get(ext);
            return new WebResourceResponse(mime != null ? mime : "application/octet-stream", null, in);
        } catch (Exception e) {
            return notFound();
        }
    }

    private static WebResourceResponse notFound() {
        return new WebResourceResponse("text/plain", "utf-8", 404, "Not Found",
            new HashMap<>(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * On success the panel is hidden so the opened app is in view; if no activity can handle the
     * URL, the error is swallowed and the mode stays as it was.
     */
    private void openExternal(String url) {
        if (!url.startsWith("https://")) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            setMode("hidden");
        } catch (RuntimeException ignored) {}
    }

    /**
     * Hides the panel first, then brings MainActivity up; SINGLE_TOP reuses the instance already
     * on top instead of stacking another.
     */
    private void showMain() {
        setMode("hidden");
        startActivity(new Intent(this, MainActivity.class).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP));
    }

    /**
     * "active" is allowed only while the bubble is visible, otherwise the request becomes
     * "hidden". Any pending ghost timer is cancelled even when the mode does not change. A real
     * change applies the flags, updates the window, focuses the WebView when active, resumes its
     * timers unless hidden and sends e.g. mode("ghost") to the page.
     */
    private void setMode(String next) {
        if ("active".equals(next) && !visible) next = "hidden";
        ui.removeCallbacks(toGhost);
        if (next.equals(mode)) return;
        mode = next;
        applyMode();
        update(panel, panelLp);
        if (panel != null && "active".equals(next)) web.requestFocus();
        if (web != null && !"hidden".equals(next)) web.resumeTimers();
        js("mode(" + JSONObject.quote(next) + ")");
    }

    /**
     * Only "active" leaves the window focusable and touchable, so typing and back work there.
     * Ghost and hidden use the same flags and differ only in alpha, so a hidden panel stays
     * attached but is invisible and passes every touch through.
     */
    private void applyMode() {
        switch (mode) {
            case "active":
                panelLp.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                    | WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                panelLp.alpha = 1f;
                break;
            case "ghost":
                // shown semi-transparent but passes all touches through
                panelLp.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                panelLp.alpha = GHOST_ALPHA;
                break;
            default:
                panelLp.flags = WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                    | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                panelLp.alpha = 0f;
                break;
        }
    }

    /**
     * Posted because evaluateJavascript must run on the main thread. The guard makes the call do
     * nothing until the page defines window.__byebOv, e.g. mode("ghost") becomes window.__byebOv
     * && window.__byebOv.mode("ghost").
     */
    private void js(String expr) {
        ui.post(() -> {
            if (web != null) web.evaluateJavascript("window.__byebOv && window.__byebOv." + expr, null);
        });
    }

    /**
     * TYPE_APPLICATION_OVERLAY is the window type apps with overlay permission must use from API
     * 26.
     */
    private int overlayType() {
        return WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
    }

    /**
     * Page scripts call these methods on a WebView background thread, so every method that changes
     * views or mode posts to the main thread. pref answers only four keys and returns null for any
     * other. setGame rejects either string over 20000 chars, and setSettings rejects 100000 chars
     * or more. A saved setting comes back to the page through prefsListener. setBadge turns
     * negatives into 0. setHeader converts CSS pixels with the density, at least 28dp, so 40 at
     * density 3 becomes 120.
     */
    private final class Bridge {
        @JavascriptInterface public String pref(String k) {
            return ("token".equals(k) || "settings".equals(k) || "game".equals(k)
                || "recentGames".equals(k)) ? store.getString(k, null) : null;
        }
        @JavascriptInterface public void setGame(String id, String recent) {
            if (id == null || id.length() > 20000
                || recent == null || recent.length() > 20000) return;
            store.edit().putString("recentGames", recent).putString("game", id).apply();
        }
        @JavascriptInterface public void setSettings(String json) {
            if (json == null || json.length() >= 100000) return;
            store.edit().putString("settings", json).apply();
        }
        @JavascriptInterface public String getMode() { return mode; }
        @JavascriptInterface public void toggle() { ui.post(() -> setMode("active".equals(mode) ? "hidden" : "active")); }
        @JavascriptInterface public void release() { ui.post(() -> setMode("ghost")); }
        @JavascriptInterface public void close() { ui.post(() -> setMode("hidden")); }
        @JavascriptInterface public void showMain() { ui.post(OverlayService.this::showMain); }
        @JavascriptInterface public void setBadge(int n) { ui.post(() -> OverlayService.this.setBadge(Math.max(0, n))); }
        @JavascriptInterface public void setHeader(float px) { ui.post(() -> headerPx = Math.max(dp(28), Math.round(px * density))); }
        @JavascriptInterface public boolean isLocked() { return locked; }
        @JavascriptInterface public void setLocked(boolean v) {
            ui.post(() -> { locked = v; pos.edit().putBoolean("locked", v).apply(); });
        }
        @JavascriptInterface public void openUrl(String url) { ui.post(() -> openExternal(url)); }
    }
}
