/*
 * Runs as a started Android service that keeps Bluetooth LE scanning and advertising in step with
 * the default shared preferences and with the adapter's on/off state, and writes what it hears
 * into a person table through content-provider selections. initialize builds the handler, adapter
 * and callbacks, then starts scanning and advertising from the "scan", "advertising" and
 * "advertiser" preferences. release stops both and clears that state, and the state receiver calls
 * these two as Bluetooth turns on or off. Each scan result goes through insertScanResult, which
 * decodes the advertiser from its service data and posts an update-or-insert of the person row to
 * the main thread. A separate watchdog thread ages out stale person rows and raises one
 * replaceable system notification when unclaimed notification rows appear.
 */
package android.nearby;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.nearby.bluetooth.UuidUtils;
import android.nearby.bluetooth.le.ScanRecord;
import android.nearby.bluetooth.le.ScanResult;
import android.nearby.model.Advertiser;
import android.nearby.provider.data.PersonValuesBuilder;
import android.nearby.provider.data.PersonSelection;
import android.nearby.provider.notification.NotificationContentValues;
import android.nearby.provider.notification.NotificationCursor;
import android.nearby.provider.notification.NotificationSelection;
import android.nearby.util.ContextAsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.TaskStackBuilder;
import android.text.TextUtils;
import android.util.Base64;

import java.util.List;

/**
 * Main service of the application that takes care of the advertising and
 * scanning.
 */
