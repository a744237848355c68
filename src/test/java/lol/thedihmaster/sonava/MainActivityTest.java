/*
 * Checks that launching MainActivity yields a bridge with both plugins usable: the NFC plugin
 * answers status from the device's adapter, and the auth plugin claims an OAuth start on the
 * configured site. The other test classes start the app through startApp.
 */
package lol.thedihmaster.sonava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.net.Uri;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Starts the app as Android does, on a device with or without NFC hardware. */
    static MainActivity startApp(boolean nfcHardware) {
        // Sets both the shadow adapter's hardware flag and the FEATURE_NFC system feature, so
        // adapter lookups and feature checks agree.
        ShadowNfcAdapter.setNfcHardwareExists(nfcHardware);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
            .setSystemFeature(PackageManager.FEATURE_NFC, nfcHardware);
        // setup() drives create, start and resume, so onCreate has registered the plugins and
        // built the bridge before the activity is returned.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void startsWithBothPluginsRegisteredAndLoaded() throws Exception {
        MainActivity activity = startApp(true);
        assertEquals("Sonava", activity.getString(R.string.app_name));
        Bridge bridge = activity.getBridge();

        List<JSObject> results = new ArrayList<>();
        bridge.callPluginMethod("SonavaNfc", "status", new PluginCall(new JSObject(), (result, error) -> results.add(result)));
        // Only load() gives the plugin the device's adapter.
        assertTrue(results.get(0).getBoolean("supported"));
        assertTrue(bridge.shouldOverrideLoad(Uri.parse(BuildConfig.SONAVA_SITE + "/auth/google")));
    }
}
