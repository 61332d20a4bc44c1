// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): a banner's size in dp.
package com.yandex.mobile.ads.banner;

import android.content.Context;

public final class BannerAdSize {
    private final int width, height;

    private BannerAdSize(int width, int height) { this.width = width; this.height = height; }

    /** A sticky banner: the given width by 50 dp. */
    public static BannerAdSize sticky(Context context, int widthDp) { return new BannerAdSize(widthDp, 50); }

    /**
     * Returns the fixed 50 from sticky, where the SDK's sticky height depends on the device.
     */
    public int getHeight(Context context) { return height; }

    public int getWidthInPixels(Context context) { return px(context, width); }

    public int getHeightInPixels(Context context) { return px(context, height); }

    private static int px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
