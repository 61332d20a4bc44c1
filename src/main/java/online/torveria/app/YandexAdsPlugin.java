/*
 * Bridges a Capacitor web page to the ads SDK: banners drawn over the web view, one preloaded
 * interstitial, and rewarded video loaded and shown in one call. Banners live in a shared overlay
 * layer and are keyed by caller-supplied ids, so showBanner, moveBanner and removeBanner act on
 * the same view for the same id. View and ad work is posted to the UI thread, so the banner map,
 * the layer and the interstitial fields are read and written there. Banner load results reach
 * JavaScript as "banner" events rather than through the original call.
 */
package online.torveria.app;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.yandex.mobile.ads.banner.BannerAdEventListener;
import com.yandex.mobile.ads.banner.BannerAdSize;
import com.yandex.mobile.ads.banner.BannerAdView;
import com.yandex.mobile.ads.common.AdError;
import com.yandex.mobile.ads.common.AdRequest;
import com.yandex.mobile.ads.common.AdRequestError;
import com.yandex.mobile.ads.common.ImpressionData;
import com.yandex.mobile.ads.common.YandexAds;
import com.yandex.mobile.ads.interstitial.InterstitialAd;
import com.yandex.mobile.ads.interstitial.InterstitialAdEventListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoadListener;
import com.yandex.mobile.ads.interstitial.InterstitialAdLoader;
import com.yandex.mobile.ads.rewarded.Reward;
import com.yandex.mobile.ads.rewarded.RewardedAd;
import com.yandex.mobile.ads.rewarded.RewardedAdEventListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoadListener;
import com.yandex.mobile.ads.rewarded.RewardedAdLoader;

import java.util.HashMap;
import java.util.Map;

@CapacitorPlugin(name = "YandexAds")
public class YandexAdsPlugin extends Plugin {

    /**
     * Keyed by the caller's id; a second showBanner with the same id reuses the existing view and
     * only repositions it.
     */
    private final Map<String, BannerAdView> banners = new HashMap<>();
    private FrameLayout layer;
    /**
     * Holds at most one loaded interstitial, with interstitialUnit naming its unit;
     * showInterstitial clears it so each ad is shown at most once.
     */
    private InterstitialAd interstitial;
    private String interstitialUnit;
    /**
     * True from the start of a load until its success or failure callback, so overlapping
     * loadInterstitial calls don't start parallel loads.
     */
    private boolean interstitialLoading;

    @PluginMethod
    public void init(final PluginCall call) {
        // Set before initialize so they apply from the start.
        YandexAds.setAgeRestricted(true);
        YandexAds.setLocationTracking(false);
        // The call resolves only when the SDK reports that initialization is complete, not when
        // this method returns.
        YandexAds.initialize(getContext(), () -> call.resolve());
    }

    // The banner layer is attached to the Activity's content root (NOT the Capacitor WebView), so it
    // renders above the web content.
    private FrameLayout layer() {
        // Created once on first use and reused by every later banner call.
        if (layer != null) return layer;
        Activity act = getActivity();
        ViewGroup root = act.findViewById(android.R.id.content);
        layer = new FrameLayout(act);
        // Not clickable or focusable, so the full-screen layer doesn't itself consume touches, and
        // touches outside banners can reach the web view beneath.
        layer.setClickable(false);
        layer.setFocusable(false);
        // MATCH_PARENT covers the whole content area, and adding it after the existing content
        // draws it above the web view.
        root.addView(layer, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return layer;
    }

    /** Position a banner over the web view using CSS-pixel x/y from the call, converted to device pixels. */
    private void place(BannerAdView banner, PluginCall call) {
        float density = getContext().getResources().getDisplayMetrics().density;
        WebView wv = getBridge().getWebView();
        int[] wvLoc = new int[2];
        int[] layerLoc = new int[2];
        wv.getLocationOnScreen(wvLoc);
        layer().getLocationOnScreen(layerLoc);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) banner.getLayoutParams();
        // The first term shifts from layer coordinates to web-view coordinates; the CSS x is then
        // scaled by density, e.g. x=10 at density 2.75 gives 27.5, rounded to 28 pixels.
        lp.leftMargin = (wvLoc[0] - layerLoc[0]) + Math.round(call.getDouble("x", 0.0).floatValue() * density);
        lp.topMargin = (wvLoc[1] - layerLoc[1]) + Math.round(call.getDouble("y", 0.0).floatValue() * density);
        banner.setLayoutParams(lp);
        // A missing "visible" flag shows the banner; false sets GONE so it takes no space.
        banner.setVisibility(call.getBoolean("visible", true) ? View.VISIBLE : View.GONE);
    }

