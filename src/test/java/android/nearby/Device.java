package android.nearby;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.nearby.provider.NearbyDatabase;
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

    private final List<ServiceController<?>> services = new ArrayList<>();

    public final Application app = RuntimeEnvironment.getApplication();

    public MainService mainService;

    public BluetoothChatService chatService;

    /**
     * Creates each service that the app asked to start, once, as the system would.
     */
    public Device startServices() {
        RecordingAdvertiser.refuseWith = 0;
        RecordingAdvertiser.onAir = null;
        Intent intent;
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
                shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothChatService.class),
                        chatService.onBind(intent));
            }
        }
        idle();
        return this;
    }

    /** Stops the services and forgets the database of this run. */
    public void shutdown() throws Exception {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        Field instance = NearbyDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        NearbyDatabase database = (NearbyDatabase) instance.get(null);
        if (database != null) {
            database.close();
        }
        instance.set(null, null);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread until the condition holds, while background tasks finish. */
    public static void waitFor(BooleanSupplier condition) {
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
