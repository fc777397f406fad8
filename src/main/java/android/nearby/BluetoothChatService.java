/*
 * Keeps a Bluetooth chat connection running in the background and passes its events to whichever
 * bound activity has set a ChatListener. A BluetoothChatController sends messages to
 * IncomingHandler for state changes, sent and received bytes, and the peer address. The handler
 * updates the service's state and connected address, calls the listener, saves each message
 * through the content provider, and shows a notification for incoming text while chat is in the
 * background. A broadcast receiver stops the controller when Bluetooth turns off and rebuilds it
 * when Bluetooth comes on, alongside the setup in onCreate and teardown in onDestroy. Each person
 * lookup runs in a ContextAsyncTask keyed by the Base64 form of the peer address.
 */
package android.nearby;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.nearby.provider.chat.ChatContentValues;
import android.nearby.provider.data.PersonCursor;
import android.nearby.provider.data.PersonSelection;
import android.nearby.util.ContextAsyncTask;
import android.net.Uri;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Base64;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;

/**
 * 
 * <b>功能描述：</b>蓝牙聊天服务
 */

// 包含一个BluetoothChatController实例，在Activity之间共享
public class BluetoothChatService extends Service
{
    // Unique Notification Identifier
    public static final int NOTIFICATION_ID = "BluetoothChatService".hashCode();

    /**
     * Callbacks the service makes on the main thread from IncomingHandler and setState; a bound
     * activity registers one through setListener.
     */
    public interface ChatListener
    {
        /**
         * Called when the service state moves to 1, which setState reaches on the controller's
         * connecting state.
         */
        void onListen();
        
        void onConnected(String peerAddress);
        
        void onDisconnected();
        
        void onMessageReceived(String peerAddress, String message);
        
        void onMessageSent(String peerAddress, String message);
    }
    
    /**
     * The single registered listener; stopConnectionManager clears it, so callbacks stop until
     * setListener is called again.
     */
    private ChatListener listener;
    
    /**
     * Address of the current peer as converted by Native.getMac in message 4; reset to null when
     * the controller reports listen or none.
     */
    private String connectedAddress = null;

    // Local Bluetooth adapter
    private BluetoothAdapter bluetoothAdapter = null;

    // Member object for the chat services
    private BluetoothChatController connectionManager = null;
    
    // 0: stopped, 1: connecting, 2: connected
    private int state = 0;

    /**
     * Ties the controller's life to the adapter: it is stopped as soon as the adapter starts
     * turning off and recreated once the adapter reports STATE_ON, so it never outlives an enabled
     * adapter.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
            {
                // This local state shadows the service's own state field; it holds the adapter's
                // state, and 0 is used if the extra is absent, which matches no case.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state)
                {
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        stopConnectionManager();
                        break;
                        
                    case BluetoothAdapter.STATE_ON:
                        startConnectionManager();
                        break;
                        
                    default:
                        break;
                }
            }
        }
    };
    
    /**
     * Static, and holding the service only weakly, so it keeps no strong reference to the service;
     * any message that arrives after the service has been collected is dropped.
     */
    private static final class IncomingHandler extends Handler
    {
        private WeakReference<BluetoothChatService> serviceRef;
        
        public IncomingHandler(final BluetoothChatService service)
        {
            serviceRef = new WeakReference<BluetoothChatService>(service);
        }
        
