/*
 * Feeds raw APDUs to the HCE service and checks its answers, then checks that the manifest routes
 * HostApduService binding to it with the same AID. The answered code is static on the service, so
 * each test sets it first.
 */
package lol.thedihmaster.sonava;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.nfc.cardemulation.HostApduService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.xmlpull.v1.XmlPullParser;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SonavaHceServiceTest {

    /**
     * A SELECT by name: CLA 00, INS A4, P1 04, P2 00, Lc 07, the seven AID bytes, then Le 00.
     */
    private static final int[] SELECT = {0x00, 0xA4, 0x04, 0x00, 0x07, 0xF0, 0x53, 0x4F, 0x4E, 0x41, 0x56, 0x41, 0x00};
    /**
     * ISO 7816 status words: 6A82 for file or application not found, 6D00 for instruction not
     * supported.
     */
    private static final byte[] NOT_FOUND = {0x6A, (byte) 0x82};
    private static final byte[] UNSUPPORTED = {0x6D, 0x00};

    private final SonavaHceService service = new SonavaHceService();

    private byte[] answer(int... apdu) {
        byte[] bytes = new byte[apdu.length];
        for (int i = 0; i < apdu.length; i++) {
            bytes[i] = (byte) apdu[i];
        }
        return service.processCommandApdu(bytes, null);
    }

    @Test
    public void selectWithTheAidAnswersTheCodeAnd9000() {
        SonavaHceService.setCode("Zé1");
        // The answer is the code's UTF-8 bytes followed by 90 00. é takes two bytes, so Zé1 gives
        // four data bytes and six bytes in all.
        assertArrayEquals(new byte[] {'Z', (byte) 0xC3, (byte) 0xA9, '1', (byte) 0x90, 0x00}, answer(SELECT));
    }

    @Test
    public void anotherAidOrNoCodeIsNotFound() {
        SonavaHceService.setCode("AB12");
        // A two-byte AID is well formed but differs, so the service reports not found rather than
        // unsupported.
        assertArrayEquals(NOT_FOUND, answer(0x00, 0xA4, 0x04, 0x00, 0x02, 0xF0, 0x53));
        SonavaHceService.setCode(null);
        assertArrayEquals(NOT_FOUND, answer(SELECT));
    }

    @Test
    public void shortMalformedOrOtherCommandsAreUnsupported() {
        SonavaHceService.setCode("AB12");
        assertArrayEquals(UNSUPPORTED, answer(0x00, 0xA4, 0x04, 0x00));
        assertArrayEquals(UNSUPPORTED, answer(0x00, 0xB0, 0x00, 0x00, 0x00));
        // Lc says 7 AID bytes, only 2 follow.
        assertArrayEquals(UNSUPPORTED, answer(0x00, 0xA4, 0x04, 0x00, 0x07, 0xF0, 0x53));
    }

    @Test
    public void manifestRoutesHostApduServiceWithTheAid() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent intent = new Intent(HostApduService.SERVICE_INTERFACE).setPackage(BuildConfig.APPLICATION_ID);
        List<ResolveInfo> found = pm.queryIntentServices(intent, PackageManager.GET_META_DATA);
        assertEquals(SonavaHceService.class.getName(), found.get(0).serviceInfo.name);
        assertEquals("android.permission.BIND_NFC_SERVICE", found.get(0).serviceInfo.permission);

        XmlResourceParser xml = found.get(0).serviceInfo.loadXmlMetaData(pm, HostApduService.SERVICE_META_DATA);
        // Steps event by event to the first aid-filter element of the service's meta-data XML.
        while (!(xml.next() == XmlPullParser.START_TAG && xml.getName().equals("aid-filter"))) {
        }
        // Its android:name holds the AID in hex, the same seven bytes that SELECT carries.
        assertEquals("F0534F4E415641", xml.getAttributeValue("http://schemas.android.com/apk/res/android", "name"));
    }
}
