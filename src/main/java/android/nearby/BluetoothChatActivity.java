/*
 * Runs a Bluetooth chat screen: it binds to BluetoothChatService, registers itself as the
 * service's ChatListener, and mirrors the service's connection state in the toolbar subtitle and
 * options menu. The peer comes from the launching intent's "mac_address" or "target_mac_address"
 * extra, which connectToTarget, loadHistory, onPrepareOptionsMenu and the delete action each
 * validate the same way, trying "mac_address" first. Chat history is read from the chat content
 * provider in background tasks and shown as formatted strings in messageAdapter, and long-press
 * delete maps a list position back to a provider row by repeating the same time-ordered query. A
 * connectivity receiver adds or removes a banner ad, and a Bluetooth state receiver closes the
 * screen when the adapter turns off.
 */
package android.nearby;

import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.nearby.provider.chat.ChatCursor;
import android.nearby.provider.chat.ChatSelection;
import android.nearby.provider.data.PersonCursor;
import android.nearby.provider.data.PersonSelection;
import android.nearby.util.ContextAsyncTask;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.HapticFeedbackConstants;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements ChatListener so the bound service can push connection events and messages here, and
 * OnItemLongClickListener for the copy/delete dialog on message rows.
 */
public class BluetoothChatActivity extends ActionBarActivity implements BluetoothChatService.ChatListener, AdapterView.OnItemLongClickListener {

    /**
     * Holds display strings only; onItemLongClick treats a position here as the index of a row in
     * the chat query ordered by chat__current_time_millis ascending, so the list order must follow
     * that query.
     */
    private ArrayAdapter<String> messageAdapter;
    /**
     * Projection shared by loadMessages and the delete lookup, so both walk the same rows in the
     * same order.
     */
    private static final String[] messageColumns = {
            "_id", "alias", "person_id", "target_mac_address", "message", "received", "chat__current_time_millis"
    };

