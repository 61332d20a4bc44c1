/*
 * Hosts the web app on the Capacitor bridge, hands every launch and new intent to
 * ShareTargetPlugin, and keeps OverlayService's appInFront flag in step with resume and pause,
 * refreshing the overlay each time.
 */
package online.torveria.app;

import android.content.Intent;
import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/**
 * The start: the web app with its three plugins. Shared text reaches ShareTargetPlugin, and the
 * floating chat learns whether the app is in front.
 */
public class MainActivity extends BridgeActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Plugins are registered before super.onCreate because that call builds the bridge from
        // the registered list, and the page can only reach plugins that are on that list.
        registerPlugin(GameOverlayPlugin.class);
        registerPlugin(ShareTargetPlugin.class);
        registerPlugin(YandexAdsPlugin.class);
        super.onCreate(savedInstanceState);
        ShareTargetPlugin.receive(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        ShareTargetPlugin.receive(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        OverlayService.appInFront = true;
        OverlayService.refresh();
    }

    @Override
    protected void onPause() {
        super.onPause();
        OverlayService.appInFront = false;
        OverlayService.refresh();
    }
}
