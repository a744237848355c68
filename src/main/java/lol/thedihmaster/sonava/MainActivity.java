/*
 * Hosts the app with the NFC and auth plugins, registered before super.onCreate, which builds the
 * bridge from the registered list.
 */
package lol.thedihmaster.sonava;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(SonavaNfcPlugin.class);
        registerPlugin(SonavaAuthPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