    /**
     * Set in onCreate; null means the device has no Bluetooth adapter, which onDestroy uses to
     * tell whether networkReceiver was registered.
     */
    private BluetoothAdapter bluetoothAdapter;

    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder service) {

            // The cast holds only because the service hands back its in-process LocalBinder.
            BluetoothChatService.LocalBinder binder = (BluetoothChatService.LocalBinder) service;
            chatService = binder.getService();

            if (chatService != null) {
                // From here on, later connection changes and messages reach this activity through
                // the ChatListener callbacks.
                chatService.setListener(BluetoothChatActivity.this);

                // The listener has only just been set, so the state the service already had is
                // read once here; 0 shows not connected, 1 connecting, and 2 is the connected
                // state used throughout this class.
                switch (chatService.getState()) {
                    case 0:
                        showSubtitle(R.string.title_not_connected);
                        break;
                    case 1:
                        showSubtitle(R.string.title_connecting);
                        break;
                    case 2:
                        showConnectedTitle(chatService.getConnectedAddress());
                        // onConnected will not fire for a connection that already existed, so
                        // history is loaded here instead.
                        loadHistory();
                        break;
                    default:
                        break;
                }

                // onPrepareOptionsMenu does nothing while chatService is null, so the menu is
                // rebuilt now that it is set.
                invalidateOptionsMenu();

                // Connects on its own only when target_mac_address is absent or empty;
                // connectToTarget then needs a valid mac_address or it finishes the activity. With
                // target_mac_address present, connecting waits for the connect action or a
                // STATE_ON broadcast.
                if (TextUtils.isEmpty(getIntent().getStringExtra("target_mac_address"))) {
                    connectToTarget();
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Every use of chatService in this class checks for null because of this reset.
            chatService = null;
        }
    };

    private BluetoothChatService chatService;

    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {

                // A missing extra yields 0, which matches neither case below and is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
                switch (state) {
                    case BluetoothAdapter.STATE_OFF:
                        finish();
                        break;
                    case BluetoothAdapter.STATE_ON:
                        // After Bluetooth turns on, waits 1000 ms and then calls connectToTarget
                        // on the main looper, the thread this receiver runs on.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                connectToTarget();
                            }
                        }, 1000);
                        break;
                    default:
                        break;
                }
            }

        }
    };

    private void showSubtitle(int resId) {
        getSupportActionBar().setSubtitle(resId);
    }

    private void showSubtitle(CharSequence subTitle) {
        getSupportActionBar().setSubtitle(subTitle);
    }

    /**
     * toDevice is true for messages received from the peer (onMessageReceived) and false for ones
     * this device sent. Received messages need the peer's alias, which is looked up off the main
     * thread; the person table is matched on the Base64 form of the MAC string's bytes, and
     * Base64.DEFAULT ends the encoding with a line break, so stored keys must use the same flag.
     */
    private void addMessage(final String macAddress, final String message, boolean toDevice) {
        if (toDevice) {
            new ContextAsyncTask<Void, Void, String, Context>(BluetoothChatActivity.this) {
                @Override
                protected String doInBackground(Context context, Void... p) {

                    String alias = context.getString(R.string.anonymous);

                    PersonSelection where = new PersonSelection();
                    where.whereMacAddressIn(new String[]{Base64.encodeToString(macAddress.getBytes(), Base64.DEFAULT)});

                    PersonCursor cursor = where.query(context.getContentResolver(), new String[]{ "alias" }, null);
                    // Only the first matching person is used: no row leaves the anonymous label,
                    // and a row with an empty alias shows the upper-cased MAC instead.
                    if (cursor.moveToNext()) {
                        alias = TextUtils.isEmpty(cursor.getAlias()) ? macAddress.toUpperCase() : cursor.getAlias();
                    }
                    cursor.close();

                    return alias;
                }

                @Override
                protected void onPostExecute(Context context, String alias) {
                    // The message is added only if the service still reports state 2 when the
                    // lookup finishes; otherwise it is not added here.
                    if (chatService != null && chatService.getState() == 2) {
                        messageAdapter.add(getString(R.string.target, alias, message, SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(System.currentTimeMillis())));
                    }
                }
            }.execute();

        } else {

            // Sent messages need no lookup and are appended at once, stamped with the current
            // time.
            messageAdapter.add(getString(R.string.me, message, SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(System.currentTimeMillis())));

        }
    }

    private TextView.OnEditorActionListener editorListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
            // A hardware Enter arrives as IME_NULL with both a down and an up event; only the up
            // sends, so one key press sends once, while IME_ACTION_DONE sends directly.
            if ((actionId == EditorInfo.IME_NULL && event.getAction() == KeyEvent.ACTION_UP) || (actionId == EditorInfo.IME_ACTION_DONE)) {
                String message = view.getText().toString();
                if (chatService != null) {
                    chatService.sendMessage(message, view);
                }
            }
            log("END onEditorAction");
            // Returns true for every action, so the editor's default handling never runs for any
            // of them.
            return true;
        }
    };

    /**
     * Same alias lookup as addMessage; the subtitle is only changed if the connection is still up
     * when the query returns.
     */
    private void showConnectedTitle(final String macAddress) {
        new ContextAsyncTask<Void, Void, String, Context>(this) {
            @Override
            protected String doInBackground(Context context, Void... params) {

                String alias = context.getString(R.string.anonymous);

                PersonSelection where = new PersonSelection();
                where.whereMacAddressIn(new String[]{Base64.encodeToString(macAddress.getBytes(), Base64.DEFAULT)});

                PersonCursor cursor = where.query(context.getContentResolver(), new String[]{ "alias" }, null);
                if (cursor.moveToNext()) {
                    alias = TextUtils.isEmpty(cursor.getAlias()) ? macAddress.toUpperCase() : cursor.getAlias();
                }
                cursor.close();

                return alias;
            }

            @Override
            protected void onPostExecute(Context context, String alias) {
                if (chatService != null && chatService.getState() == 2) {
                    showSubtitle(getString(R.string.title_connected_to, alias));
                }
            }
        }.execute();
    }

    /**
     * Replaces the whole list with the stored history for one address, sorted by
     * chat__current_time_millis ascending; the delete path relies on this exact order.
     */
    private void loadMessages(final String macAddress) {

        new ContextAsyncTask<Void, Void, String[], Context>(this) {
            @Override
            protected void onPostExecute(Context context, String[] messages) {
                messageAdapter.clear();
                messageAdapter.addAll(messages);
            }

            @Override
            protected String[] doInBackground(Context context, Void... params) {
                List<String> messages = new ArrayList<String>();

                ChatSelection chatSelection = new ChatSelection();
                // Chat rows are keyed by the Base64 form of the address bytes, the same encoding
                // used for the person lookups.
                chatSelection.whereTargetMacAddressIn(Base64.encodeToString(macAddress.getBytes(), Base64.DEFAULT));

                ChatCursor cursor = chatSelection.query(context.getContentResolver(), messageColumns, "chat__current_time_millis ASC");
                while (cursor.moveToNext()) {

                    String message = "";
                    // A null or empty stored message is shown as an empty string; otherwise the
                    // stored Base64 text is decoded.
                    if (!TextUtils.isEmpty(cursor.getMessage())) {
                        message = new String(Base64.decode(cursor.getMessage(), Base64.DEFAULT));
                    }

                    if (cursor.isReceived()) {
                        // Received rows with no person_id show the anonymous label; with a person
                        // but an empty alias they show the upper-cased MAC. Sent rows never show
                        // an alias.
                        String alias = cursor.getPersonId() == null ? context.getString(R.string.anonymous) : TextUtils.isEmpty(cursor.getAlias()) ? macAddress.toUpperCase() : cursor.getAlias();
                        // The timestamp comes from the stored row, not the current time.
                        messages.add(getString(R.string.target, alias, message, SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(cursor.getCurrentTimeMillis())));
                    } else {
                        messages.add(getString(R.string.me, message, SimpleDateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(cursor.getCurrentTimeMillis())));
                    }

                }
                cursor.close();

                return messages.toArray(new String[messages.size()]);
            }
        }.execute();

    }

    /**
     * mac_address wins over target_mac_address. BluetoothAdapter.checkBluetoothAddress accepts
     * only upper-case form, so "00:11:22:33:aa:bb" passes once upper-cased. The mac_address value
     * is passed on as given, while target_mac_address is first resolved through Native.getMac and
     * upper-cased. If neither is valid, the activity closes; if one is valid but the service is
     * not bound yet, nothing happens.
     */
    private void connectToTarget() {
        String targetMacAddress = getIntent().getStringExtra("target_mac_address");
        String macAddress = getIntent().getStringExtra("mac_address");
        if (!TextUtils.isEmpty(macAddress) && BluetoothAdapter.checkBluetoothAddress(macAddress.toUpperCase())) {
            if (chatService != null) {
                chatService.connectTo(macAddress, true);
            }
        } else if (!TextUtils.isEmpty(targetMacAddress) && BluetoothAdapter.checkBluetoothAddress(targetMacAddress.toUpperCase())) {
            if (chatService != null) {
                String targetMac = Native.getMac(getApplicationContext(), targetMacAddress).toUpperCase();
                chatService.connectTo(targetMac, true);
            }
        } else {
            finish();
        }
    }

    // No-op logger
    private void log(String message) {
    }

    /**
     * Shows the banner while a network is available and removes it otherwise, on every
     * connectivity broadcast.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                if (isNetworkAvailable()) {
                    loadAd();
                } else {
                    removeAd();
                }
            }
        }
    };
    private AdView adView;

    private void setupViews() {
        log("setupViews()");

        // Each message is one string rendered with list_view_item_message.
        messageAdapter = new ArrayAdapter<String>(this, R.layout.list_view_item_message);

        ListView listView = (ListView) findViewById(R.id.in);
        listView.setOnItemLongClickListener(this);
        listView.setAdapter(messageAdapter);

        EditText editText = (EditText) findViewById(R.id.edit_text_out);
        editText.setOnEditorActionListener(editorListener);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the send button enabled only while the field has text.
                findViewById(R.id.button_send).setEnabled(!TextUtils.isEmpty(s.toString()));
            }
        });

        Button sendButton = (Button) findViewById(R.id.button_send);
        // Starts disabled because afterTextChanged has not run yet for the empty field.
        sendButton.setEnabled(false);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TextView messageView = (TextView) findViewById(R.id.edit_text_out);
                String message = messageView.getText().toString();
                if (chatService != null) {
                    chatService.sendMessage(message, messageView);
                }
            }
        });

        // Shows stored history straight away, before the service binds or connects.
        loadHistory();
    }

    /**
     * Does nothing without a network. A single AdView is created once and reused, and every call
     * issues a fresh ad request.
     */
    private void loadAd() {

        if (!isNetworkAvailable()) {
            return;
        }

        if (adView == null) {
            adView = new AdView(this);
            adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
            adView.setAdSize(AdSize.SMART_BANNER);
        }

        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);

        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        // Repeated connectivity broadcasts call this again, so the view is inserted at index 1 of
        // the root layout only if it is not already a child.
        if (root.indexOfChild(adView) == -1) {
            root.addView(adView, 1);
        }
    }

    private void removeAd() {
        LinearLayout root = (LinearLayout) findViewById(R.id.root);
        // Detaches the view but keeps the instance, so a later loadAd reattaches the same one.
        if (root.indexOfChild(adView) != -1 && adView != null) {
            root.removeView(adView);
        }
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        //Network is available or not
        return activeNetworkInfo != null && activeNetworkInfo.isAvailable();
    }

    /**
     * Chooses the history address the same way the delete action does: a valid mac_address is
     * lower-cased and resolved through Native.getMac, otherwise a valid target_mac_address is used
     * as is. With neither, the list is left unchanged.
     */
    private void loadHistory() {
        String targetMac = getIntent().getStringExtra("target_mac_address");
        String macAddress = getIntent().getStringExtra("mac_address");

        if (!TextUtils.isEmpty(macAddress) && BluetoothAdapter.checkBluetoothAddress(macAddress.toUpperCase())) {
            loadMessages(Native.getMac(getApplicationContext(), macAddress.toLowerCase()));
        } else if (!TextUtils.isEmpty(targetMac) && BluetoothAdapter.checkBluetoothAddress(targetMac.toUpperCase())) {
            loadMessages(targetMac);
        }
    }

    /**
     * Called when the service starts listening; the subtitle shows connecting and the menu is
     * rebuilt.
     */
    @Override
    public void onListen() {
        invalidateOptionsMenu();
        showSubtitle(R.string.title_connecting);
    }

    /**
     * Uses the address reported by the service, so the title and history follow the actual peer
     * rather than the intent extras.
     */
    @Override
    public void onConnected(final String macAddress) {
        invalidateOptionsMenu();
        showConnectedTitle(macAddress);
        loadMessages(macAddress);
    }

    @Override
    public void onMessageSent(final String macAddress, final String message) {
        addMessage(macAddress, message, false);
    }

    /**
     * Rebuilding the menu here lets the connect action reappear, since it is shown only in state
     * 0.
     */
    @Override
    public void onDisconnected() {
        invalidateOptionsMenu();
        showSubtitle(R.string.title_not_connected);
    }

    /**
     * The message is always added, but vibration and sound happen only while onResume has cleared
     * the chat-in-background flag that onPause sets.
     */
    @Override
    public void onMessageReceived(final String macAddress, final String message) {
        addMessage(macAddress, message, true);

        //while the chat is in the foreground, vibrate or play sound
        if (!((NearbyApplication) getApplication()).isChatInBackground()) {

            SharedPreferences defaults = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

            //vibrate
            if (defaults.getBoolean(getString(R.string.pref_key_vibrate), true)) {
                // FLAG_IGNORE_GLOBAL_SETTING makes the vibration happen even when system haptic
                // feedback is turned off.
                findViewById(android.R.id.content).performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }

            //sound
            if (defaults.getBoolean(getString(R.string.pref_key_sound), true)) {
                // Any failure while playing the default notification sound is caught and printed,
                // so the message handling goes on.
                try {
                    Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                    Ringtone ringtone = RingtoneManager.getRingtone(getApplicationContext(), notification);
                    ringtone.play();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        log("onActivityResult " + resultCode);
        // Request code 1 is the enable-Bluetooth request from onStart; if the user declines, a
        // toast explains and the activity closes.
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    invalidateOptionsMenu();
                } else {
                    log("BT not enabled");
                    Toast.makeText(this, R.string.bt_not_enabled_leaving, Toast.LENGTH_SHORT).show();
                    finish();
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        log("+++ ON CREATE +++");

        setContentView(R.layout.activity_bluetooth_chat);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The service binding and stateReceiver are set up before the adapter check, matching
        // onDestroy, which always unbinds and unregisters both.
        bindService(new Intent(this, BluetoothChatService.class), serviceConnection, Context.BIND_AUTO_CREATE);
        registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Without an adapter the activity finishes and skips the views, the network receiver and
        // the ad.
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth is not available", Toast.LENGTH_LONG).show();
            finish();
        } else {
            setupViews();
            registerReceiver(networkReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
            loadAd();
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.chat, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDestroy() {
        // The network receiver is only registered when Bluetooth is available
        if (bluetoothAdapter != null) {
            // networkReceiver was registered only when the adapter was found, so the same check
            // guards unregistering it.
            unregisterReceiver(networkReceiver);
        }
        if (adView != null) {
            adView.destroy();
        }
        // Unbinding drops this activity's binding; chatService is not cleared here.
        unbindService(serviceConnection);
        unregisterReceiver(stateReceiver);
        super.onDestroy();
        log("--- ON DESTROY ---");
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // Offers copy and delete, matching the chosen item by comparing its text with the string
        // resources.
        new MaterialDialog.Builder(this)
                .items(new CharSequence[]{getString(R.string.copy), getString(R.string.action_delete)})
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(final MaterialDialog dialog, View itemView, int which, CharSequence text) {
                        if (getString(R.string.copy).equals(text)) {
                            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                            // Copies the formatted row text, including the sender label and
                            // timestamp, not just the raw message.
                            clipboard.setText(messageAdapter.getItem(position));
                            dialog.dismiss();
                        } else if (getString(R.string.action_delete).equals(text)) {
                            // Resolves the history address exactly as loadHistory does, so the
                            // rows walked below are the ones that were listed.
                            String targetMac = getIntent().getStringExtra("target_mac_address");
                            String macAddress = getIntent().getStringExtra("mac_address");
                            String targetMacAddress = null;
                            if (!TextUtils.isEmpty(macAddress) && BluetoothAdapter.checkBluetoothAddress(macAddress.toUpperCase())) {
                                targetMacAddress = Native.getMac(getApplicationContext(), macAddress.toLowerCase());
                            } else if (!TextUtils.isEmpty(targetMac) && BluetoothAdapter.checkBluetoothAddress(targetMac.toUpperCase())) {
                                targetMacAddress = targetMac;
                            }
                            if (!TextUtils.isEmpty(targetMacAddress)) {
                                new ContextAsyncTask<String, Void, Integer, Context>(BluetoothChatActivity.this) {
                                    @Override
                                    protected Integer doInBackground(Context context, String... params) {
                                        String mac = params[0];

                                        int result = 0;

                                        int pos = -1;
                                        ChatSelection chatSelection = new ChatSelection();
                                        // Walks the same query as loadMessages and counts rows
                                        // until the count equals the tapped position; for position
                                        // 2 the third row's _id is deleted. result is the number
                                        // of rows deleted, 0 if the position is past the end.
                                        chatSelection.whereTargetMacAddressIn(Base64.encodeToString(mac.getBytes(), Base64.DEFAULT));
                                        ChatCursor cursor = chatSelection.query(context.getContentResolver(), messageColumns, "chat__current_time_millis ASC");
                                        while (cursor.moveToNext()) {
                                            pos++;
                                            if (position == pos) {
                                                //remove one
                                                chatSelection = new ChatSelection();
                                                chatSelection.whereIdIn(cursor.getId());
                                                result = chatSelection.delete(context.getContentResolver());
                                                break;
                                            }
                                        }
                                        cursor.close();
                                        return result;
                                    }

                                    @Override
                                    protected void onPostExecute(Context context, Integer result) {
                                        // Reloads the list only when a row was actually removed;
                                        // the dialog is dismissed either way.
                                        if (result != 0) {
                                            loadHistory();
                                        }
                                        dialog.dismiss();
                                    }
                                }.execute(targetMacAddress);
                            } else {
                                dialog.dismiss();
                            }
                        }
                    }
                })
                .show();
        // Returning false reports the long press as not consumed.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            case R.id.action_connect:
                connectToTarget();
                break;
            case R.id.action_disconnect:
                if (chatService != null) {
                    // The disconnect action asks the service to restart its connection and then
                    // leaves the screen.
                    chatService.restartConnection();
                }
                finish();
                break;
            default:
                break;
        }
        // The super call's result is returned even for the items handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        if (adView != null) {
            adView.pause();
        }
        ((NearbyApplication) getApplication()).setChatInBackground(true);
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Menu items stay as inflated until the service is bound.
        if (chatService != null) {
            String targetMac = getIntent().getStringExtra("target_mac_address");
            String macAddress = getIntent().getStringExtra("mac_address");
            // The connect action needs a valid address in either extra (the parentheses group the
            // two checks with ||), the service in state 0 and Bluetooth enabled; disconnect shows
            // only in state 2.
            menu.findItem(R.id.action_connect).setVisible(
                    (!TextUtils.isEmpty(macAddress) && BluetoothAdapter.checkBluetoothAddress(macAddress.toUpperCase()) || !TextUtils.isEmpty(targetMac) && BluetoothAdapter.checkBluetoothAddress(targetMac.toUpperCase()))
                            && chatService.getState() == 0 && bluetoothAdapter.isEnabled()
            );
            menu.findItem(R.id.action_disconnect).setVisible(chatService.getState() == 2);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
        ((NearbyApplication) getApplication()).setChatInBackground(false);
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancel(BluetoothChatService.NOTIFICATION_ID);
    }

    @Override
    public void onStart() {
        super.onStart();
        log("++ ON START ++");
        // While Bluetooth is off, each start asks the user to enable it; the answer arrives in
        // onActivityResult with request code 1.
        if (!bluetoothAdapter.isEnabled()) {
            Intent enableIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            startActivityForResult(enableIntent, 1);
        }
    }
}
