// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): loads interstitials from its plain ad network.
package com.yandex.mobile.ads.interstitial;

import android.content.Context;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdServer;

public class InterstitialAdLoader {
    public InterstitialAdLoader(Context context) {}

    public void loadAd(AdRequest request, InterstitialAdLoadListener listener) {
        AdServer.load(request, () -> listener.onAdLoaded(new InterstitialAd()), listener::onAdFailedToLoad);
    }
}
