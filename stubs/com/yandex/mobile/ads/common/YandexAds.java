// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): the SDK's entry point.
// Nothing here tracks or targets, so the privacy settings have nothing to change.
package com.yandex.mobile.ads.common;

import android.content.Context;

public final class YandexAds {
    private YandexAds() {}

    public static void setAgeRestricted(boolean ageRestricted) {}

    public static void setLocationTracking(boolean locationTracking) {}

    /** Reports completion on the main thread. */
    public static void initialize(Context context, InitializationListener listener) {
        AdServer.post(listener::onInitializationCompleted);
    }
}
