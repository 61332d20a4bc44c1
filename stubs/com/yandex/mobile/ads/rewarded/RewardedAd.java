// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): a loaded rewarded video.
// Shown, it reports shown, impression, rewarded, then dismissed, as its viewer closes it.
package com.yandex.mobile.ads.rewarded;

import android.app.Activity;

import com.yandex.mobile.ads.common.AdServer;
import com.yandex.mobile.ads.common.ImpressionData;

public class RewardedAd {
    private RewardedAdEventListener listener;

    RewardedAd() {}

    public void setAdEventListener(RewardedAdEventListener listener) { this.listener = listener; }

    public void show(Activity activity) {
        RewardedAdEventListener l = listener;
        // Throws when no listener was set, where the SDK shows without one.
        AdServer.show(activity, l::onAdFailedToShow, () -> {
            l.onAdShown();
            l.onAdImpression(new ImpressionData());
            l.onRewarded(new Reward());
            l.onAdDismissed();
        });
    }
}
