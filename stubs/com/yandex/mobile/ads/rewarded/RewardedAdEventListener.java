// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): what a shown rewarded video reports.
package com.yandex.mobile.ads.rewarded;

import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.ImpressionData;

public interface RewardedAdEventListener {
    void onAdShown();
    void onAdFailedToShow(AdError error);
    void onAdDismissed();
    void onRewarded(Reward reward);
    void onAdClicked();
    void onAdImpression(ImpressionData data);
}
