/*
 * Checks which navigations the auth plugin takes away from the WebView. It takes only an OAuth
 * start on the site, which it opens in the system browser, and only when that launch succeeds.
 * Each test gets a fresh activity without NFC.
 */
package lol.thedihmaster.sonava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.getcapacitor.Bridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class SonavaAuthPluginTest {

    private final MainActivity activity = MainActivityTest.startApp(false);
    private final Bridge bridge = activity.getBridge();
    private final ShadowActivity shadow = shadowOf(activity);

    @Test
    public void oauthStartOpensInTheSystemBrowser() {
        for (String provider : new String[] {"google", "github", "apple"}) {
            assertTrue(bridge.shouldOverrideLoad(Uri.parse("https://app.example/auth/" + provider + "?next=%2Fme")));
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            // The query is kept as sent and client=app is appended after it, so ?next=%2Fme
            // becomes ?next=%2Fme&client=app.
            assertEquals("https://app.example/auth/" + provider + "?next=%2Fme&client=app", intent.getDataString());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
    }

    @Test
    public void otherNavigationsStayInTheWebView() {
        // Only the exact path counts: a trailing slash, another host or a non-web URL is left to
        // the WebView.
        assertFalse(bridge.shouldOverrideLoad(Uri.parse("https://app.example/auth/google/")));
        assertFalse(bridge.shouldOverrideLoad(Uri.parse("https://other.example/auth/google")));
        assertFalse(bridge.shouldOverrideLoad(Uri.parse("about:blank")));
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void withoutABrowserTheWebViewKeepsTheLoad() {
        // With activity checking on, starting an intent that no registered activity resolves
        // throws, as on a device without a browser. The plugin must then answer false.
        shadowOf(activity.getApplication()).checkActivities(true);
        assertFalse(bridge.shouldOverrideLoad(Uri.parse("https://app.example/auth/google")));
    }
}
