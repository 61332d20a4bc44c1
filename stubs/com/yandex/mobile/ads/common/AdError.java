// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): why an ad did not show.
package com.yandex.mobile.ads.common;

public class AdError {
    private final String description;

    /**
     * No getDescription here, unlike the SDK.
     */
    public AdError(String description) { this.description = description; }

    @Override
    public String toString() { return description; }
}
