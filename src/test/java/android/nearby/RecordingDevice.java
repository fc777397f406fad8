/*
 * Shadows a remote Bluetooth device so each RFCOMM connection attempt gets its own socket, and
 * keeps the latest one in a static field where a test can act as the other end.
 */
package android.nearby;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.UUID;

/**
 * Robolectric's remote device, which makes a new RFCOMM socket for each call, as a phone does
 * (Robolectric shares one), and hands the test the last one so that it can play the peer.
 */
@Implements(BluetoothDevice.class)
public class RecordingDevice extends ShadowBluetoothDevice {

    /**
     * volatile so that a socket created on another thread is seen by the test thread that reads
     * it.
     */
    public static volatile BluetoothSocket lastSocket;

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        // Each call replaces the previous socket here; only the most recent one stays reachable
        // through this field.
        lastSocket = Shadow.newInstanceOf(BluetoothSocket.class);
        return lastSocket;
    }
}