        @Override
        public void handleMessage(Message msg)
        {
            // A null result means the service is already gone, and the message is ignored.
            BluetoothChatService service = serviceRef.get();
            
            if (null == service)
            {
                return;
            }
            
            ChatListener listener = service.getListener();
            
            // The what codes are 1 for a state change, 2 for bytes read, 3 for bytes written, 4
            // for the peer address and 5 for a toast text.
            switch (msg.what)
            {
                // connection state changed
                case 1:
                    logMessage("MESSAGE_STATE_CHANGE: " + msg.arg1);
                    switch (msg.arg1)
                    {
                        // connected
                        case BluetoothChatController.STATE_CONNECTED:
                            // setState notifies onConnected with the address stored by message 4,
                            // so that message must come first for the listener and the block check
                            // to see the peer.
                            service.setState(2);
                            // Checked on each new connection, so a blocked or disallowed peer is
                            // dropped right after it connects.
                            service.disconnectIfNotAllowed(service.getConnectedAddress());
                            break;
                            
                        // connecting
                        case BluetoothChatController.STATE_CONNECTING:
                            service.setState(1);
                            break;
                            
                        case BluetoothChatController.STATE_LISTEN:
                            /* FALL THROUGH */
                        case BluetoothChatController.STATE_NONE:
                            // Listen and none both count as stopped. The address is cleared after
                            // setState, so onDisconnected fires while the old address is still
                            // stored.
                            service.setState(0);
                            service.setConnectedAddress(null);
                            break;
                            
                        default:
                            break;
                    }
                    break;
                    
                // message written
                case 3:
                    // The written buffer is turned into text as a whole, unlike the read case,
                    // which uses a byte count.
                    byte[] writeBuf = (byte[]) msg.obj;
                    // construct a string from the buffer
                    String writeMessage = new String(writeBuf);
                    if (null != listener)
                    {
                        listener.onMessageSent(service.getConnectedAddress(), writeMessage);
                    }
                    // Outgoing text is stored with received set to false, under the currently
                    // connected address.
                    service.saveMessage(service.getConnectedAddress(), writeMessage, false);
                    break;
                    
                // message read
                case 2:
                    byte[] readBuf = (byte[]) msg.obj;
                    // construct a string from the valid bytes in the buffer
                    String readMessage = new String(readBuf, 0, msg.arg1);
                    if (null != listener)
                    {
                        listener.onMessageReceived(service.getConnectedAddress(), readMessage);
                    }
                    service.saveMessage(service.getConnectedAddress(), readMessage, true);
                    // A notification is shown only while the chat screen is not in front. The
                    // message is saved either way.
                    if (((NearbyApplication) service.getApplication()).isChatInBackground())
                    {
                        service.showChatNotification(service.getConnectedAddress(), readMessage);
                    }
                    break;
                    
                // connected device address
                case 4:
                    // save the connected device's address
                    String deviceAddress = Native.getMac(service.getApplicationContext(), msg.getData().getString(
                        "device_address").toLowerCase());
                    // The address is lower-cased before Native.getMac, and the converted value is
                    // what the whole service uses as the peer address from here on.
                    logMessage(service.getString(R.string.title_connected_to, deviceAddress));
                    service.setConnectedAddress(deviceAddress);
                    break;
                    
                // toast
                case 5:
                    logMessage(msg.getData().getString("toast"));
                    break;
                    
                default:
                    break;
            }
        }
    }
    
    private static void logMessage(String message)
    {
    }
    
    /**
     * Only real changes are acted on: calling setState(2) twice sends onConnected once. The
     * listener hears of the change before the field is updated. Any value outside 0, 1 and 2 is
     * stored without a callback.
     */
    private void setState(int state)
    {
        if (this.state != state)
        {
            if (null != listener)
            {
                switch (state)
                {
                    case 2:
                        listener.onConnected(getConnectedAddress());
                        break;
                        
                    case 1:
                        listener.onListen();
                        break;
                        
                    case 0:
                        listener.onDisconnected();
                        break;
                }
            }

            this.state = state;
        }
    }
    
    private void setConnectedAddress(String connectedAddress)
    {
        this.connectedAddress = connectedAddress;
    }
    
