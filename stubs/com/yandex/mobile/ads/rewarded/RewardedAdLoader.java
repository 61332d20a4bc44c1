// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): loads rewarded videos from its plain ad network.
package com.yandex.mobile.ads.rewarded;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdServer;

public class RewardedAdLoader {
    public RewardedAdLoader(Context context) {}

    public void loadAd(AdRequest request, RewardedAdLoadListener listener) {
        AdServer.load(request, () -> listener.onAdLoaded(new RewardedAd()), listener::onAdFailedToLoad);
    }
}
