// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): its plain ad network.
// Each load answers on the main thread: a demo unit (id starting "demo-") fills, any other unit
// answers no fill, as a network with nothing to serve.
package com.yandex.mobile.ads.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.function.Consumer;

public final class AdServer {
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private AdServer() {}

    public static void post(Runnable r) { MAIN.post(r); }

    public static void load(AdRequest request, Runnable filled, Consumer<AdRequestError> noFill) {
        post(() -> {
            if (request.adUnitId.startsWith("demo-")) filled.run();
            else noFill.accept(new AdRequestError("No fill for " + request.adUnitId));
        });
    }

    /** A full-screen ad plays on the main thread, or fails to show without a live activity. */
    public static void show(Activity activity, Consumer<AdError> failed, Runnable played) {
        post(() -> {
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) failed.accept(new AdError("No activity to show in"));
            else played.run();
        });
    }
}
