/*
 * Drives the Bluetooth chat screen and BluetoothChatService end to end under Robolectric through
 * the shared Device helper. Each test stores the ANN peer as a person, starts the services and
 * opens BluetoothChatActivity with the derived address. It then polls the service state, the
 * socket found in RecordingDevice.lastSocket and the provider's chat table. Messages are sent by
 * filling the edit box and clicking send, and received by feeding bytes into the socket's input
 * stream. tearDown shuts the Device down, so each test starts with no services and a new database.
 */
package android.nearby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.nearby.provider.chat.ChatSelection;
import android.nearby.provider.data.PersonSelection;
import android.nearby.provider.data.PersonValuesBuilder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.time.Duration;

/** Bluetooth chat with a person nearby. */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    private static final String ANN = "11:22:33:44:55:02";

    private final Device device = new Device();

    /**
     * Computed once per test instance from ANN through Native.getMac and upper-cased. It is both
     * the address the chat screen opens with and the one expectDropped connects to.
     */
    private final String annBluetooth = Native.getMac(device.app, ANN).toUpperCase();

    @After
    public void tearDown() throws Exception {
        device.shutdown();
    }

    /**
     * setup runs the activity through create, start and resume with the peer as the mac_address
     * extra; each call gives a new activity instance.
     */
    private ActivityController<BluetoothChatActivity> chat() {
        return Robolectric.buildActivity(BluetoothChatActivity.class, new Intent(device.app,
                BluetoothChatActivity.class).putExtra("mac_address", annBluetooth)).setup();
    }

    private static String subtitle(BluetoothChatActivity chat) {
        CharSequence subtitle = chat.getSupportActionBar().getSubtitle();
        // A missing subtitle yields null, so the waitFor comparisons are simply false instead of
        // throwing.
        return subtitle == null ? null : subtitle.toString();
    }

    private static ListView lines(BluetoothChatActivity chat) {
        return (ListView) chat.findViewById(R.id.in);
    }

    /**
     * Matches by prefix, as in "Me: hello", so whatever follows the message on a line does not
     * matter; list items are cast to String.
     */
    private static boolean shows(BluetoothChatActivity chat, String start) {
        for (int i = 0; i < lines(chat).getCount(); i++) {
            if (((String) lines(chat).getItemAtPosition(i)).startsWith(start)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void chatsWithAPersonAndKeepsTheHistory() throws Exception {
        // Stores the peer with RSSI -50, seen now, neither favorite nor blocked, with the alias
        // the connected subtitle shows.
        device.person(Device.profile(ANN, "Ann here"), -50, System.currentTimeMillis(), false, false, "Ann");
        device.startServices();
        BluetoothChatActivity chat = chat().get();
        // Connecting is asynchronous, so the test polls until the subtitle is the connected-to
        // text built from the alias.
        Device.waitFor(() -> chat.getString(R.string.title_connected_to, "Ann").equals(subtitle(chat)));
        assertTrue(Screens.menu(chat).findItem(R.id.action_disconnect).isVisible());
        assertFalse(Screens.menu(chat).findItem(R.id.action_connect).isVisible());
        // Taken once connected; later steps read what was sent from this socket and write the
        // peer's reply into it.
        BluetoothSocket socket = RecordingDevice.lastSocket;

        EditText out = (EditText) chat.findViewById(R.id.edit_text_out);
        out.setText("hello");
        chat.findViewById(R.id.button_send).performClick();
        // Sending clears the input box at once.
        assertEquals("", out.getText().toString());
        InputStream sent = shadowOf(socket).getOutputStreamSink();
        byte[] bytes = new byte[5];
        // The first five bytes written to the socket are expected to be the message text itself.
        assertEquals(5, sent.read(bytes));
        assertEquals("hello", new String(bytes));
        // Bytes fed to the socket's input stream act as the peer's reply.
        shadowOf(socket).getInputStreamFeeder().write("hi".getBytes());
        Device.waitFor(() -> shows(chat, "Me: hello") && shows(chat, "Ann: hi"));
        // Chat rows are matched by the Base64 form of ANN, the same encoding Device.person stores.
        String target = Base64.encodeToString(ANN.getBytes(), Base64.DEFAULT);
        // Both the sent and the received line are stored, so two rows are expected.
        Device.waitFor(() -> new ChatSelection().whereTargetMacAddressIn(target).query(device.app.getContentResolver(),
                new String[] {"_id"}, null).getCount() == 2);

        // A second chat screen for the same peer shows the two stored lines, so the history
        // outlives the first activity.
        BluetoothChatActivity again = chat().get();
        Device.waitFor(() -> lines(again).getCount() == 2);
        lines(again).getOnItemLongClickListener().onItemLongClick(lines(again), null, 0, 0);
        Screens.tapItem(Screens.dialog().getRecyclerView(), 0);
        ClipboardManager clipboard = (ClipboardManager) device.app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertTrue(clipboard.getText().toString().startsWith("Me: hello"));
        lines(again).getOnItemLongClickListener().onItemLongClick(lines(again), null, 0, 0);
        // Item 1 of the same dialog deletes the line, leaving only the peer's reply.
        Screens.tapItem(Screens.dialog().getRecyclerView(), 1);
        Device.waitFor(() -> lines(again).getCount() == 1 && shows(again, "Ann: hi"));

        // Disconnect finishes the activity, brings the service to state 0 and shows the connect
        // action again.
        shadowOf(again).clickMenuItem(R.id.action_disconnect);
        assertTrue(again.isFinishing());
        Device.waitFor(() -> device.chatService.getState() == 0);
        assertTrue(Screens.menu(again).findItem(R.id.action_connect).isVisible());
    }

    @Test
    public void messageWhileTheChatIsAwayIsNotified() throws Exception {
        device.person(Device.profile(ANN, "Ann here"), -50, System.currentTimeMillis(), false, false, "Ann");
        device.startServices();
        ActivityController<BluetoothChatActivity> chat = chat();
        // This test keeps the controller so it can pause and stop the activity, and it polls for
        // state 2 rather than the subtitle.
        Device.waitFor(() -> device.chatService.getState() == 2);
        // With the chat screen stopped, an incoming message is expected to raise the service's
        // notification.
        chat.pause().stop();
        shadowOf(RecordingDevice.lastSocket).getInputStreamFeeder().write("are you there?".getBytes());
        NotificationManager manager = (NotificationManager) device.app.getSystemService(Context.NOTIFICATION_SERVICE);
        Device.waitFor(() -> shadowOf(manager).getNotification(BluetoothChatService.NOTIFICATION_ID) != null);
        Notification notification = shadowOf(manager).getNotification(BluetoothChatService.NOTIFICATION_ID);
        assertEquals("Ann", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The pending intent saved at least two intents; index 1 carries the raw ANN value as
        // target_mac_address.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntents()[1];
        assertEquals(ANN, opens.getStringExtra("target_mac_address"));
    }

    /**
     * Counts onConnected calls from the listener set in the policy test. This lets expectDropped
     * see a new connection even though the state is already back at 0.
     */
    private int connections;

    /**
     * Waits until a new connection has been counted and the state is 0 again: the peer connected
     * and was dropped.
     */
    private void expectDropped() {
        int before = connections;
        device.chatService.connectTo(annBluetooth, true);
        Device.waitFor(() -> connections > before && device.chatService.getState() == 0);
    }

    @Test
    public void policyDropsBlockedPeopleAndStrangersWhenChatIsClosed() throws Exception {
        // This time the person is stored blocked (the fifth argument is true), so the first
        // expectDropped checks that blocked peers are dropped.
        device.person(Device.profile(ANN, "Ann here"), -50, System.currentTimeMillis(), false, true, "Ann");
        device.startServices();
        device.chatService.setListener(new BluetoothChatService.ChatListener() {
            public void onListen() {
            }

            public void onConnected(String peerAddress) {
                connections++;
            }

            public void onDisconnected() {
            }

            public void onMessageReceived(String peerAddress, String message) {
            }

            public void onMessageSent(String peerAddress, String message) {
            }
        });
        expectDropped();

        // Turning the chat-with-me preference off and unblocking every person leaves the peer
        // unblocked but not a favorite, which is expected to be dropped as well.
        PreferenceManager.getDefaultSharedPreferences(device.app).edit().putBoolean(
                device.app.getString(R.string.pref_key_allow_people_nearby_chat_with_me), false).apply();
        // An empty PersonSelection updates every person row.
        new PersonValuesBuilder().setBlock(false).update(device.app.getContentResolver(), new PersonSelection());
        // Waits until the service is back at state 0 with a socket recorded before trying again.
        Device.waitFor(() -> device.chatService.getState() == 0 && RecordingDevice.lastSocket != null);
        expectDropped();

        // As a favorite the peer stays connected. State 2 is checked again after twenty 10 ms
        // sleeps with looper runs, about 200 ms, so a late drop would still fail the test.
        new PersonValuesBuilder().setFavorite(true).update(device.app.getContentResolver(), new PersonSelection());
        device.chatService.connectTo(annBluetooth, true);
        Device.waitFor(() -> device.chatService.getState() == 2);
        for (int i = 0; i < 20; i++) {
            Thread.sleep(10);
            Device.idle();
        }
        assertEquals(2, device.chatService.getState());
    }

    @Test
    public void chatGoesToTheChosenPeerAndBluetoothOffLeavesItNotConnected() throws Exception {
        String peer = "08:00:00:46:DA:87";
        device.startServices();
        // No person is stored here. Opening the chat with this address connects to it, and the
        // service reports Native.getMac of the lower-cased address.
        BluetoothChatActivity chat = Robolectric.buildActivity(BluetoothChatActivity.class, new Intent(device.app,
                BluetoothChatActivity.class).putExtra("mac_address", peer)).setup().get();
        Device.waitFor(() -> device.chatService.getState() == 2);
        assertEquals(Native.getMac(device.app, peer.toLowerCase()), device.chatService.getConnectedAddress());

        Intent off = new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE,
                BluetoothAdapter.STATE_TURNING_OFF);
        // A connect to ANN is started, then every receiver registered for the state broadcast
        // hears that the adapter is turning off.
        device.chatService.connectTo(annBluetooth, true);
        for (BroadcastReceiver receiver : shadowOf(device.app).getReceiversForIntent(off)) {
            receiver.onReceive(device.app, off);
        }
        // Advances the main looper by a simulated second, so work posted for the turning-off state
        // runs before sending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ((EditText) chat.findViewById(R.id.edit_text_out)).setText("hello");
        chat.findViewById(R.id.button_send).performClick();
        // With no connection left, pressing send shows the not_connected toast.
        assertEquals(chat.getString(R.string.not_connected), ShadowToast.getTextOfLatestToast());
    }
}
