package online.torveria.app;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

/**
 * Detection of installed Roblox apps.
 */
final class RobloxApps {
    static final String PLAY = "com.roblox.client";

    // Known launchable builds; the queryIntentActivities fallback below
    // also catches other builds in the com.roblox.client.* package
    // namespace.
    private static final String[] KNOWN = {
            "com.roblox.client",
            "com.roblox.client.samsunggalaxy",
            "com.roblox.client.vnggames"
    };

    private RobloxApps() {}

    /**
     * True for PLAY itself or a dotted subpackage; "com.roblox.clientx" and null give false.
     */
    static boolean isRoblox(String pkg) {
        return pkg != null
                && (pkg.equals(PLAY) || pkg.startsWith(PLAY + "."));
    }

    /** Launch intent of an installed Roblox build, or null. */
    static Intent launchIntent(Context context) {
        PackageManager pm = context.getPackageManager();
        // The order of KNOWN sets the preference, so the official build wins when several are
        // installed.
        for (String pkg : KNOWN) {
            Intent launch = pm.getLaunchIntentForPackage(pkg);
            if (launch != null) return launch;
        }
        // Any other launcher entry in the same namespace.
        for (ResolveInfo info : pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN)
                        .addCategory(Intent.CATEGORY_LAUNCHER), 0)) {
            // Guards against results without activity info before reading the package name.
            if (info.activityInfo != null
                    && isRoblox(info.activityInfo.packageName)) {
                Intent launch = pm.getLaunchIntentForPackage(
                        info.activityInfo.packageName);
                if (launch != null) return launch;
            }
        }
        // Null tells the caller to fall back to the store page.
        return null;
    }
}
