/*
 * Test harness that stands in for the system around the app under Robolectric. A test creates one
 * per run, puts data in with person or hear, and calls startServices. That creates the MainService
 * and BluetoothChatService the app asked to start and routes bindService to the chat service's
 * binder. Tests then drive the main looper with idle or waitFor. shutdown must run after each
 * test: it destroys the services, joins threads still running the notification watchdog, and
 * closes and deletes the database so the next test starts empty.
 */
package android.nearby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.nearby.model.Advertiser;
import android.nearby.provider.NearbyDatabase;
import android.nearby.provider.data.PersonValuesBuilder;
import android.util.Base64;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Does what the phone does for the app under Robolectric: creates the services the app starts,
 * binds them, and lets the main thread and the background tasks run.
 */
public final class Device {

    /**
     * Every controller created here, so shutdown can destroy them all.
     */
    private final List<ServiceController<?>> services = new ArrayList<>();

    public final Application app = RuntimeEnvironment.getApplication();

    public MainService mainService;

    public BluetoothChatService chatService;

    /**
     * Creates each service that the app asked to start, once, as the system would.
     */
    public Device startServices() {
        // RecordingAdvertiser's static fields outlive a single test, so they are reset before the
        // services start.
        RecordingAdvertiser.refuseWith = 0;
        RecordingAdvertiser.onAir = null;
        Intent intent;
        // Drains the queue of started-service intents. A second intent for a service already built
        // is consumed without creating another instance, so each service exists once.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (name.equals(MainService.class.getName()) && mainService == null) {
                ServiceController<MainService> controller = Robolectric.buildService(MainService.class, intent).create();
                services.add(controller);
                mainService = controller.get();
            } else if (name.equals(BluetoothChatService.class.getName()) && chatService == null) {
                ServiceController<BluetoothChatService> controller =
                        Robolectric.buildService(BluetoothChatService.class, intent).create();
                services.add(controller);
                chatService = controller.get();
                // Registers the chat service's binder so later bindService calls for that
                // component get this instance.
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothChatService.class),
                        chatService.onBind(intent));
            }
        }
        // Runs whatever the services posted to the main looper while being created.
        idle();
        return this;
    }

    /** Stops the services and forgets the database of this run. */
    public void shutdown() throws Exception {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        // Finds any live thread whose stack includes MainService.NotificationWatchDog and waits up
        // to 5 s for it before the database is closed below.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().equals(MainService.NotificationWatchDog.class.getName())) {
                    thread.join(5000);
                    break;
                }
            }
        }
        // NearbyDatabase keeps its instance in a private static field. It is closed and set to
        // null through reflection so the next test opens a new one rather than reusing a closed
        // one.
        Field instance = NearbyDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        NearbyDatabase database = (NearbyDatabase) instance.get(null);
        if (database != null) {
            database.close();
        }
        instance.set(null, null);
        // The file is deleted only after the instance is cleared, so the next test starts with an
        // empty database.
        app.deleteDatabase("nearby.db");
    }

    /** A phone nearby advertises this profile; the scanner hears it with that signal strength. */
    public void hear(Advertiser profile, int rssi) {
        byte[] data = Native.encodeAdvertiser(app, profile, true);
        // Builds a raw record: a 7-byte header, then the encoded profile. For 20 data bytes the
        // array is 27 long and record[3] is 23, the count of bytes from index 4 to the end;
        // indexes 5 and 6 stay 0.
        byte[] record = new byte[3 + 4 + data.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (3 + data.length);
        record[4] = 0x16;
        System.arraycopy(data, 0, record, 7, data.length);
        hear(record, rssi);
    }

    public void hear(byte[] record, int rssi) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Every result comes from the same remote device with timestamp 0; only the record and the
        // RSSI vary.
        ScanResult result = new ScanResult(adapter.getRemoteDevice("00:00:00:00:00:01"),
                ScanRecord.parseFromBytes(record), rssi, 0);
        // Calls each registered scan callback directly, then idles so work they posted runs.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        idle();
    }

    public static Advertiser profile(String advertisedMac, String description) {
        Advertiser profile = new Advertiser();
        profile.setMacAddress(advertisedMac);
        profile.setConnectible(true);
        profile.setPersonalDescription(description);
        profile.setAvatar(Advertiser.Avatar.AVATAR_3);
        profile.setGender(Advertiser.Gender.FEMALE);
        profile.setAge((byte) 25);
        profile.setOccupation(Advertiser.Occupation.IT);
        profile.setMaritalStatus(Advertiser.MaritalStatus.SINGLE);
        return profile;
    }

    /** Stores a person as the scanner would, with the given flags. */
    public void person(Advertiser profile, int rssi, long time, boolean favorite, boolean block, String alias) {
        // MAC and profile are stored Base64-encoded; the profile is encoded with false here, while
        // hear passes true. Both notify flags are off.
        new PersonValuesBuilder().setMacAddress(Base64.encodeToString(profile.getMacAddress().getBytes(), Base64.DEFAULT))
                .setAdvertiser(Base64.encodeToString(Native.encodeAdvertiser(app, profile, false), Base64.DEFAULT))
                .setRssi(rssi).setCurrentTimeMillis(time).setFavorite(favorite).setBlock(block).setAlias(alias)
                .setNotifyOnEntry(false).setNotifyOnExit(false).insert(app.getContentResolver());
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, while background tasks finish. */
    public static void waitFor(BooleanSupplier condition) {
        // Polls for up to 10 s of wall-clock time. Each round idles the main looper, checks the
        // condition, then sleeps 5 ms so background threads can progress. The first false check
        // after the deadline throws an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
