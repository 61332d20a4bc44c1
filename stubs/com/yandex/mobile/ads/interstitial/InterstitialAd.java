// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): a loaded interstitial.
// Shown, it reports shown, impression, then dismissed, as its viewer closes it.
package com.yandex.mobile.ads.interstitial;

import android.app.Activity;

import com.yandex.mobile.ads.common.AdServer;
import com.yandex.mobile.ads.common.ImpressionData;

public class InterstitialAd {
    private InterstitialAdEventListener listener;

    InterstitialAd() {}

    public void setAdEventListener(InterstitialAdEventListener listener) { this.listener = listener; }

    public void show(Activity activity) {
        InterstitialAdEventListener l = listener;
        // Throws when no listener was set, where the SDK shows without one.
        AdServer.show(activity, l::onAdFailedToShow, () -> {
            l.onAdShown();
            l.onAdImpression(new ImpressionData());
            l.onAdDismissed();
        });
    }
}
