/*
 * Drives ProfileActivity for one stored peer, Ann, through Robolectric. Each test seeds her person
 * row with device.person, starts the services, then opens the profile with a BlockedPerson extra
 * built from the same Base64 key. The helper ann() re-reads her row by that key, so menu clicks
 * and settings edits are checked against the content provider as well as the screen. Each test
 * owns one Device, and tearDown shuts it down so no state carries into the next test.
 */
package android.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nearby.model.Advertiser;
import android.nearby.model.BlockedPerson;
import android.nearby.provider.chat.ChatContentValues;
import android.nearby.provider.chat.ChatCursor;
import android.nearby.provider.chat.ChatSelection;
import android.nearby.provider.data.PersonContract;
import android.nearby.provider.data.PersonCursor;
import android.nearby.provider.data.PersonSelection;
import android.preference.PreferenceScreen;
import android.util.Base64;
import android.view.View;

import com.afollestad.materialdialogs.DialogAction;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Another person's profile, its alias and its entry and exit notifications. */
@RunWith(RobolectricTestRunner.class)
public class OtherProfileTest {

    private final Device device = new Device();

    private final Advertiser ann = Device.profile("11:22:33:44:55:02", "Ann here");

    /**
     * The provider keys people by the Base64 text of the MAC string, not the raw MAC, so every
     * person and chat query here uses this form. Base64.DEFAULT ends the text with a newline, so
     * the same flag must be used wherever a key is built or the keys will not match.
     */
    private final String annMac = Base64.encodeToString(ann.getMacAddress().getBytes(), Base64.DEFAULT);

    @After
    public void tearDown() throws Exception {
        device.shutdown();
    }

    /**
     * Leaves the cursor on the first row so fields can be read at once; on an empty result
     * getCount is zero, and closing the cursor is up to the caller.
     */
    private PersonCursor ann() {
        PersonCursor cursor = new PersonSelection().whereMacAddressIn(annMac).query(device.app.getContentResolver(),
                PersonContract.PROJECTION, null);
        cursor.moveToFirst();
        return cursor;
    }

    /**
     * Seeds the row before startServices and builds the activity from an extra that repeats the
     * rssi. As the tests below assert, Integer.MIN_VALUE gives a profile that offers delete, while
     * -50 gives one that hides it.
     */
    private ProfileActivity open(int rssi) {
        device.person(ann, rssi, System.currentTimeMillis(), false, false, null);
        device.startServices();
        return Robolectric.buildActivity(ProfileActivity.class, new Intent(device.app, ProfileActivity.class)
                .putExtra(BlockedPerson.class.getName(), new BlockedPerson(annMac, null, ann, rssi, 0, false, false,
                        false, false))).setup().get();
    }

    @Test
    public void favoriteBlockAndDeleteChangeThePerson() {
        ProfileActivity profile = open(Integer.MIN_VALUE);
        // A received chat row is stored first, so the delete step below can show that her chats go
        // along with her person row.
        new ChatContentValues().setTargetMacAddress(annMac).setMessage("aGk=").setReceived(true)
                .setCurrentTimeMillis(1).insert(device.app.getContentResolver());
        assertEquals(profile.getString(R.string.profile), profile.getSupportActionBar().getTitle());
        assertTrue(Screens.menu(profile).findItem(R.id.action_delete).isVisible());

        shadowOf(profile).clickMenuItem(R.id.action_favorite);
        // Favorite and block change the view asynchronously, so the test polls for the star and
        // for the hidden send button before it checks the menu and the row.
        Device.waitFor(() -> profile.findViewById(R.id.star_image_view).getVisibility() == View.VISIBLE);
        assertTrue(Screens.menu(profile).findItem(R.id.action_unfavorite).isVisible());
        shadowOf(profile).clickMenuItem(R.id.action_block);
        Device.waitFor(() -> profile.findViewById(R.id.send_message_button).getVisibility() == View.GONE);
        PersonCursor cursor = ann();
        assertTrue(cursor.isFavorite() && cursor.isBlock());
        cursor.close();

        // Delete must leave no person row, no chat row under her key, and a finishing activity.
        shadowOf(profile).clickMenuItem(R.id.action_delete);
        assertEquals(0, ann().getCount());
        ChatCursor chats = new ChatSelection().whereTargetMacAddressIn(annMac).query(device.app.getContentResolver(),
                new String[] {"_id"}, null);
        assertEquals(0, chats.getCount());
        assertTrue(profile.isFinishing());
    }

    @Test
    public void inRangeProfileOffersNoDeleteAndSendsToTheChat() {
        ProfileActivity profile = open(-50);
        assertFalse(Screens.menu(profile).findItem(R.id.action_delete).isVisible());
        profile.findViewById(R.id.send_message_button).performClick();
        Intent intent = shadowOf(profile).getNextStartedActivity();
        assertEquals(BluetoothChatActivity.class.getName(), intent.getComponent().getClassName());
        // The chat is addressed by Native.getMac of her MAC in upper case, not by the Base64 key
        // used in the provider.
        assertEquals(Native.getMac(device.app, ann.getMacAddress()).toUpperCase(), intent.getStringExtra("mac_address"));
    }

    @Test
    public void aliasAndNotificationSwitchesUpdateThePerson() {
        ProfileActivity profile = open(-50);
        shadowOf(profile).clickMenuItem(R.id.action_set_alias_and_notifications);
        AliasAndNotificationsSettingsActivity settings = Screens.next(profile,
                AliasAndNotificationsSettingsActivity.class);
        Device.idle();
        AliasAndNotificationsSettingsActivity.SettingsFragment fragment =
                (AliasAndNotificationsSettingsActivity.SettingsFragment) settings.getFragmentManager()
                        .findFragmentById(android.R.id.content);
        PreferenceScreen screen = fragment.getPreferenceScreen();

        // Positions 0, 1 and 2 of the preference screen are the alias, entry and exit items. The
        // alias dialog is confirmed before the two switches are toggled, and each toggle turns its
        // flag on.
        screen.onItemClick(null, null, 0, 0);
        Screens.dialog().getInputEditText().setText("Annie");
        Screens.dialog().getActionButton(DialogAction.POSITIVE).performClick();
        screen.onItemClick(null, null, 1, 0);
        screen.onItemClick(null, null, 2, 0);
        // Polling the alias summary waits until the change has reached the fragment, and only then
        // is the row read.
        Device.waitFor(() -> "Annie".equals(fragment.findPreference("alias").getSummary()));

        PersonCursor cursor = ann();
        assertEquals("Annie", cursor.getAlias());
        assertTrue(cursor.isNotifyOnEntry() && cursor.isNotifyOnExit());
        cursor.close();
        // Hands the settings result back to the profile by hand, because Robolectric does not
        // deliver activity results itself; the profile then shows the alias and the notifications
        // icon.
        shadowOf(profile).receiveResult(shadowOf(profile).peekNextStartedActivityForResult().intent,
                shadowOf(settings).getResultCode(), null);
        Device.waitFor(() -> Screens.withText(profile.getWindow().getDecorView(), "Annie") != null);
        assertEquals(View.VISIBLE, profile.findViewById(R.id.notifications_on_image_view).getVisibility());
    }
}
