/*
 * Drives the app inside Robolectric through a Device helper and checks three behaviours end to
 * end. The first is the watchdog marking people gone and posting a summary notification. The
 * second is the notifications screen listing events newest first and marking them read. The third
 * is a Bluetooth off and on cycle stopping and restarting advertising and scanning. Each test
 * seeds the person and notification tables through the app's content resolver, lets the services
 * run, then reads the same tables back through cursors. People are always looked up by the Base64
 * form of their MAC text.
 */
package android.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.nearby.model.BlockedPerson;
import android.nearby.provider.data.PersonContract;
import android.nearby.provider.data.PersonCursor;
import android.nearby.provider.data.PersonSelection;
import android.nearby.provider.data.PersonValuesBuilder;
import android.nearby.provider.notification.NotificationColumns;
import android.nearby.provider.notification.NotificationCursor;
import android.nearby.provider.notification.NotificationSelection;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;

/** People coming and going, and the notifications about them. */
@RunWith(RobolectricTestRunner.class)
public class PresenceTest {

    /**
     * JUnit builds a new instance for each test method, so every test gets its own Device, and the
     * manager below belongs to that Device's app.
     */
    private final Device device = new Device();

    private final NotificationManager notifications =
            (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);

    @After
    public void tearDown() throws Exception {
        // Runs after every test, whether it passed or failed, so services started by one test
        // don't keep running into the next.
        device.shutdown();
    }

    /**
     * People are stored under this encoded form, which is why person() and the ProfileActivity
     * check both wrap the MAC here. Base64.DEFAULT ends the output with a newline: the 17 bytes of
     * "11:22:33:44:55:01" give 24 characters ending in one "=", then the newline.
     */
    private static String mac(String mac) {
        return Base64.encodeToString(mac.getBytes(), Base64.DEFAULT);
    }

