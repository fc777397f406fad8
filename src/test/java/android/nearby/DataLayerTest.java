/*
 * Exercises the app's content provider through the generated selection, cursor and values classes
 * on a new database per test. person() inserts a person through Device and reads its id back by
 * Base64 MAC. The chat and notification rows are built on those ids. The tests check joins from
 * chat rows to person columns and deletes that cascade. They also check matching a null reader, an
 * ordered query and how many change notifications an observer receives.
 */
package android.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.ContentObserver;
import android.nearby.provider.chat.ChatColumns;
import android.nearby.provider.chat.ChatContentValues;
import android.nearby.provider.chat.ChatCursor;
import android.nearby.provider.chat.ChatSelection;
import android.nearby.provider.data.PersonContract;
import android.nearby.provider.data.PersonCursor;
import android.nearby.provider.data.PersonSelection;
import android.nearby.provider.data.PersonValuesBuilder;
import android.nearby.provider.notification.NotificationColumns;
import android.nearby.provider.notification.NotificationContentValues;
import android.nearby.provider.notification.NotificationCursor;
import android.nearby.provider.notification.NotificationSelection;
import android.net.Uri;
import android.os.Handler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The provider, its selections and its change notifications. */
@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {

    private final Device device = new Device();

    private final ContentResolver resolver = device.app.getContentResolver();

    private int changes;

    @After
    public void tearDown() throws Exception {
        device.shutdown();
    }

    /**
     * Looks the row up with the same Base64 encoding Device.person stores, so the lookup matches
     * the stored MAC.
     */
    private long person(String mac) {
        device.person(Device.profile(mac, "x"), -50, 1000, false, false, null);
        PersonCursor cursor = new PersonSelection().whereMacAddressIn(
                android.util.Base64.encodeToString(mac.getBytes(), android.util.Base64.DEFAULT)).query(resolver,
                new String[] {"_id"}, null);
        cursor.moveToFirst();
        long id = cursor.getId();
        cursor.close();
        return id;
    }

    @Test
    public void tablesJoinAndCascade() {
        long bob = person("11:22:33:44:55:01");
        long ann = person("11:22:33:44:55:02");
        ContentValues[] chats = new ContentValues[2];
        for (int i = 0; i < 2; i++) {
            // Chat 0 belongs to the first person with target m0, chat 1 to the second with target
            // m1, at times 0 and 1.
            chats[i] = new ChatContentValues().setPersonId(i == 0 ? bob : ann).setTargetMacAddress("m" + i)
                    .setMessage("hi").setReceived(false).setCurrentTimeMillis(i).getValues();
        }
        assertEquals(2, resolver.bulkInsert(ChatColumns.CONTENT_URI, chats));
        // Both persons have time 1000, are not favorite and have RSSI -50, so this chained
        // selection matches both and sets the alias on each; -60 in the list matches nobody.
        new PersonValuesBuilder().setAlias("Ann").update(resolver, new PersonSelection().whereCurrentTimeMillis(1000)
                .and().whereFavorite(false).and().whereRssiIn(-50, -60));

        // A chat query can project alias, a person column, so the chat row is joined to its
        // person.
        ChatCursor cursor = new ChatSelection().whereTargetMacAddressIn("m1").query(resolver,
                new String[] {"_id", "alias", "message"}, null);
        cursor.moveToFirst();
        long chatId = cursor.getId();
        assertEquals("Ann", cursor.getAlias());
        cursor.close();
        cursor = new ChatSelection().whereIdIn(chatId).query(resolver, new String[] {"_id", "person_id"}, null);
        cursor.moveToFirst();
        assertEquals(ann, (long) cursor.getPersonId());
        cursor.close();

        // Deleting the second person by appended id removes one person row, and its chat row goes
        // too, leaving only chat m0.
        Uri annUri = Uri.withAppendedPath(PersonContract.CONTENT_URI, String.valueOf(ann));
        assertEquals(1, resolver.delete(annUri, null, null));
        assertEquals(1, new ChatSelection().query(resolver, new String[] {"_id"}, null).getCount());
        // Of m0 and m1 only m0 is left, so the delete count is 1.
        assertEquals(1, new ChatSelection().whereTargetMacAddressIn("m0", "m1").delete(resolver));
    }

    @Test
    public void nullSelectsUnreadNotificationsAndObserversHearChanges() {
        // With notifyForDescendants false, only notifications for this exact URI are counted.
        ContentObserver observer = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                changes++;
            }
        };
        resolver.registerContentObserver(NotificationColumns.CONTENT_URI, false, observer);
        long bob = person("11:22:33:44:55:01");
        for (int event = 0; event < 2; event++) {
            ContentValues values = new ContentValues();
            values.put("person_id", bob);
            values.put("event", event);
            // Raw column names are used here; the event number doubles as the time, so event 1 is
            // the newer row.
            values.put("notification__current_time_millis", event);
            resolver.insert(NotificationColumns.CONTENT_URI, values);
        }
        // An array holding null selects rows whose reader is null. The ANDed clause repeats the
        // same condition, so both inserted rows get reader "me".
        new NotificationContentValues().setReader("me").update(resolver, new NotificationSelection().whereReaderIn(
                new String[] {null}).and().whereReaderIn(new String[] {null}));
        // No row with a null reader is left after the update.
        assertEquals(0, new NotificationSelection().whereReaderIn(new String[] {null}).query(resolver,
                NotificationColumns.PROJECTION, null).getCount());

        NotificationCursor cursor = new NotificationSelection().whereReaderIn("me").query(resolver,
                new String[] {"_id", "mac_address", "event"}, "notification__current_time_millis DESC");
        // Sorted newest first, the first row is event 1, the second insert; the test expects its
        // _id to be 2 in the new table.
        cursor.moveToFirst();
        assertEquals(1, cursor.getEvent());
        assertEquals(2, cursor.getLong(0));
        cursor.close();
        Device.idle();
        // Three changes are expected, two inserts and one update, with the queries adding none.
        // idle runs the main looper so the observer's Handler has delivered them.
        assertEquals(3, changes);
        // The test expects getType to return null for this path.
        assertNull(resolver.getType(Uri.parse("content://cache.wind.android.nearby.provider/other")));
        resolver.unregisterContentObserver(observer);
    }
}
