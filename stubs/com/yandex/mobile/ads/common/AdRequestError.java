// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): why an ad did not load.
package com.yandex.mobile.ads.common;

public class AdRequestError {
    private final String description;

    /**
     * No code or getDescription, unlike the SDK.
     */
    public AdRequestError(String description) { this.description = description; }

    @Override
    public String toString() { return description; }
}