    /**
     * The allow-nearby preference defaults to true. When it is on, a peer is dropped only if a
     * stored person with that address is blocked; unknown peers stay. When it is off, a peer stays
     * only if a stored person is a favorite and not blocked, so unknown peers are dropped too.
     * Dropping means restartConnection, so the controller goes back to waiting for a connection.
     */
    private void disconnectIfNotAllowed(final String deviceAddress)
    {
        SharedPreferences sharedPreferences = PreferenceManager
            .getDefaultSharedPreferences(getApplicationContext());
        boolean allowPeopleNearbyToChatWithMeEnabled = sharedPreferences.getBoolean(
            getString(R.string.pref_key_allow_people_nearby_chat_with_me), true);
        
        if (allowPeopleNearbyToChatWithMeEnabled)
        {
            new ContextAsyncTask<Void, Void, Boolean, Context>(
                getApplicationContext())
            {
                @Override
                protected Boolean doInBackground(Context context,
                    Void... params)
                {
                    boolean allowPeopleNearbyToChatWithMe = true;
                    
                    PersonSelection personSelection = new PersonSelection();
                    // Person rows are matched on the Base64 form of the address bytes, the same
                    // encoding saveMessage writes, so lookups and stored rows agree.
                    personSelection.whereMacAddressIn(new String[] { Base64.encodeToString(deviceAddress.getBytes(),
                        Base64.DEFAULT) });
                    PersonCursor personCursor = personSelection.query(context.getContentResolver(),
                        new String[] { "block" }, null);
                    // Only the first matching row is checked, and a missing row leaves the peer
                    // allowed.
                    if (personCursor.moveToNext())
                    {
                        if (personCursor.isBlock())
                        {
                            allowPeopleNearbyToChatWithMe = false;
                        }
                    }
                    personCursor.close();
                    
                    return allowPeopleNearbyToChatWithMe;
                }
                
                @Override
                protected void onPostExecute(Context context,
                    Boolean allowPeopleNearbyToChatWithMe)
                {
                    if (!allowPeopleNearbyToChatWithMe)
                    {
                        restartConnection();
                    }
                }
            }.execute();
        }
        else
        {
            new ContextAsyncTask<Void, Void, Boolean, Context>(
                getApplicationContext())
            {
                @Override
                protected Boolean doInBackground(Context context,
                    Void... params)
                {
                    boolean shouldDisconnect = false;
                    
                    PersonSelection personSelection = new PersonSelection();
                    personSelection.whereMacAddressIn(new String[] { Base64.encodeToString(deviceAddress.getBytes(),
                        Base64.DEFAULT) });
                    PersonCursor personCursor = personSelection.query(context.getContentResolver(), new String[] {
                        "favorite", "block" }, null);
                    if (personCursor.moveToNext())
                    {
                        // Example: a stored person who is a favorite and blocked gives true,
                        // because a block wins over favorite.
                        if (!personCursor.isFavorite() || personCursor.isBlock())
                        {
                            shouldDisconnect = true;
                        }
                    }
                    else
                    {
                        shouldDisconnect = true;
                    }
                    personCursor.close();
                    
                    return shouldDisconnect;
                }
                
                @Override
                protected void onPostExecute(Context context,
                    Boolean shouldDisconnect)
                {
                    if (shouldDisconnect)
                    {
                        restartConnection();
                    }
                }
            }.execute();
        }
    }
    
    /**
     * Resets the state to 0 first, which sends onDisconnected if the state was not already 0. It
     * looks up the adapter if none is cached. A controller is created only if Bluetooth is enabled
     * and no controller exists, so repeated calls never start a second one.
     */
    private void startConnectionManager()
    {
        // 当蓝牙关闭时，会停止Connection Manager
        setState(0);
        
        if (null == bluetoothAdapter)
        {
            bluetoothAdapter = ((BluetoothManager) getSystemService(BLUETOOTH_SERVICE)).getAdapter();
        }
        
        if (null != bluetoothAdapter && bluetoothAdapter.isEnabled() && null == connectionManager)
        {
            connectionManager = new BluetoothChatController(getApplicationContext(), new IncomingHandler(this));
            connectionManager.start();
        }
    }
    
    /**
     * Skips stop when the controller already reports STATE_NONE, then drops the adapter,
     * controller and listener references. A later startConnectionManager builds a fresh
     * controller.
     */
    private void stopConnectionManager()
    {
        if (null != connectionManager && BluetoothChatController.STATE_NONE != connectionManager.getState())
        {
            connectionManager.stop();
        }
        
        listener = null;
        bluetoothAdapter = null;
        connectionManager = null;
    }
    
    private ChatListener getListener()
    {
        return listener;
    }
    
    public String getConnectedAddress()
    {
        return connectedAddress;
    }
    
    public void setListener(ChatListener listener)
    {
        this.listener = listener;
    }
    
