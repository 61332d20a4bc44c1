// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): what a banner reports.
package com.yandex.mobile.ads.banner;

import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;

/**
 * Lacks the SDK's onLeftApplication and onReturnedToApplication.
 */
public interface BannerAdEventListener {
    void onAdLoaded();
    void onAdFailedToLoad(AdRequestError error);
    void onAdClicked();
    void onImpression(ImpressionData data);
}