    @PluginMethod
    public void showBanner(final PluginCall call) {
        final String id = call.getString("id");
        final String adUnitId = call.getString("adUnitId");
        // width is the CSS width of the sticky placeholder, so the sticky banner is sized to fit it.
        final int width = Math.max(240, (int) Math.round(call.getDouble("width", 320.0)));
        // Checked before posting to the UI thread, so a bad call is rejected at once.
        if (id == null || adUnitId == null) {
            call.reject("id and adUnitId are required");
            return;
        }
        getActivity().runOnUiThread(() -> {
            BannerAdView banner = banners.get(id);
            // Only a new id creates, sizes and loads a banner; for an existing id the code goes
            // straight to place.
            if (banner == null) {
                banner = new BannerAdView(getActivity());
                final BannerAdSize size = BannerAdSize.sticky(getContext(), width);
                banner.setAdSize(size);
                final BannerAdView bannerRef = banner;
                banner.setBannerAdEventListener(new BannerAdEventListener() {
                    @Override public void onAdLoaded() { notifyBanner(id, "loaded"); }
                    @Override public void onAdFailedToLoad(final AdRequestError e) {
                        // Hide the banner on a failed load so it leaves no blank gap.
                        bannerRef.setVisibility(View.GONE);
                        notifyBanner(id, "failed");
                    }
                    @Override public void onAdClicked() {}
                    @Override public void onImpression(final ImpressionData data) {}
                });
                // FrameLayout.LayoutParams are needed here because place casts getLayoutParams to
                // that type and sets margins on it.
                layer().addView(banner, new FrameLayout.LayoutParams(size.getWidthInPixels(getContext()), size.getHeightInPixels(getContext())));
                banners.put(id, banner);
                banner.loadAd(new AdRequest.Builder(adUnitId).build());
            }
            place(banner, call);
            final JSObject res = new JSObject();
            // Reports the sticky size's height so the page can size its placeholder; 50 is used
            // only when no ad size is set.
            res.put("height", banner.getAdSize() != null ? banner.getAdSize().getHeight(getContext()) : 50);
            call.resolve(res);
        });
    }

    private void notifyBanner(final String id, final String state) {
        final JSObject data = new JSObject();
        data.put("id", id);
        data.put("state", state);
        // Delivered to JavaScript listeners of the "banner" event, since the load result arrives
        // after showBanner has resolved.
        notifyListeners("banner", data);
    }

    @PluginMethod
    public void moveBanner(final PluginCall call) {
        final String id = call.getString("id");
        getActivity().runOnUiThread(() -> {
            BannerAdView banner = banners.get(id);
            // An unknown id still resolves without error.
            if (banner != null) place(banner, call);
            call.resolve();
        });
    }

    @PluginMethod
    public void removeBanner(final PluginCall call) {
        final String id = call.getString("id");
        getActivity().runOnUiThread(() -> {
            // Removed from the map first, so a later showBanner with this id builds a fresh
            // banner.
            BannerAdView banner = banners.remove(id);
            if (banner != null) {
                banner.destroy();
                if (layer != null) layer.removeView(banner);
            }
            call.resolve();
        });
    }

    // ---------- Interstitial ----------
    // A single interstitial, loaded ahead of time and shown on demand. If none is ready the show
    // resolves with shown=false.

