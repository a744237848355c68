package lol.thedihmaster.sonava;

import android.nfc.cardemulation.HostApduService;
import android.os.Bundle;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * Host Card Emulation — the *tapped* device side of the contactless share. It
 * answers a reader's ISO-DEP SELECT(AID) with the device's currently-broadcast
 * share code (text only). The code exists in RAM only while this device is
 * actively broadcasting.
 *
 * Wire format returned on a SELECT: UTF-8 code bytes followed by SW1SW2 9000.
 * A SELECT for another AID, or with no code set, gets 6A 82 (file not found);
 * short, malformed or non-SELECT commands get 6D 00.
 */
public class SonavaHceService extends HostApduService {

    // Current code to broadcast. Volatile: written from the JS bridge thread,
    // read on the binder thread. null = nothing to share.
    private static volatile String shareCode;

    /**
     * Setting null is how sharing stops; the next SELECT then gets 6A 82.
     */
    static void setCode(String code) { shareCode = code; }
    static String getCode() { return shareCode; }

    // ISO 7816 SELECT by-name: CLA INS P1 P2
    private static final byte[] SELECT_HEADER = {
        0x00, (byte) 0xA4, 0x04, 0x00
    };
    // Proprietary AID, 7 bytes.
    private static final byte[] AID = {
        (byte) 0xF0, 0x53, 0x4F, 0x4E, 0x41, 0x56, 0x41  // F0 "SONAVA"
    };
    // SW trailers.
    private static final byte[] SW_OK           = {(byte) 0x90, 0x00};
    private static final byte[] SW_NOT_FOUND    = {0x6A, (byte) 0x82};
    private static final byte[] SW_UNSUPPORTED  = {0x6D, 0x00};

    @Override
    public byte[] processCommandApdu(byte[] apdu, Bundle extras) {
        // The shortest command we accept is the 4 header bytes plus Lc.
        if (apdu == null || apdu.length < 5) return SW_UNSUPPORTED;

        // Header + Lc must be present and consistent with the body length.
        byte[] header = Arrays.copyOfRange(apdu, 0, SELECT_HEADER.length);
        if (!Arrays.equals(header, SELECT_HEADER)) return SW_UNSUPPORTED;
        // Mask so an Lc of 0x80 to 0xFF reads as 128 to 255, not as a negative number.
        int lc = apdu[4] & 0xFF;
        // A trailing Le byte after the AID is allowed and ignored. For example, the 13-byte SELECT
        // built by SonavaNfcPlugin has Lc 7 and one Le byte.
        if (apdu.length < 5 + lc) return SW_UNSUPPORTED;

        byte[] aid = Arrays.copyOfRange(apdu, 5, 5 + lc);
        if (!Arrays.equals(aid, AID)) return SW_NOT_FOUND;

        // Read the volatile once, so a concurrent setCode(null) can't land between the null check
        // and the encode.
        String code = shareCode;
        if (code == null || code.isEmpty()) return SW_NOT_FOUND;

        // The response is the code bytes plus 2. For example, "AB12" gives 6 bytes ending in 90
        // 00.
        byte[] body = code.getBytes(StandardCharsets.UTF_8);
        byte[] resp = new byte[body.length + SW_OK.length];
        System.arraycopy(body, 0, resp, 0, body.length);
        System.arraycopy(SW_OK, 0, resp, body.length, SW_OK.length);
        return resp;
    }

    @Override
    public void onDeactivated(int reason) {
        // No persistent state to clear — the code is only ever in the static
        // field, which is cleared when the exchange stops.
    }
}
