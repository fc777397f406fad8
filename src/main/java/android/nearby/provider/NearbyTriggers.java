/*
 * Holds the two SQL triggers that record a person's entry into or exit from range in the
 * notification table. It also gives NearbyDatabase the lifecycle hooks it calls; every hook except
 * createTriggers is empty.
 */
package android.nearby.provider;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class NearbyTriggers {

    public void onPreCreate(Context context, SQLiteDatabase db) {
    }

    /**
     * Creates triggers that insert an entry (event 0) or exit (event 1) notification
     * when a person's rssi changes to or from the out-of-range value.
     */
    public void createTriggers(Context context, SQLiteDatabase db) {
        // Example: rssi going from -60 to -2147483648 on a row with notify_on_exit 1 and block 0
        // inserts event 1. An old rssi of -2147483648 or -2147483647 skips it. The flags are read
        // from OLD, so changing them in the same update does not affect this firing.
        db.execSQL("CREATE TRIGGER person_exit_trigger "
                + " AFTER UPDATE OF rssi ON person FOR EACH ROW "
                + " WHEN (OLD.rssi != -2147483648 AND OLD.rssi != -2147483647 AND NEW.rssi = -2147483648 AND OLD.notify_on_exit = 1 AND OLD.block = 0) "
                + " BEGIN "
                + " INSERT INTO notification(person_id, event, notification__current_time_millis) "
                + " VALUES (NEW._id, 1, (strftime('%s','now') * 1000)); "
                + " END;");
        // Example: rssi going from -2147483648 to -55 with notify_on_entry 1 and block 0 inserts
        // event 0. The stored time is whole seconds times 1000, so it always ends in 000.
        db.execSQL("CREATE TRIGGER person_entry_trigger "
                + " AFTER UPDATE OF rssi ON person FOR EACH ROW "
                + " WHEN (OLD.rssi = -2147483648 AND NEW.rssi != -2147483648 AND OLD.notify_on_entry = 1 AND OLD.block = 0) "
                + " BEGIN "
                + " INSERT INTO notification(person_id, event, notification__current_time_millis) "
                + " VALUES (NEW._id, 0, (strftime('%s','now') * 1000)); "
                + " END;");
    }

    private static final String TAG = NearbyTriggers.class.getSimpleName();

    public void onOpen(Context context, SQLiteDatabase db) {
    }

    public void onUpgrade(Context context, SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