    /**
     * Sends a message.
     * 
     * @param message A string of text to send.
     */
    public void sendMessage(String message, TextView textView)
    {
        // Check that we're actually connected before trying anything
        if (null == connectionManager || BluetoothChatController.STATE_CONNECTED != connectionManager.getState())
        {
            // No write is attempted unless the controller reports a live connection; the text
            // field keeps its contents in this case.
            Toast.makeText(getApplicationContext(), R.string.not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        
        // Check that there's actually something to send
        if (message.length() > 0)
        {
            // Get the message bytes and tell the connection manager to write
            byte[] send = message.getBytes();
            // Empty messages are not sent. The field is cleared only after write is called, so the
            // text remains if this method returns early.
            connectionManager.write(send);
            
            // Reset out string buffer to zero and clear the edit text field
            textView.setText("");
        }
    }
    
    /**
     * Looks up the peer's alias and avatar, then posts one notification under NOTIFICATION_ID, so
     * a newer message replaces the older one. Tapping it opens the chat activity with the sender's
     * address.
     */
    public void showChatNotification(String deviceAddress, String message)
    {
        final Context context = getApplicationContext();
        
        // Starts from all defaults, then sets or clears the sound and vibrate bits from the two
        // preferences, each of which defaults to on.
        int defaults = Notification.DEFAULT_ALL;
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        if (sharedPreferences.getBoolean(context.getString(R.string.pref_key_sound), true))
        {
            defaults |= Notification.DEFAULT_SOUND;
        }
        else
        {
            defaults &= ~Notification.DEFAULT_SOUND;
        }
        if (sharedPreferences.getBoolean(context.getString(R.string.pref_key_vibrate), true))
        {
            defaults |= Notification.DEFAULT_VIBRATE;
        }
        else
        {
            defaults &= ~Notification.DEFAULT_VIBRATE;
        }
        
        Intent intent = new Intent(context, BluetoothChatActivity.class);
        intent.putExtra("target_mac_address", deviceAddress);
        TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);
        // The parent stack puts the chat activity's declared parents under it, so Back from a
        // notification tap leads into the app rather than out of it.
        taskStackBuilder.addParentStack(BluetoothChatActivity.class);
        taskStackBuilder.addNextIntent(intent);
        // FLAG_UPDATE_CURRENT updates the extras of an existing pending intent with request code
        // 0, so the newest sender's address is used.
        final PendingIntent pendingIntent = taskStackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        final int notificationDefaults = defaults;
        
        new ContextAsyncTask<Void, Void, Void, Context>(context)
        {
            // Filled in doInBackground and read in onPostExecute; both are always set by one of
            // the two branches before onPostExecute builds the notification.
            private String title;

            private int iconResId;

            // Crops the avatar to a circle. It paints an opaque disc centred on the bitmap, then
            // draws the image with SRC_IN so only pixels inside the disc remain. For a 96 by 96
            // bitmap the disc has centre (48, 48) and radius 48. The radius uses the width only.
            private Bitmap roundBitmap(Bitmap bitmap)
            {
                Bitmap roundBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(roundBitmap);
                Paint paint = new Paint();

                Rect src = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                Rect dst = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
                paint.setAntiAlias(true);
                canvas.drawARGB(0, 0, 0, 0);
                paint.setColor(0xFF424242);
                canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);

                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
                canvas.drawBitmap(bitmap, src, dst, paint);

                return roundBitmap;
            }

            @Override
            protected Void doInBackground(Context context, Void... params)
            {
                PersonSelection personSelection = new PersonSelection();
                personSelection.whereMacAddressIn(new String[] { Base64.encodeToString(deviceAddress.getBytes(),
                    Base64.DEFAULT) });
                PersonCursor personCursor = personSelection.query(context.getContentResolver(), new String[] {
                    "alias", "advertiser" }, null);
                if (personCursor.moveToNext())
                {
                    // The alias is used when it is not empty; otherwise the address is
                    // upper-cased, so "ab:cd" would show as "AB:CD".
                    title = TextUtils.isEmpty(personCursor.getAlias()) ? deviceAddress.toUpperCase() : personCursor
                        .getAlias();
                    // Avatar enum ordinals start at 0 while drawable names start at 1: ordinal 2
                    // looks up person_avatar_3.
                    iconResId = context.getResources().getIdentifier(
                        "person_avatar_" + (Native.decodeAdvertiser(context, Base64.decode(personCursor.getAdvertiser(), Base64.DEFAULT)).getAvatar().ordinal() + 1), "drawable",
                        context.getPackageName());
                    // getIdentifier returns 0 when no such drawable exists, so the default avatar
                    // is used instead.
                    iconResId = (iconResId != 0) ? iconResId : R.drawable.person_avatar_default;
                }
                else
                {
                    // A sender with no stored person is shown as anonymous with the default
                    // avatar.
                    title = context.getString(R.string.anonymous);
                    iconResId = R.drawable.person_avatar_default;
                }
                personCursor.close();

                return null;
            }

            @Override
            protected void onPostExecute(Context context, Void param)
            {
                Notification.Builder builder = new Notification.Builder(context)
                    .setLargeIcon(roundBitmap(BitmapFactory.decodeResource(context.getResources(), iconResId)))
                    .setSmallIcon(R.drawable.stat_notify_chat)
                    .setContentTitle(title).setContentText(message)
                    .setTicker(message).setAutoCancel(true).setDefaults(notificationDefaults)
                    .setContentIntent(pendingIntent);   
                
                NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(NOTIFICATION_SERVICE);
                
                notificationManager.notify(NOTIFICATION_ID, builder.build());
            }
        }.execute();
    }