    @PluginMethod
    public void loadInterstitial(final PluginCall call) {
        final String unit = call.getString("adUnitId");
        if (unit == null) { call.reject("adUnitId is required"); return; }
        getActivity().runOnUiThread(() -> {
            // An ad already loaded for the same unit makes this a no-op; a different unit starts a
            // new load that replaces the stored ad on success.
            if (interstitial != null && unit.equals(interstitialUnit)) { call.resolve(); return; }
            // never start a second load while one is still in flight
            if (interstitialLoading) { call.resolve(); return; }
            interstitialLoading = true;
            new InterstitialAdLoader(getContext()).loadAd(
                new AdRequest.Builder(unit).build(),
                new InterstitialAdLoadListener() {
                    @Override public void onAdLoaded(final InterstitialAd ad) {
                        interstitial = ad;
                        interstitialUnit = unit;
                        interstitialLoading = false;
                    }
                    @Override public void onAdFailedToLoad(final AdRequestError error) {
                        interstitialLoading = false;
                    }
                });
            // Resolves as soon as the load starts; its outcome is only visible later through
            // showInterstitial.
            call.resolve();
        });
    }

    @PluginMethod
    public void showInterstitial(final PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // The ad is taken and the field cleared before showing, so a second show can't reuse
            // it and the caller must load again.
            final InterstitialAd ad = interstitial;
            final JSObject res = new JSObject();
            if (ad == null) { res.put("shown", false); call.resolve(res); return; }
            interstitial = null;
            ad.setAdEventListener(new InterstitialAdEventListener() {
                @Override public void onAdShown() {}
                @Override public void onAdFailedToShow(final AdError error) {
                    res.put("shown", false); call.resolve(res);
                }
                @Override public void onAdDismissed() {
                    // Resolves only after the user dismisses the ad, not when it appears.
                    res.put("shown", true); call.resolve(res);
                }
                @Override public void onAdClicked() {}
                @Override public void onAdImpression(final ImpressionData data) {}
            });
            ad.show(getActivity());
        });
    }
    // ---------- Rewarded video ----------
    // "show" loads the rewarded ad and presents it as soon as it is loaded. On dismissal the call
    // resolves with whether onRewarded fired.

    @PluginMethod
    public void showRewarded(final PluginCall call) {
        final String adUnitId = call.getString("adUnitId");
        if (adUnitId == null) { call.reject("adUnitId is required"); return; }
        getActivity().runOnUiThread(() -> {
            // A new loader and a fresh load for every call; nothing is cached between rewarded
            // shows.
            final RewardedAdLoader loader = new RewardedAdLoader(getContext());
            loader.loadAd(new AdRequest.Builder(adUnitId).build(), new RewardedAdLoadListener() {
                @Override
                public void onAdLoaded(final RewardedAd ad) {
                    // A one-element array serves as a mutable flag the anonymous listener can
                    // change; onRewarded sets it before onAdDismissed reads it.
                    final boolean[] rewarded = {false};
                    ad.setAdEventListener(new RewardedAdEventListener() {
                        @Override public void onAdShown() {}
                        @Override public void onAdFailedToShow(final AdError error) {
                            // Rejects with code "show_failed", separate from the "no_fill" used
                            // for a failed load.
                            call.reject("Could not show the video", "show_failed");
                        }
                        @Override public void onAdDismissed() {
                            final JSObject res = new JSObject();
                            res.put("rewarded", rewarded[0]);
                            call.resolve(res);
                        }
                        @Override public void onRewarded(final Reward reward) { rewarded[0] = true; }
                        @Override public void onAdClicked() {}
                        @Override public void onAdImpression(final ImpressionData data) {}
                    });
                    ad.show(getActivity());
                }
                @Override
                public void onAdFailedToLoad(final AdRequestError error) {
                    // a separate code lets the caller tell a failed load apart from a failed show
                    call.reject("No video right now \u2014 try again later", "no_fill");
                }
            });
        });
    }
}
