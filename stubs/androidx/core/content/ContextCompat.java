// Stand-in for androidx.core (not served here): hands on to the framework.
package androidx.core.content;

import android.content.Context;
import android.content.Intent;

public final class ContextCompat {
    private ContextCompat() {}

    public static void startForegroundService(Context context, Intent intent) {
        // Unlike AndroidX, no startService fallback below API 26.
        context.startForegroundService(intent);
    }
}