    /**
     * Inserts one chat row with the Base64-encoded address and message, the direction flag and the
     * current time. The person id is set only when a stored person matches the address, so
     * messages from unknown peers are saved without one.
     */
    public void saveMessage(String deviceAddress, String message, boolean received)
    {
        new ContextAsyncTask<Void, Void, Uri, Context>(
            getApplicationContext())
        {
            @Override
            protected Uri doInBackground(Context context,
                Void... params)
            {
                PersonSelection personSelection = new PersonSelection();
                personSelection.whereMacAddressIn(new String[] { Base64.encodeToString(deviceAddress.getBytes(),
                    Base64.DEFAULT) });
                PersonCursor personCursor = personSelection.query(context.getContentResolver(), 
                    new String[] { "_id" }, null);
                ChatContentValues chatContentValues = new ChatContentValues();
                if (personCursor.moveToNext())
                {
                    chatContentValues.setPersonId(personCursor.getId());
                }
                personCursor.close();
                chatContentValues.setTargetMacAddress(Base64.encodeToString(deviceAddress.getBytes(), Base64.DEFAULT));
                // Message text is stored Base64-encoded, like the address, and must be decoded
                // when read back.
                chatContentValues.setMessage(Base64.encodeToString(message.getBytes(), Base64.DEFAULT));
                chatContentValues.setReceived(received);
                chatContentValues.setCurrentTimeMillis(System.currentTimeMillis());
                
                return chatContentValues.insert(context.getContentResolver());
            }
        }.execute();
    }
    
    // target和connectedAddress可能大小写不匹配
    public void connectTo(final String address,
        final boolean secure)
    {
        // Does nothing unless Bluetooth is enabled and a controller exists.
        if (null != bluetoothAdapter && bluetoothAdapter.isEnabled() && null != connectionManager)
        {
            // The target address is compared with the stored peer address after Native.getMac and
            // upper-casing, because the two can differ in case. The restart applies only when both
            // are non-empty, they differ, and a connection is live or being made.
            if (!TextUtils.isEmpty(address) && !TextUtils.isEmpty(getConnectedAddress())
                && !address.equals(Native.getMac(getApplicationContext(), getConnectedAddress()).toUpperCase())
                && (BluetoothChatController.STATE_CONNECTED == connectionManager.getState()
                    || BluetoothChatController.STATE_CONNECTING == connectionManager.getState()))
            {
                connectionManager.stop();
                // stop followed by start puts the controller back into listening before the new
                // connection is tried.
                connectionManager.start();
                
                // The connect is delayed 500 ms, and it runs only if the controller has reached
                // listen by then; otherwise the request is dropped.
                new Handler().postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (null != connectionManager && BluetoothChatController.STATE_LISTEN == connectionManager.getState())
                        {
                            BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                            connectionManager.connect(device, secure);
                        }
                    }
                }, 500);
            }
            else if (BluetoothChatController.STATE_LISTEN == connectionManager.getState())
            {
                // With no conflicting connection, a connect starts at once, but only from the
                // listen state; if already connected to the same address, nothing happens.
                BluetoothDevice device = bluetoothAdapter.getRemoteDevice(address);
                connectionManager.connect(device, secure);
            }
        }
    }

    /**
     * Returns 0, 1 or 2 as kept by setState, not the controller's own state constants.
     */
    public int getState()
    {
        return state;
    }

    /**
     * Drops any current peer by stopping the controller and starting it again; with no controller
     * this does nothing.
     */
    public void restartConnection()
    {
        if (null != connectionManager)
        {
            connectionManager.stop();
            connectionManager.start();
        }
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        
        // Registered before the controller starts, so an adapter change during startup is not
        // missed.
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
        
        startConnectionManager();
    }

    // 绑定时
    public class LocalBinder extends Binder
    {
        public BluetoothChatService getService()
        {
            return BluetoothChatService.this;
        }
    }
    
    /**
     * Created on the first bind and reused, so every client gets the same binder and the same
     * service instance.
     */
    private LocalBinder binder;
    
    @Override
    public IBinder onBind(Intent intent)
    {
        if (null == binder)
        {
            binder = new LocalBinder();
        }
        
        return binder;
    }
    
    @Override
    public boolean onUnbind(Intent intent)
    {
        return super.onUnbind(intent);
    }
    
    // 销毁时
    @Override
    public void onDestroy()
    {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION_ID);
        
        // Unregistered before the controller is stopped, so a late Bluetooth broadcast cannot
        // start a new one during teardown.
        unregisterReceiver(stateReceiver);
        
        stopConnectionManager();
        
        super.onDestroy();
    }
}
