package lol.thedihmaster.sonava;

import android.app.Activity;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * SonavaNfc plugin: drives a *cooperative* contactless share. While sharing,
 * the code is served via host card emulation and short reader windows
 * alternate with randomized quiet gaps, so two sharing phones can read each
 * other within the same tap.
 *
 * On reading a peer's code we resolve with it and *stop sharing*; receiving
 * is one-shot (stop-on-success).
 */
@CapacitorPlugin(name = "SonavaNfc")
public class SonavaNfcPlugin extends Plugin {

    // Same AID as SonavaHceService.AID (F0 "SONAVA").
    private static final byte[] AID = {
        (byte) 0xF0, 0x53, 0x4F, 0x4E, 0x41, 0x56, 0x41
    };

    // Alternation timing. Each reader window is short and followed by a
    // randomized quiet gap so two interleaved cycles don't lock into
    // never-overlapping phases.
    private static final long READ_MS = 260;
    /**
     * Quiet gaps fall in [90, 260) ms, so one full cycle lasts 350 to 520 ms.
     */
    private static final long QUIET_MIN_MS = 90;
    private static final long QUIET_MAX_MS = 260;

    private NfcAdapter adapter;
    /**
     * Every posted callback checks this, so stopping also neutralises windows already queued.
     */
    private volatile boolean exchanging = false;
    private PluginCall pendingReceive;
    private Handler cycle;

    @Override
    public void load() {
        adapter = NfcAdapter.getDefaultAdapter(getContext());
    }

    @PluginMethod
    public void status(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("supported", adapter != null);
        ret.put("enabled", adapter != null && adapter.isEnabled());
        call.resolve(ret);
    }

    @PluginMethod
    public synchronized void startExchange(PluginCall call) {
        String code = call.getString("code");
        if (code == null || code.isEmpty()) {
            call.reject("no code supplied");
            return;
        }
        if (adapter == null) {
            call.reject("this device has no NFC");
            return;
        }
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("no activity");
            return;
        }

        // A running exchange ends first, so its call is released and its windows stop.
        stopExchangeInternal();
        // The code is set before the first reader window, so this phone answers SELECTs from the
        // start.
        SonavaHceService.setCode(code);
        // Keeping the call open past this method lets onTagDiscovered resolve it later.
        call.setKeepAlive(true);
        pendingReceive = call;
        exchanging = true;
        scheduleReaderWindow(activity);
    }

    @PluginMethod
    public void stopExchange(PluginCall call) {
        stopExchangeInternal();
        call.resolve();
    }

    private synchronized void stopExchangeInternal() {
        exchanging = false;
        if (cycle != null) {
            // Drops both the pending close and the next scheduled open.
            cycle.removeCallbacksAndMessages(null);
            cycle = null;
        }
        SonavaHceService.setCode(null);
        Activity activity = getActivity();
        if (adapter != null && activity != null) {
            activity.runOnUiThread(() -> {
                try {
                    adapter.disableReaderMode(activity);
                } catch (Exception ignored) {
                }
            });
        }
        if (pendingReceive != null) {
            pendingReceive.release(getBridge());
            pendingReceive = null;
        }
    }

    // Open one reader window, close it after READ_MS, then schedule the next
    // window after a randomized quiet gap. The alternation is what makes the
    // exchange cooperative: we are always either broadcasting (via HCE) or
    // listening, and the randomized offset lets two sharing phones meet.
    private void scheduleReaderWindow(Activity activity) {
        if (!exchanging) return;
        // The handler runs on the main looper. It is recreated per exchange because stopping nulls
        // it.
        if (cycle == null) {
            cycle = new Handler(Looper.getMainLooper());
        }

        Bundle opts = new Bundle();
        // Presence-check delay of 300 ms.
        opts.putInt(NfcAdapter.EXTRA_READER_PRESENCE_CHECK_DELAY, 300);

        // Open the reader window on the UI thread.
        activity.runOnUiThread(() -> {
            // Check again, since stop may run between posting and running this callback.
            if (!exchanging) return;
            adapter.enableReaderMode(activity, this::onTagDiscovered,
                NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B
                    | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK
                    | NfcAdapter.FLAG_READER_NO_PLATFORM_SOUNDS,
                opts);
        });
        cycle.postDelayed(() -> {
            if (!exchanging) return;
            activity.runOnUiThread(() -> {
                try {
                    adapter.disableReaderMode(activity);
                } catch (Exception ignored) {
                }
            });
            // Math.random() is in [0, 1). For example, 0.5 gives 90 + 85 = 175 ms.
            long quiet = QUIET_MIN_MS + (long) (Math.random() * (QUIET_MAX_MS - QUIET_MIN_MS));
            cycle.postDelayed(() -> scheduleReaderWindow(activity), quiet);
        }, READ_MS);
    }

    private void onTagDiscovered(Tag tag) {
        // Runs on the NFC binder thread.
        IsoDep isoDep = IsoDep.get(tag);
        if (isoDep == null) return;
        try {
            isoDep.connect();
            isoDep.setTimeout(3000);
            byte[] resp = isoDep.transceive(buildSelectApdu(AID));
            // The response needs at least SW1 and SW2.
            if (resp == null || resp.length < 2) return;
            int sw1 = resp[resp.length - 2] & 0xFF;
            int sw2 = resp[resp.length - 1] & 0xFF;
            if (sw1 != 0x90 || sw2 != 0x00) return;
            // Drop the two status bytes and strip surrounding whitespace.
            String code = new String(resp, 0, resp.length - 2, StandardCharsets.UTF_8).trim();
            if (code.isEmpty()) return;

            // One-shot: first valid code wins, then stop. The lock keeps stopExchange from taking
            // the same call.
            synchronized (this) {
                if (pendingReceive != null) {
                    JSObject ret = new JSObject();
                    ret.put("code", code);
                    // Take the call before stopExchangeInternal, which would otherwise release it
                    // and clear the field.
                    PluginCall call = pendingReceive;
                    pendingReceive = null;
                    stopExchangeInternal();
                    call.resolve(ret);
                    call.release(getBridge());
                }
            }
        } catch (IOException ignored) {
            // Partner moved or transceive timed out — next cycle.
        } finally {
            try {
                // This runs on early returns too, so the tag connection is always closed.
                isoDep.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static byte[] buildSelectApdu(byte[] aid) {
        // The layout is header plus Lc (5), then the AID, then Le (1). A 7-byte AID gives 13
        // bytes. Lc is a single byte, so the AID must not exceed 255 bytes.
        byte[] apdu = new byte[5 + aid.length + 1];
        apdu[0] = 0x00; // CLA
        apdu[1] = (byte) 0xA4; // INS: SELECT
        apdu[2] = 0x04; // P1: select by DF name
        apdu[3] = 0x00; // P2: first or only occurrence
        apdu[4] = (byte) aid.length; // Lc
        System.arraycopy(aid, 0, apdu, 5, aid.length);
        apdu[apdu.length - 1] = 0x00; // Le
        return apdu;
    }
}
