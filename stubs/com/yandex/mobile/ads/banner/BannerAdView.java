// Stand-in for the Yandex Mobile Ads SDK (an ad service, not rebuilt here): a banner view.
// A loaded banner shows a plain grey placeholder with the word "Ad".
package com.yandex.mobile.ads.banner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdServer;
import com.yandex.mobile.ads.common.ImpressionData;

public class BannerAdView extends View {
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private BannerAdSize size;
    private BannerAdEventListener listener;
    private boolean loaded;

    public BannerAdView(Context context) {
        super(context);
        text.setColor(Color.rgb(33, 33, 33));
        text.setTextAlign(Paint.Align.CENTER);
        text.setTextSize(16 * context.getResources().getDisplayMetrics().density);
    }

    public void setAdSize(BannerAdSize size) { this.size = size; }

    public BannerAdSize getAdSize() { return size; }

    public void setBannerAdEventListener(BannerAdEventListener listener) { this.listener = listener; }

    public void loadAd(AdRequest request) {
        AdServer.load(request, () -> {
            if (listener == null) return;
            loaded = true;
            setBackgroundColor(Color.rgb(224, 224, 224));
            listener.onAdLoaded();
            // Reports the impression right after loading, where the SDK waits until the banner is
            // seen on screen.
            listener.onImpression(new ImpressionData());
        }, error -> { if (listener != null) listener.onAdFailedToLoad(error); });
    }

    /** A destroyed banner shows nothing and hears no more answers. */
    public void destroy() {
        listener = null;
        loaded = false;
        setBackground(null);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (loaded) canvas.drawText("Ad", getWidth() / 2f, getHeight() / 2f - (text.descent() + text.ascent()) / 2, text);
    }
}
