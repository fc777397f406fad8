/*
 * Shadows the LE advertiser so tests can see what is being advertised and can make a start fail.
 * Both the data on the air and the refusal code live in static fields shared by every advertiser
 * instance.
 */
package android.nearby;

import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothLeAdvertiser;

/**
 * Robolectric's advertiser, which also knows what is on the air now (null once stopped) and can
 * be told to refuse the next start with an error code.
 */
@Implements(BluetoothLeAdvertiser.class)
public class RecordingAdvertiser extends ShadowBluetoothLeAdvertiser {

    /**
     * Zero lets a start succeed. Any other value is handed to onStartFailure as the error code,
     * and onAir keeps whatever it held before.
     */
    public static int refuseWith;

    public static AdvertiseData onAir;

    @Implementation
    @Override
    protected void startAdvertising(AdvertiseSettings settings, AdvertiseData data, AdvertiseCallback callback) {
        // Super runs first, so Robolectric's own record of the start is kept even when the start
        // is refused below.
        super.startAdvertising(settings, data, callback);
        if (refuseWith != 0) {
            callback.onStartFailure(refuseWith);
        } else {
            onAir = data;
            callback.onStartSuccess(settings);
        }
    }

    @Implementation
    protected void stopAdvertising(AdvertiseCallback callback) {
        // Clears onAir whichever callback is passed, so any stop counts as nothing on the air.
        onAir = null;
    }
}