public class MainService extends Service implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Watch dog that see if there are new notifications since last time that
     * the user checked them.
     */
    public static final class NotificationWatchDog implements Runnable {

        /**
         * Fixed id, so each new watchdog notification replaces the previous one and onDestroy can
         * cancel it by the same id.
         */
        public static final int notificationId = "WatchDog".hashCode();

        /**
         * Columns asked for when counting claimed notification rows; only the row count is used.
         */
        private static final String projection[] = {
            "_id",
            "person_id",
            "event",
            "notification__current_time_millis",
            "reader"
        };

        private Context context;
        /**
         * Volatile so a stop() call made on the service's thread is seen by the loop running on
         * the watchdog thread.
         */
        private volatile boolean running;

        /**
         * Starts in the running state; the loop begins only once a thread runs this object, as
         * startWatchDog does.
         */
        public NotificationWatchDog(Context context) {
            this.context = context;
            running = true;
        }

        private void showNotification(final Context context) {
            // Counts every notification row already claimed by the watchdog, not only the ones
            // claimed in this pass, so the shown number is the total claimed so far.
            NotificationCursor cursor =
                    new NotificationSelection().whereReaderIn("WatchDog").
                    query(context.getContentResolver(), projection, null);

            final int notifications = cursor.getCount();

            // Closed right after counting because only the count is carried into the posted
            // runnable.
            cursor.close();

            // The query above runs on the watchdog thread; the notification itself is built and
            // posted on the main looper.
            Handler handler = new Handler(context.getMainLooper());

            handler.post(new Runnable() {
                @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
                @Override
                public void run() {
                    // DEFAULT_ALL already includes sound and vibrate, so the setting branches
                    // below change nothing and only the clearing branches matter; for example,
                    // sound off and vibrate on gives DEFAULT_ALL with just the DEFAULT_SOUND bit
                    // removed.
                    int defaults = Notification.DEFAULT_ALL;

                    SharedPreferences sharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(context);

                    // Both preferences read as true when never set.
                    if (sharedPreferences.getBoolean(context.getString(R.string.pref_key_sound), true)) {
                        defaults |= Notification.DEFAULT_SOUND;
                    } else {
                        defaults &= ~Notification.DEFAULT_SOUND;
                    }

                    if (sharedPreferences.getBoolean(context.getString(R.string.pref_key_vibrate), true)) {
                        defaults |= Notification.DEFAULT_VIBRATE;
                    } else {
                        defaults &= ~Notification.DEFAULT_VIBRATE;
                    }

                    Intent intent = new Intent(context, NotificationsActivity.class);

                    // The task stack gives NotificationsActivity its declared parent activities,
                    // so Back from the opened notification goes up through the app rather than out
                    // of it.
                    TaskStackBuilder taskStackBuilder = TaskStackBuilder.create(context);

                    taskStackBuilder.addParentStack(NotificationsActivity.class);

                    taskStackBuilder.addNextIntent(intent);

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
                    // refreshes its extras on each notification.
                    PendingIntent pendingIntent = taskStackBuilder.
                            getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

                    Notification.Builder notificationBuilder = new Notification.Builder(
                            context);

                    notificationBuilder.setLargeIcon(BitmapFactory
                            .decodeResource(context.getResources(),
                                    R.mipmap.ic_launcher));

                    notificationBuilder.setSmallIcon(R.drawable.ic_notifications_on_white);

                    notificationBuilder.setContentTitle(context.getString(R.string.app_name));

                    // The count is substituted into a format string resource, and the same text
                    // serves as the ticker.
                    notificationBuilder.setContentText(context.getString(R.string.new_notifications_format, notifications));

                    notificationBuilder.setTicker(context.getString(R.string.new_notifications_format, notifications));

                    notificationBuilder.setAutoCancel(true);

                    // Shows the total claimed count as the notification number; auto-cancel
                    // removes the notification once it is tapped.
                    notificationBuilder.setNumber(notifications);

                    notificationBuilder.setDefaults(defaults);

                    notificationBuilder.setContentIntent(pendingIntent);

                    Notification notification = notificationBuilder.build();

                    NotificationManager notificationManager =
                            (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

                    notificationManager.notify(notificationId, notification);
                }
            });
        }

        /**
         * Stops the watch dog.
         */
        public void stop() {
            // Only clears the flag; the loop notices at its next check, which can be about 31
            // seconds later because of the sleeps inside each pass.
            running = false;
        }

        /**
         * Starts the watch dog.
         */
        @Override
        public void run() {
            try {
                // Before the loop, rows last seen more than 30 seconds ago get RSSI -2147483647,
                // one above Integer.MIN_VALUE, unless they already hold either value;
                // purgeOldEvents runs the same update.
                PersonSelection stalePersonSelection = new PersonSelection().
                        currentTimeMillisLt(System.currentTimeMillis() - 30000L).
                        and().
                        rssiNot(new int[] {-2147483647}).
                        and().
                        rssiNot(new int[] {Integer.MIN_VALUE});

                new PersonValuesBuilder().
                        setRssi(-2147483647).
                        update(context.getContentResolver(), stalePersonSelection);

                // Delays the first loop pass by 30 seconds.
                SystemClock.sleep(30000L);

                // Built once and reused on every pass; the loop sets Integer.MIN_VALUE, not the
                // -2147483647 used at start-up.
                PersonValuesBuilder personContentValues = new PersonValuesBuilder().
                        setRssi(Integer.MIN_VALUE);

                // Matches notification rows whose reader is null, that is, rows not yet claimed.
                NotificationSelection notificationSelection =
                        new NotificationSelection().whereReaderIn(new String[] {null});

                // Claiming writes the reader value that showNotification later counts by.
                NotificationContentValues notificationContentValues =
                        new NotificationContentValues().
                        setReader("WatchDog");

                while (running) {
                    // Rebuilt each pass because the cutoff depends on the current time; at time T
                    // a row last seen at T minus 45000 ms matches, while one seen at T minus 10000
                    // ms does not.
                    PersonSelection personSelection = new PersonSelection().
                            currentTimeMillisLt(System.currentTimeMillis() - 30000L).
                            and().
                            rssiNot(new int[] {Integer.MIN_VALUE});

                    // Unlike the start-up selection, this one also matches rows holding
                    // -2147483647 and moves them on to Integer.MIN_VALUE.
                    personContentValues.update(context.getContentResolver(),
                            personSelection);

                    SystemClock.sleep(1000);

                    // The update both claims the unread rows and returns how many it claimed, so a
                    // pass that finds no new rows raises no notification.
                    int updated =
                            notificationContentValues.update(context.getContentResolver(),
                                    notificationSelection);

                    logDebug("notifications:" + updated);

                    if (updated != 0) {
                        showNotification(context);
                    }

                    // Together with the one-second sleep above, each pass takes about 31 seconds
                    // plus query time.
                    SystemClock.sleep(30000L);
                }
            } catch (Exception e) {
                // Any exception ends the thread, while the service's watchDog field stays set, so
                // startWatchDog does nothing until stopWatchDog clears it.
                e.printStackTrace();
            }
        }
    }

    /**
     * Broadcast receiver for capture Bluetooth state changes.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        // Runs on the main thread, since the receiver is registered without a handler.
        @Override
        public void onReceive(Context context, Intent intent) {
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                // The default of 0 matches neither handled state, so an intent without the extra
                // is ignored.
                int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);

                switch (state) {
                    case BluetoothAdapter.STATE_ON: {
                        // Bound to the calling thread's looper, which is the main one here.
                        Handler handler = new Handler();

                        // initialize runs 1000 ms after the ON broadcast and starts scanning and
                        // advertising only if the adapter reports itself enabled at that moment.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                initialize();
                            }
                        }, 1000);
                        break;
                    }

                    case BluetoothAdapter.STATE_TURNING_OFF: {
                        // Scanning and advertising stop while the adapter is still turning off,
                        // and the cleared state makes the next STATE_ON build everything afresh.
                        release();

                        // Marks persons not seen for 30 seconds on a background task, since no
                        // further scan results will refresh them once the handler is cleared.
                        purgeOldEvents(getApplicationContext());
                        break;
                    }
                }
            }
        }
    };

    /**
     * Main-looper handler that receives the posted database writes; it is null after release,
     * which makes insertScanResult drop results.
     */
    private Handler handler;
    /**
     * Cached by initialize and cleared by release; every scan and advertise helper checks it for
     * null.
     */
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Callback for the pre-Lollipop scan API, created lazily in initialize.
     */
    private BluetoothAdapter.LeScanCallback leScanCallback;
    /**
     * Holds a ScanCallback, typed Object and cast where used; it is only set on API 21 and above.
     */
    private Object scanCallback;
    /**
     * Holds an AdvertiseCallback, typed Object and cast where used; the instance passed to stop
     * must be the one that was passed to start.
     */
    private Object advertiseCallback;
    /**
     * Non-null while a watchdog thread has been started and not yet stopped.
     */
    private NotificationWatchDog watchDog;
    /**
     * Default shared preferences; both the listener registration and the identity check in
     * onSharedPreferenceChanged use this instance.
     */
    private SharedPreferences preferences;

    /**
     * Debug logging hook; does nothing.
     *
     * @param message The message.
     */
    private static void logDebug (String message) {
    }

    /**
     * Populate database with a scan result.
     *
     *
     * @param scanResult The scan result.
     */
    private void insertScanResult (final ScanResult scanResult) {
        // Called from the scan callbacks; decoding runs on the callback's thread and only the
        // database write is posted to the handler.
        ScanRecord scanRecord = scanResult.getScanRecord();

        if (scanRecord != null) {
            // Looked up through Native's cache, which is keyed by the record bytes; the result is
            // only logged.
            int service =
                    Native.getServiceId(getApplicationContext(), scanRecord);

            logDebug("insertOrUpdateNearbyScanResult -- service:" + service);

            ParcelUuid parcelUuid =
                    UuidUtils.parseUuid(new byte[] {});

            // Records without this service data are ignored.
            if (scanRecord.getServiceData(parcelUuid) != null) {
                final Advertiser advertiser =
                        Native.decodeAdvertiser(getApplication(),
                                scanRecord.getServiceData(parcelUuid));

                // Needs a decoded advertiser with a MAC address and a live handler; after release
                // the handler is null, so results that arrive late are dropped.
                if (advertiser != null &&
                    !TextUtils.isEmpty(advertiser.getMacAddress()) && handler != null)
                {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            PersonValuesBuilder personContentValues =
                                    new PersonValuesBuilder();

                            // The MAC address is stored Base64-encoded, and the lookup below uses
                            // the same encoding, so updates and inserts agree on the key.
                            personContentValues.setMacAddress(Base64.encodeToString(
                                    advertiser.getMacAddress().getBytes(), Base64.DEFAULT));

                            // Re-encoded with compression (skipCompression false), which Native
                            // caches by the advertiser's toString.
                            personContentValues.setAdvertiser(Base64.encodeToString(
                                    Native.encodeAdvertiser(getApplication(),
                                            advertiser, false), Base64.DEFAULT));

                            personContentValues.setRssi(scanResult.getRssi());

                            // The callbacks stamp each ScanResult with System.currentTimeMillis()
                            // on receipt, and the watchdog's 30-second staleness test compares
                            // against this value.
                            personContentValues.setCurrentTimeMillis(scanResult.getTimestampMillis());

                            // Tries an update first; when no row has this MAC address, the same
                            // values plus the four flags below are inserted, so each address gets
                            // at most one row from this path.
                            if (personContentValues.update(getContentResolver(),
                                    new PersonSelection().whereMacAddressIn(new String[] {
                                            Base64.encodeToString(
                                                    advertiser.getMacAddress().getBytes(), Base64.DEFAULT)})) == 0)
                            {
                                // New persons start with all four flags false; existing rows keep
                                // their flags because the update above never sets them.
                                personContentValues.setFavorite(false);
                                personContentValues.setBlock(false);
                                personContentValues.setNotifyOnEntry(false);
                                personContentValues.setNotifyOnExit(false);
                                personContentValues.insert(getContentResolver());
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Starts (or stops) scanning.
     *
     * @param enable True if starts scanning; false if stops.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setScanning(boolean enable) {
        // The try block keeps a failing Bluetooth call from escaping to initialize, release or the
        // preference listener.
        try {
            if (enable) {
                // Below Lollipop the LeScanCallback API is used; otherwise the ScanCallback held
                // in scanCallback.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    startLeScan(bluetoothAdapter, leScanCallback);
                } else {
                    startScan(bluetoothAdapter, (ScanCallback) scanCallback);
                }
            } else {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    stopLeScan(bluetoothAdapter, leScanCallback);
                } else {
                    stopScan(bluetoothAdapter, (ScanCallback) scanCallback);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

            // Only a failed start is reported; the message carries SCAN_FAILED_INTERNAL_ERROR as
            // its code because the exception has none.
            if (enable) {
                setErrorMessage(getApplicationContext(), getString(R.string.scan_could_not_be_started,
                        ScanCallback.SCAN_FAILED_INTERNAL_ERROR));
            }
        }
    }

    /**
     * Retrieves the error message.
     *
     * @param context The context.
     *
     * @return The error message.
     */
    public static String getErrorMessage(Context context) {
        // An empty string means no error; initialize writes it when advertising is supported.
        return PreferenceManager.getDefaultSharedPreferences(context).
                getString("error_message", "");
    }

    /**
     * Sets the error message.
     *
     * @param context The context.
     * @param errorMessage The error message.
     */
    private void setErrorMessage(Context context, String errorMessage) {
        // apply() updates the in-memory preferences at once and writes them to disk in the
        // background.
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().
                putString("error_message", errorMessage).
                apply();
    }

    /**
     * Starts the watch dog.
     */
    private void startWatchDog() {
        // Calling this again does nothing while a watchdog is held.
        if (watchDog == null) {
            watchDog = new NotificationWatchDog(getApplicationContext());

            // The watchdog sleeps and queries on this new thread, leaving the main thread free.
            new Thread(watchDog).start();
        }
    }

    /**
     * Stops the watch dog.
     */
    private void stopWatchDog() {
        if(watchDog != null) {
            watchDog.stop();

            // Clearing the field lets a later startWatchDog create a fresh thread, even if the old
            // one is still sleeping through its last pass.
            watchDog = null;
        }
    }

    /**
     * Decodes the local advertiser.
     *
     * @param context The context.
     *
     * @return The advertiser.
     */
    public static Advertiser getAdvertiser(Context context) {
        // Reads the Base64 "advertiser" preference that setAdvertiserData writes and decodes it
        // through Native; NearbyApplication treats a null result as no advertiser yet.
        return Native.decodeAdvertiser(context,
              (Base64.decode(PreferenceManager.getDefaultSharedPreferences(
                    context).getString("advertiser", ""), Base64.DEFAULT)));
    }

    /**
     * Stores the encoded advertiser data.
     *
     * @param context The context.
     * @param data The advertiser data.
     */
    public static void setAdvertiserData(Context context, byte[] data) {
        // Writing this key triggers onSharedPreferenceChanged in a running service, which restarts
        // advertising with the new data when it is 1 to 24 bytes long.
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().
                putString("advertiser", Base64.encodeToString(
                        data, Base64.DEFAULT)).
                apply();
    }

    /**
     * Enables or disables the scanning.
     *
     * @param enable True to enable the scanning; false to disable it.
     */
    public static void setScanEnabled(Context context, boolean enable) {
        // A running service picks this up through its preference listener; when unset, the key
        // reads as true.
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().
                putBoolean("scan", enable).
                apply();
    }

    /**
     * Enables or disables the advertising.
     *
     * @param context The context.
     * @param enable: True to enable the advertising; false to disable it.
     */
    public static void setAdvertisingEnabled(Context context, boolean enable) {
        // applyAdvertisingPreference reads this key with a default of true, and a running service
        // picks up changes through its preference listener.
        PreferenceManager.getDefaultSharedPreferences(context).
                edit().
                putBoolean("advertising", enable).
                apply();
    }

    /**
     * Updates the RSSI of the persons not seen in the last 30 seconds.
     *
     * @param context The context.
     */
    private void purgeOldEvents(Context context) {
        // The update runs on the async task's background thread, off the main thread that the
        // receiver calls this from.
        new ContextAsyncTask<Void, Void, Integer, Context>(context) {
            @Override
            protected Integer doInBackground(Context context, Void... voids) {
                // Matches rows last seen more than 30 seconds ago whose RSSI is neither
                // -2147483647 nor Integer.MIN_VALUE; a row seen 40 seconds ago with RSSI -70
                // matches and is set to -2147483647.
                PersonSelection personSelection =
                        new PersonSelection().
                        currentTimeMillisLt(System.currentTimeMillis() - 30000L).
                        and().
                        rssiNot(new int[] {-2147483647}).
                        and().
                        rssiNot(new int[] {Integer.MIN_VALUE});

                PersonValuesBuilder personContentValues =
                        new PersonValuesBuilder().
                        setRssi(-2147483647);

                personContentValues.update(context.getContentResolver(),
                        personSelection);

                return personContentValues.
                        update(MainService.this.getContentResolver(), personSelection);
            }
        }.execute();
    }

    /**
     * Initializes the scan and advertising.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void initialize() {
        // Each step checks for existing state, so calling initialize again, as the receiver does
        // on STATE_ON, reuses whatever is already built.
        if (handler == null) {
            handler = new Handler(getMainLooper());
        }

        if (preferences == null) {
            preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        }

        // Clears any earlier error when advertising is supported, which includes the case where
        // the adapter is off and support cannot be told yet.
        if (isAdvertisingSupported(getApplicationContext())) {
            setErrorMessage(getApplicationContext(), "");
        } else {
            setErrorMessage(getApplicationContext(), getString(R.string.not_supported));
        }

        // Registered on every call; release unregisters it.
        preferences.registerOnSharedPreferenceChangeListener(this);

        if (bluetoothAdapter == null) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager)getSystemService(Context.BLUETOOTH_SERVICE);

            bluetoothAdapter = bluetoothManager.getAdapter();
        }

        // With Bluetooth off nothing is started, and the STATE_ON broadcast calls initialize again
        // later.
        if (bluetoothAdapter != null  && bluetoothAdapter.isEnabled()) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                // Callbacks are kept across calls so that stopping uses the same instance that
                // starting did.
                if (leScanCallback == null) {
                    leScanCallback = new BluetoothAdapter.LeScanCallback() {
                        @Override
                        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                            // The raw bytes are parsed into the app's own ScanRecord and stamped
                            // with the receipt time, as in the Lollipop callbacks, so both APIs
                            // feed one insert path.
                            ScanResult scanResult =
                                    new ScanResult(device,
                                            ScanRecord.parseFromBytes(scanRecord), rssi,
                                            System.currentTimeMillis());

                            logDebug("onLeScan -- result:" + scanResult);

                            insertScanResult(scanResult);
                        }
                    };
                }

                // Below Lollipop only scanning is applied; advertising is not attempted.
                applyScanPreference(preferences);
            } else {
                if (scanCallback == null) {
                    scanCallback = new ScanCallback() {
                        @Override
                        public void onBatchScanResults(List<android.bluetooth.le.ScanResult> results) {
                            super.onBatchScanResults(results);

                            logDebug("onBatchScanResults -- results:" + results);

                            // Each non-null batch entry that has a record goes through the same
                            // path as onScanResult.
                            for (android.bluetooth.le.ScanResult result : results) {
                                if (result != null && result.getScanRecord() != null) {
                                    ScanResult scanResult =
                                            new ScanResult(result.getDevice(),
                                                    ScanRecord.parseFromBytes(result.getScanRecord().getBytes()),
                                                    result.getRssi(), System.currentTimeMillis());

                                    insertScanResult(scanResult);
                                }
                            }
                        }

                        @Override
                        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
                        public void onScanFailed(int errorCode) {
                            super.onScanFailed(errorCode);

                            logDebug("onScanFailed -- errorCode:" + errorCode);

                            // Scan failures are reported through the error message preference,
                            // which getErrorMessage reads.
                            setErrorMessage(getApplicationContext(), getString(R.string.scan_could_not_be_started, errorCode));
                        }

                        @Override
                        public void onScanResult(int callbackType, android.bluetooth.le.ScanResult result) {
                            super.onScanResult(callbackType, result);

                            logDebug("onScanResult -- callbackType:" + callbackType + ", result:" + result);

                            // Results without a scan record are skipped.
                            if (result.getScanRecord() != null) {
                                ScanResult scanResult =
                                        new ScanResult(result.getDevice(),
                                                ScanRecord.parseFromBytes(result.getScanRecord().getBytes()),
                                                result.getRssi(), System.currentTimeMillis());

                                insertScanResult(scanResult);
                            }
                        }
                    };
                }

                if (advertiseCallback == null) {
                    advertiseCallback = new AdvertiseCallback() {
                        @Override
                        public void onStartFailure(int errorCode) {
                            super.onStartFailure(errorCode);

                            logDebug("onStartFailure -- errorCode:" + errorCode);

                            // Records the failure code in the error message; a successful start is
                            // only logged.
                            setErrorMessage(getApplicationContext(), getString(R.string.advertising_could_not_be_started, errorCode));
                        }

                        @Override
                        public void onStartSuccess(AdvertiseSettings settingsInEffect) {
                            super.onStartSuccess(settingsInEffect);

                            logDebug("onStartSuccess -- :" + settingsInEffect);
                        }
                    };
                }

                // Scanning is applied before advertising, and both read their preferences with a
                // default of true.
                applyScanPreference(preferences);

                applyAdvertisingPreference(preferences);
            }
        }
    }

    /**
     * Finishes the scan and advertising.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void release() {
        // Nulling the handler first means scan results still arriving during teardown are dropped
        // in insertScanResult instead of being posted.
        handler = null;

        // preferences is null if release runs before initialize ever did.
        if (preferences != null) {
            preferences.unregisterOnSharedPreferenceChangeListener(this);
        }

        // Scanning and advertising are stopped only if an adapter was obtained; below Lollipop
        // there is no advertising to stop.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (bluetoothAdapter != null) {
                setScanning(false);
            }
        } else {
            if (bluetoothAdapter != null) {
                setScanning(false);

                stopAdvertising(bluetoothAdapter, (AdvertiseCallback) advertiseCallback);
            }
        }

        // Everything is cleared, so the next initialize fetches the adapter again and builds new
        // callbacks.
        bluetoothAdapter = null;

        leScanCallback = null;

        scanCallback = null;

        advertiseCallback = null;

        preferences = null;
    }

    /**
     * Applies the scan preference.
     */
    private void applyScanPreference(SharedPreferences sharedPreferences) {
        if (sharedPreferences != null) {
            // A missing key counts as enabled.
            setScanning(sharedPreferences.getBoolean("scan", true));
        }
    }

    /**
     * Applies the advertising preference.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void applyAdvertisingPreference(SharedPreferences sharedPreferences) {
        if (sharedPreferences != null) {
            boolean enableAdvertising = sharedPreferences.getBoolean("advertising", true);

            // Advertising needs API 21; older devices only log.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                logDebug("Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP");
            } else {
                // When enabled, advertising starts with the stored advertiser data; when disabled,
                // any advertising tied to the current callback stops.
                if (enableAdvertising) {
                    startAdvertisingFromPreferences(bluetoothAdapter,
                            (AdvertiseCallback) advertiseCallback, sharedPreferences);
                } else {
                    stopAdvertising(bluetoothAdapter, (AdvertiseCallback) advertiseCallback);
                }
            }
        }
    }

    /**
     * Determines if the advertising is supported.
     * @return True if is supported.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean isAdvertisingSupported(Context context) {
        // Stays false below API 21 and when there is no adapter.
        boolean advertisingSupported = false;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothManager bluetoothManager =
                    (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);

            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            // A disabled adapter counts as supported because getBluetoothLeAdvertiser returns null
            // while Bluetooth is off; an adapter that is off gives true, and one that is on with
            // no advertiser gives false.
            advertisingSupported =
                    bluetoothAdapter != null && (!bluetoothAdapter.isEnabled() ||
                            bluetoothAdapter.getBluetoothLeAdvertiser() != null);
        }

        return advertisingSupported;
    }

    /**
     * Starts BLE advertising.
     *
     * @param bluetoothAdapter The bluetooth adapter.
     * @param advertiseCallback The advertise callback.
     * @param preferences The shared preferences.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startAdvertisingFromPreferences(BluetoothAdapter bluetoothAdapter,
            AdvertiseCallback advertiseCallback,
                SharedPreferences preferences)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            logDebug("Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP");
        } else {
            if (preferences != null) {
                byte[] serviceData =
                        Base64.decode(preferences.getString("advertiser", ""), Base64.DEFAULT);

                // Only data of 1 to 24 bytes is advertised, the same 24-byte limit
                // NearbyApplication checks when seeding; 30 bytes, for example, leaves advertising
                // as it was and sets no error message.
                if (bluetoothAdapter != null && advertiseCallback != null &&
                    serviceData.length > 0 && serviceData.length <= 24)
                {
                    startAdvertising(bluetoothAdapter, advertiseCallback, serviceData);
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service can only be started, as NearbyApplication does; binding to it fails with
        // this exception.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCreate() {
        super.onCreate();

        // The watchdog and the receiver start before initialize, so both run even when Bluetooth
        // is off at creation.
        startWatchDog();

        registerReceiver(stateReceiver,
                new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));

        initialize();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onDestroy() {
        // Removes the watchdog's notification, then undoes onCreate's steps: the receiver, the
        // watchdog and the Bluetooth state.
        NotificationManager notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        notificationManager.cancel(NotificationWatchDog.notificationId);

        unregisterReceiver(stateReceiver);

        stopWatchDog();

        release();

        super.onDestroy();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only changes to the instance the service registered on are handled, and advertiser
        // changes only while an adapter is held; rerunning applyAdvertisingPreference picks up new
        // data because startAdvertising stops before it starts.
        if (sharedPreferences == preferences && "advertiser".equals(key) && bluetoothAdapter != null) {
            applyAdvertisingPreference(sharedPreferences);
        } else if (sharedPreferences == preferences && "scan".equals(key)) {
            applyScanPreference(sharedPreferences);
        } else if (sharedPreferences == preferences && "advertising".equals(key)) {
            // Any other key, including the error_message this service writes itself, is ignored.
            applyAdvertisingPreference(sharedPreferences);
        }
    }

    /**
     * Starts BLE advertising.
     *
     * @param bluetoothAdapter The bluetooth adapter.
     * @param advertiseCallback The advertise callback.
     * @param serviceData The service data.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startAdvertising(BluetoothAdapter bluetoothAdapter, AdvertiseCallback advertiseCallback, byte[] serviceData) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            logDebug("Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP");
        } else {
            // Null or empty data is not advertised.
            if (bluetoothAdapter != null && serviceData != null && serviceData.length != 0) {
                // Computed through Native's cache and only logged.
                int service = Native.getServiceId(getApplicationContext(), serviceData);

                logDebug("startAdvertising -- service:" + service);

                ParcelUuid parcelUuid = UuidUtils.parseUuid(new byte[]{});

                // Returns null while Bluetooth is off or when the device cannot advertise.
                BluetoothLeAdvertiser bluetoothLeAdvertiser
                        = bluetoothAdapter.getBluetoothLeAdvertiser();

                if (bluetoothLeAdvertiser == null) {
                    logDebug("Bluetooth is turned off or if Bluetooth LE Advertising is not supported on this device.");
                } else {
                    try {
                        AdvertiseData advertiseData = new AdvertiseData.Builder().
                                addServiceData(parcelUuid, serviceData).
                                build();

                        // Connectable, with balanced interval and high transmit power; these
                        // settings are fixed and not read from preferences.
                        AdvertiseSettings advertiseSettings = new AdvertiseSettings.Builder().
                                setConnectable(true).
                                setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_BALANCED).
                                setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_HIGH).
                                build();

                        // Stopping first lets the same callback start again with new data, since
                        // starting with a callback already in use fails with
                        // ADVERTISE_FAILED_ALREADY_STARTED.
                        bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);

                        // Success or failure is reported later through advertiseCallback.
                        bluetoothLeAdvertiser.startAdvertising(advertiseSettings,
                                advertiseData,
                                advertiseCallback);
                    } catch (Exception e) {
                        // Exceptions are only printed; no error message is set here.
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Stops BLE advertising.
     *
     * @param bluetoothAdapter The bluetooth adapter.
     * @param advertiseCallback The advertise callback.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopAdvertising(BluetoothAdapter bluetoothAdapter, AdvertiseCallback advertiseCallback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            logDebug("Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP");
        } else {
            if (bluetoothAdapter != null) {
                BluetoothLeAdvertiser bluetoothLeAdvertiser
                        = bluetoothAdapter.getBluetoothLeAdvertiser();

                if (bluetoothLeAdvertiser == null) {
                    logDebug("Bluetooth is turned off or if Bluetooth LE Advertising is not supported on this device.");
                } else {
                    // Only the advertisement started with this same callback instance is stopped.
                    bluetoothLeAdvertiser.stopAdvertising(advertiseCallback);
                }
            }
        }
    }

    /**
     * Starts BLE scanning.
     *
     * @param bluetoothAdapter The bluetooth adapter.
     * @param leScanCallback The le scan callback.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void startLeScan(BluetoothAdapter bluetoothAdapter, BluetoothAdapter.LeScanCallback leScanCallback) {
        // Pre-Lollipop scan; if either argument is null, nothing happens.
        if (bluetoothAdapter != null && leScanCallback != null) {
            bluetoothAdapter.startLeScan(leScanCallback);
        }
    }

    /**
     * Starts BLE scanning.
     *
     * @param bluetoothAdapter The bluetooth adapter.
     * @param scanCallback The scan callback.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScan(BluetoothAdapter bluetoothAdapter, ScanCallback scanCallback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            logDebug("Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP");
        } else {
            if (bluetoothAdapter != null && scanCallback != null) {
                // getBluetoothLeScanner returns null while Bluetooth is off, and then no scan
                // starts.
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

                if (bluetoothLeScanner != null) {
                    // Scans with default settings and no filters, so every advertisement reaches
                    // the callback and insertScanResult does the filtering.
                    bluetoothLeScanner.startScan(scanCallback);
                }
            }
        }
    }

    /**
     * Stops BLE scanning.
     *
     * @param bluetoothAdapter The bluetooth adapter.
     * @param leScanCallback The le scan callback.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private void stopLeScan(BluetoothAdapter bluetoothAdapter, BluetoothAdapter.LeScanCallback leScanCallback) {
        // Stops only the scan bound to this callback instance.
        if (bluetoothAdapter != null && leScanCallback != null) {
            bluetoothAdapter.stopLeScan(leScanCallback);
        }
    }

    /**
     * Stops BLE scanning.
     *
     * @param bluetoothAdapter The bluetooth adapter.
     * @param scanCallback The scan callback.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScan(BluetoothAdapter bluetoothAdapter, ScanCallback scanCallback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            logDebug("Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP");
        } else {
            if (bluetoothAdapter != null && scanCallback != null) {
                BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

                // A null scanner means Bluetooth is already off, so there is nothing to stop.
                if (bluetoothLeScanner != null) {
                    bluetoothLeScanner.stopScan(scanCallback);
                }
            }
        }
    }
}
