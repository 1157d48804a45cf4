package com.lenovo.traffic.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNfcAdapter;

/**
 * Stand-in for the phone's NFC controller: a Robolectric shadow of NfcAdapter, named in
 * robolectric.properties. The controller is one for the device, so its state is static; it starts
 * on. enable() and disable() change it and broadcast ACTION_ADAPTER_STATE_CHANGED with
 * EXTRA_ADAPTER_STATE, as the phone's NFC service does.
 */
@Implements(NfcAdapter.class)
public class ShadowNfcController extends ShadowNfcAdapter {
    private static int sState = NfcAdapter.STATE_ON;

    /** Sets the state without a broadcast, as at boot. */
    public static void setAdapterState(int state) {
        sState = state;
    }

    /** The phone has an NFC controller, so the adapter exists. */
    @Implementation
    protected static NfcAdapter getDefaultAdapter(Context context) {
        // Turns FEATURE_NFC on at every call, so the adapter is never null here, whereas Android
        // returns null on a device without that feature.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        return ShadowNfcAdapter.getDefaultAdapter(context);
    }

    @Implementation
    protected int getAdapterState() {
        return sState;
    }

    @Implementation
    @Override
    protected boolean enable() {
        changeState(NfcAdapter.STATE_ON);
        return true;
    }

    @Implementation
    @Override
    protected boolean disable() {
        changeState(NfcAdapter.STATE_OFF);
        return true;
    }

    /**
     * Jumps straight to the new state with one immediate broadcast, whereas Android's enable() and
     * disable() only start the change and pass through STATE_TURNING_ON or STATE_TURNING_OFF,
     * broadcasting each state.
     */
    private static void changeState(int state) {
        sState = state;
        Intent intent = new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED);
        intent.putExtra(NfcAdapter.EXTRA_ADAPTER_STATE, state);
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
    }
}
