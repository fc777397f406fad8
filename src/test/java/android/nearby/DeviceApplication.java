/*
 * Test Application whose onCreate prepares the shadow default adapter and only then calls super.
 * That order lets NearbyApplication's own startup already see ADDRESS and Bluetooth enabled.
 */
package android.nearby;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

/**
 * The host's part before the app starts: the phone has a Bluetooth adapter with its address, and
 * Bluetooth is on. Then NearbyApplication starts as it does on a device.
 */
public class DeviceApplication extends NearbyApplication {

    public static final String ADDRESS = "00:11:22:AA:BB:CC";

    @Override
    public void onCreate() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setAddress(ADDRESS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        super.onCreate();
    }
}
