/*
 * Checks ShareTargetPlugin through MainActivity intents. Shared text is held for a single
 * getPending read while no share listener exists. Once a listener exists, the text goes out as a
 * share event cut to 2000 characters.
 */
package online.torveria.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShareTargetPluginTest {
    private static Intent send(String text) {
        return new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
    }

    private static JSONObject pending(Page page) throws Exception {
        return page.call("ShareTarget", "getPending", "{}").getJSONObject("data");
    }

    @Test
    public void sharedTextIsParkedOnceOrArrivesAsEvent() throws Exception {
        Page page = new Page(send("at launch"));
        assertEquals("at launch", pending(page).getString("text"));
        // A second read comes back empty, so pending text is handed out only once.
        assertFalse(pending(page).has("text"));

        // newIntent goes through onNewIntent, the path that shares take while the app is running.
        page.controller.newIntent(send("while running"));
        assertEquals("while running", pending(page).getString("text"));

        // A send without text and a non-send with text both leave nothing pending.
        page.controller.newIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"));
        page.controller.newIntent(new Intent(Intent.ACTION_VIEW).putExtra(Intent.EXTRA_TEXT, "not a share"));
        assertFalse(pending(page).has("text"));

        String listener = page.post("ShareTarget", "addListener", "{\"eventName\":\"share\"}");
        // 2500 characters arrive as 2000, and nothing is parked.
        page.controller.newIntent(send("x".repeat(2500)));
        JSONObject event = page.last();
        assertEquals(listener, event.getString("callbackId"));
        assertEquals("x".repeat(2000), event.getJSONObject("data").getString("text"));
        assertFalse(pending(page).has("text"));
    }
}
