/*
 * Drives the SonavaNfc plugin through the bridge against Robolectric's NFC adapter, with a shadow
 * IsoDep playing the peer phone. startExchange puts the code into the HCE service's static slot
 * and alternates reader-mode windows. A tag dispatched during a window is sent SELECT, and the
 * first peer answering 9000 resolves the call. Every call's outcome lands in one list.
 */
package lol.thedihmaster.sonava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;
import android.os.Looper;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SonavaNfcPluginTest.PeerIsoDep.class)
public class SonavaNfcPluginTest {

    private static final byte[] SELECT = {
        0x00, (byte) 0xA4, 0x04, 0x00, 0x07, (byte) 0xF0, 0x53, 0x4F, 0x4E, 0x41, 0x56, 0x41, 0x00
    };

    /** A peer phone in the field: it answers this phone's SELECT with the given bytes. */
    @Implements(IsoDep.class)
    public static class PeerIsoDep extends ShadowIsoDep {
        /**
         * Static because the test never holds the shadow instance Robolectric makes per IsoDep.
         * Set answer before dispatching a tag.
         */
        static byte[] answer;
        static byte[] received;

        @Implementation
        @Override
        protected byte[] transceive(byte[] apdu) {
            received = apdu;
            return answer;
        }
    }

    /** Each call's outcome: its result, or its error message. */
    private final List<Object> outcomes = new ArrayList<>();
    private Bridge bridge;
    private NfcAdapter adapter;

    private void startApp(boolean nfcHardware) {
        MainActivity activity = MainActivityTest.startApp(nfcHardware);
        bridge = activity.getBridge();
        adapter = NfcAdapter.getDefaultAdapter(activity);
    }

    private void call(String method, String code) {
        // A null code puts no key, because org.json removes a name that is put with null, so the
        // plugin reads no code.
        bridge.callPluginMethod("SonavaNfc", method, new PluginCall(new JSObject().put("code", code),
            (result, error) -> outcomes.add(error != null ? error : result)));
    }

    private boolean inReaderMode() {
        return shadowOf(adapter).isInReaderMode();
    }

    private static void idle(long ms) {
        // Advances the paused main looper's clock and runs the tasks due by then, which fires the
        // plugin's window timers in order.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    private void peerAnswers(String text, int sw1, int sw2) {
        // The answer is the text's bytes followed by SW1 and SW2, so ("", 0x6A, 0x82) gives just
        // the two status bytes.
        byte[] body = text.getBytes();
        byte[] answer = new byte[body.length + 2];
        System.arraycopy(body, 0, answer, 0, body.length);
        answer[body.length] = (byte) sw1;
        answer[body.length + 1] = (byte) sw2;
        PeerIsoDep.answer = answer;
        Tag tag = Tag.createMockTag(new byte[] {1}, new int[] {TagTechnology.ISO_DEP}, new Bundle[] {new Bundle()}, 0);
        shadowOf(adapter).dispatchTagDiscovered(tag);
    }

    private void assertStatus(boolean supported, boolean enabled) throws Exception {
        outcomes.clear();
        call("status", null);
        JSONObject status = (JSONObject) outcomes.get(0);
        assertEquals(supported, status.getBoolean("supported"));
        assertEquals(enabled, status.getBoolean("enabled"));
    }

    @Test
    public void statusFollowsTheDevice() throws Exception {
        startApp(false);
        assertStatus(false, false);

        startApp(true);
        shadowOf(adapter).setEnabled(false);
        assertStatus(true, false);
        shadowOf(adapter).setEnabled(true);
        assertStatus(true, true);
    }

    @Test
    public void startExchangeServesTheCodeAndAlternatesReaderWindows() {
        startApp(true);
        call("startExchange", "AB12");
        assertEquals("AB12", SonavaHceService.getCode());
        assertTrue(inReaderMode());

        // At 259 ms elapsed the phone is still reading and at 260 ms it is not, so a reader window
        // lasts exactly 260 ms.
        idle(259);
        assertTrue(inReaderMode());
        idle(1);
        assertFalse(inReaderMode());
        // The quiet gap lasts 90 to 260 ms.
        idle(89);
        assertFalse(inReaderMode());
        idle(171);
        assertTrue(inReaderMode());
        // The exchange call stays pending while no peer has answered.
        assertTrue(outcomes.isEmpty());
    }

    @Test
    public void firstPeerThatAnswers9000ResolvesWithItsCodeAndStopsSharing() throws Exception {
        startApp(true);
        call("startExchange", "MINE");

        // A peer with nothing to share answers 6A82. That answer is ignored, and the exchange
        // keeps serving and reading.
        peerAnswers("", 0x6A, 0x82);
        assertTrue(outcomes.isEmpty());
        assertEquals("MINE", SonavaHceService.getCode());
        assertTrue(inReaderMode());

        // The peer's code comes back trimmed: the leading space and the trailing newline are
        // dropped.
        peerAnswers(" PEER1\n", 0x90, 0x00);
        assertArrayEquals(SELECT, PeerIsoDep.received);
        assertEquals("PEER1", ((JSONObject) outcomes.get(0)).getString("code"));
        assertNull(SonavaHceService.getCode());
        assertFalse(inReaderMode());
        // A full second covers more than one window and gap, so no window reopens after resolving.
        idle(1000);
        assertFalse(inReaderMode());
    }

    @Test
    public void startExchangeRejectsWithoutCodeOrNfc() {
        startApp(true);
        call("startExchange", null);
        call("startExchange", "");
        startApp(false);
        call("startExchange", "AB12");
        // Outcomes follow call order because the bridge runs each method before returning. Empty
        // and null codes share one message.
        assertEquals(List.of("no code supplied", "no code supplied", "this device has no NFC"), outcomes);
    }

    @Test
    public void stopExchangeClearsTheCodeAndEndsTheWindows() {
        startApp(true);
        call("startExchange", "AB12");
        call("stopExchange", null);

        // Of the two calls, only one produces an outcome, and that outcome is a result.
        assertEquals(1, outcomes.size());
        assertTrue(outcomes.get(0) instanceof JSONObject);
        assertNull(SonavaHceService.getCode());
        assertFalse(inReaderMode());
        idle(1000);
        assertFalse(inReaderMode());
    }
}