    private PersonCursor person(String mac) {
        PersonCursor cursor = new PersonSelection().whereMacAddressIn(mac(mac)).query(device.app.getContentResolver(),
                PersonContract.PROJECTION, null);
        // If no person has that MAC, moveToFirst returns false and reading a column fails. Callers
        // own the returned cursor.
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * The tests treat Integer.MIN_VALUE here as the mark of someone the app has judged gone.
     */
    private int rssi(String mac) {
        PersonCursor cursor = person(mac);
        int rssi = cursor.getRssi();
        cursor.close();
        return rssi;
    }

    /**
     * Writes all three flags in one update to every row with that MAC, so a call always overwrites
     * earlier settings.
     */
    private void flags(String mac, boolean entry, boolean exit, boolean block) {
        new PersonValuesBuilder().setNotifyOnEntry(entry).setNotifyOnExit(exit).setBlock(block)
                .update(device.app.getContentResolver(), new PersonSelection().whereMacAddressIn(mac(mac)));
    }

    /**
     * Counts matching rows across the whole notification table, read or not. The tests use 0 for
     * entries and 1 for exits.
     */
    private int events(int event) {
        NotificationCursor cursor = new NotificationSelection().query(device.app.getContentResolver(),
                NotificationColumns.PROJECTION, null);
        int count = 0;
        while (cursor.moveToNext()) {
            count += cursor.getEvent() == event ? 1 : 0;
        }
        cursor.close();
        return count;
    }

    @Test
    public void watchdogMarksPeopleGoneAndNotifies() {
        // Turns sound off before the services start, so the notification can later be checked for
        // vibration without sound.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit()
                .putBoolean(device.app.getString(R.string.pref_key_sound), false).apply();
        long now = System.currentTimeMillis();
        // Seen 60 seconds ago with no flags set, so this person should be marked gone without
        // producing any event, as the first assertion after startup checks.
        device.person(Device.profile("11:22:33:44:55:00", "long gone"), -50, now - 60000, false, false, null);
        device.person(Device.profile("11:22:33:44:55:01", "Bob"), -50, now, false, false, null);
        device.person(Device.profile("11:22:33:44:55:02", "Blocked"), -50, now, false, false, null);
        // Both Bob and Blocked ask for entry and exit notifications, but Blocked is also blocked,
        // so when both leave only one exit event is expected.
        flags("11:22:33:44:55:01", true, true, false);
        flags("11:22:33:44:55:02", true, true, true);
        device.startServices();
        Device.waitFor(() -> rssi("11:22:33:44:55:00") == Integer.MIN_VALUE);
        assertEquals(0, events(1));

        // A null selection updates every person, ageing Bob and Blocked to 60 seconds ago so the
        // running watchdog judges them gone as well.
        new PersonValuesBuilder().setCurrentTimeMillis(now - 60000).update(device.app.getContentResolver(), null);
        Device.waitFor(() -> rssi("11:22:33:44:55:01") == Integer.MIN_VALUE && rssi("11:22:33:44:55:02")
                == Integer.MIN_VALUE);
        Device.waitFor(() -> shadowOf(notifications).getNotification(MainService.NotificationWatchDog.notificationId)
                != null);
        assertEquals(1, events(1));
        Notification notification = shadowOf(notifications).getNotification(
                MainService.NotificationWatchDog.notificationId);
        // The count of 1 is Bob alone, which also shows that the blocked person's exit was not
        // counted.
        assertEquals(device.app.getString(R.string.new_notifications_format, 1),
                notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);
        assertEquals(Notification.DEFAULT_VIBRATE, notification.defaults & Notification.DEFAULT_VIBRATE);

        // Hearing Bob again with a stronger signal should record exactly one entry event.
        device.hear(Device.profile("11:22:33:44:55:01", "Bob"), -40);
        assertEquals(1, events(0));
    }

    @Test
    public void notificationsScreenListsMarksReadAndOpensTheProfile() {
        long now = System.currentTimeMillis();
        device.person(Device.profile("11:22:33:44:55:01", "Bob"), -50, now, false, false, "Bob");
        device.person(Device.profile("11:22:33:44:55:02", "Ann"), -50, now, false, false, null);
        // Seeds one row per person. For i = 1, Bob gets an entry (event 0) at now + 1; for i = 2,
        // the second person gets an exit (event 1) at now + 2. Both rows are already read by
        // WatchDog.
        for (int i = 1; i <= 2; i++) {
            ContentValues values = new ContentValues();
            values.put("person_id", person("11:22:33:44:55:0" + i).getId());
            values.put("event", i - 1);
            values.put("notification__current_time_millis", now + i);
            values.put("reader", "WatchDog");
            device.app.getContentResolver().insert(NotificationColumns.CONTENT_URI, values);
        }
        // Posts an empty notification under the watchdog's id, so the check below can show that
        // opening the screen removes it.
        notifications.notify(MainService.NotificationWatchDog.notificationId, new Notification());

        NotificationsActivity activity = Robolectric.buildActivity(NotificationsActivity.class).setup().get();
        RecyclerView list = Screens.waitForList(activity, 2);
        // Newest first: the exit at now + 2 is on top and shows the MAC rather than a name, and
        // Bob's entry at now + 1 comes second.
        assertTrue(Screens.rows(list).get(0).containsAll(Arrays.asList("11:22:33:44:55:02",
                activity.getString(R.string.event_exit))));
        assertTrue(Screens.rows(list).get(1).containsAll(Arrays.asList("Bob", activity.getString(R.string.event_entry))));
        assertNull(shadowOf(notifications).getNotification(MainService.NotificationWatchDog.notificationId));
        // Opening the screen re-marks both rows as read by NotificationsActivity.
        assertEquals(2, new NotificationSelection().whereReaderIn("NotificationsActivity")
                .query(device.app.getContentResolver(), NotificationColumns.PROJECTION, null).getCount());

        // Inserted while the screen is open and without a reader; waiting for three rows checks
        // that the list follows changes to the table.
        ContentValues values = new ContentValues();
        values.put("person_id", person("11:22:33:44:55:01").getId());
        values.put("event", 1);
        values.put("notification__current_time_millis", now + 3);
        device.app.getContentResolver().insert(NotificationColumns.CONTENT_URI, values);
        list = Screens.waitForList(activity, 3);

        // Row 0 is now Bob's exit at now + 3, so the profile that opens should carry Bob's encoded
        // MAC.
        Screens.tapItem(list, 0);
        ProfileActivity profile = Screens.next(activity, ProfileActivity.class);
        assertEquals(mac("11:22:33:44:55:01"), ((BlockedPerson) profile.getIntent().getSerializableExtra(
                BlockedPerson.class.getName())).getMacAddress());
    }

    @Test
    public void bluetoothOffReleasesAndOnRestarts() {
        device.startServices();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Starting the services puts advertising data on the air, as recorded by
        // RecordingAdvertiser.
        assertNotNull(RecordingAdvertiser.onAir);

        // TURNING_OFF alone, before any STATE_OFF, must already stop advertising and remove every
        // scan callback.
        device.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.STATE_TURNING_OFF));
        Device.idle();
        assertNull(RecordingAdvertiser.onAir);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());

        device.app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.STATE_ON));
        Device.idle();
        // The restart is not immediate: main-looper time is advanced by 2 seconds before checking.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNotNull(RecordingAdvertiser.onAir);
        // Exactly one callback, so turning Bluetooth on again does not register a second scan.
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
    }
}
