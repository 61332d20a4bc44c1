/*
 * Exercises the YandexAds plugin on an xhdpi screen, where one dp is two pixels. Banners sit on a
 * layer that is the content view's second child, above the WebView; they are placed from dp
 * options and report loaded or failed through banner events. The interstitial must be loaded
 * before it can be shown once. Rewarded ads either resolve or reject with no_fill.
 */
package online.torveria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "xhdpi")
public class YandexAdsPluginTest {
    private final Page page = new Page();

    private JSONObject call(String method, String options) throws Exception {
        return page.call("YandexAds", method, options);
    }

    /**
     * Passing null as the code matches a rejection that carries no code, because optString then
     * returns the null fallback.
     */
    private static void assertRejected(JSONObject answer, String code) throws Exception {
        assertFalse(answer.getBoolean("success"));
        assertEquals(code, answer.getJSONObject("error").optString("code", null));
    }

    @Test
    public void initResolvesOnceTheSdkIsReady() throws Exception {
        assertTrue(call("init", "{}").getBoolean("success"));
    }

    @Test
    public void bannersAreShownMovedAndRemovedOnTheLayerOverTheWebView() throws Exception {
        // showBanner without an adUnitId is rejected.
        assertRejected(call("showBanner", "{\"id\":\"top\"}"), null);
        String listener = page.post("YandexAds", "addListener", "{\"eventName\":\"banner\"}");

        // Options are in dp: x 10, y 20 and width 300 become 20, 40 and 600 pixels, and the answer
        // reports a height of 50.
        JSONObject shown = call("showBanner", "{\"id\":\"top\",\"adUnitId\":\"demo-banner\",\"x\":10,\"y\":20,\"width\":300}");
        assertEquals(50, shown.getJSONObject("data").getInt("height"));
        ViewGroup layer = (ViewGroup) ((ViewGroup) page.activity.findViewById(android.R.id.content)).getChildAt(1);
        View banner = layer.getChildAt(0);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) banner.getLayoutParams();
        assertEquals(600, lp.width);
        assertEquals(20, lp.leftMargin);
        assertEquals(40, lp.topMargin);
        Page.idle();
        JSONObject event = page.last();
        assertEquals(listener, event.getString("callbackId"));
        assertEquals("{\"id\":\"top\",\"state\":\"loaded\"}", event.getJSONObject("data").toString());

        // Showing the same id again reuses the banner and only moves it, with y 100 becoming 200
        // px.
        call("showBanner", "{\"id\":\"top\",\"adUnitId\":\"demo-banner\",\"x\":0,\"y\":100}");
        assertEquals(1, layer.getChildCount());
        assertEquals(200, lp.topMargin);
        // moveBanner applies x 5 as 10 px and hides the banner for visible false; an unknown id
        // still succeeds.
        call("moveBanner", "{\"id\":\"top\",\"x\":5,\"y\":5,\"visible\":false}");
        assertEquals(10, lp.leftMargin);
        assertEquals(View.GONE, banner.getVisibility());
        assertTrue(call("moveBanner", "{\"id\":\"nowhere\"}").getBoolean("success"));

        // A unit id that does not load yields a failed event and a second banner that stays
        // hidden.
        call("showBanner", "{\"id\":\"bottom\",\"adUnitId\":\"R-M-000000-1\"}");
        Page.idle();
        assertEquals("{\"id\":\"bottom\",\"state\":\"failed\"}", page.last().getJSONObject("data").toString());
        assertEquals(View.GONE, layer.getChildAt(1).getVisibility());

        // Removing top leaves only the bottom banner, now at index 0.
        call("removeBanner", "{\"id\":\"top\"}");
        assertEquals(1, layer.getChildCount());
        assertTrue(layer.getChildAt(0) != banner);
    }

    @Test
    public void interstitialIsLoadedAheadAndShownOnce() throws Exception {
        // Loading without an adUnitId is rejected, and showing with nothing loaded answers shown
        // false.
        assertRejected(call("loadInterstitial", "{}"), null);
        assertFalse(call("showInterstitial", "{}").getJSONObject("data").getBoolean("shown"));
        // The load answers before the ad is ready, so the looper is idled before show can find it;
        // a second show finds nothing left.
        String loading = page.post("YandexAds", "loadInterstitial", "{\"adUnitId\":\"demo-interstitial\"}");
        assertEquals(loading, page.last().getString("callbackId"));
        Page.idle();
        assertTrue(call("showInterstitial", "{}").getJSONObject("data").getBoolean("shown"));
        assertFalse(call("showInterstitial", "{}").getJSONObject("data").getBoolean("shown"));
    }

    @Test
    public void rewardedVideoRewardsOrAnswersNoFill() throws Exception {
        assertRejected(call("showRewarded", "{}"), null);
        // demo-rewarded rewards, while an id that gets no ad rejects with no_fill.
        assertTrue(call("showRewarded", "{\"adUnitId\":\"demo-rewarded\"}").getJSONObject("data").getBoolean("rewarded"));
        assertRejected(call("showRewarded", "{\"adUnitId\":\"R-M-000000-2\"}"), "no_fill");
    }
}
