/*
 * Checks that launching MainActivity loads the bundled index page, and that a plugin call posted
 * through the bridge answers with its plugin id, method name and success.
 */
package online.torveria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsThePageAndAnswersThroughTheBridge() throws Exception {
        Page page = new Page();
        assertEquals("file:///android_asset/public/index.html", page.shadow().getLastLoadedUrl());
        JSONObject answer = page.call("GameOverlay", "status", "{}");
        assertTrue(answer.getBoolean("success"));
        assertEquals("GameOverlay", answer.getString("pluginId"));
        assertEquals("status", answer.getString("methodName"));
        assertTrue(answer.getJSONObject("data").getBoolean("supported"));
    }
}
