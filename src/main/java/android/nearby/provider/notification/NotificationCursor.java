/*
 * Reads notification rows together with person columns that exist only when the query joined
 * person. Each getter looks up its column by name through ColumnCachingCursor. Getters for NOT
 * NULL columns turn a null into a NullPointerException naming the column, while getAlias and
 * getReader return null. The two time columns carry table prefixes, so the person's time and the
 * notification's time can both be read from one joined row.
 */
package android.nearby.provider.notification;

import android.database.Cursor;
import android.nearby.provider.base.ColumnCachingCursor;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class NotificationCursor extends ColumnCachingCursor {
    public NotificationCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Unique device ID
     */
    @NonNull
    public String getMacAddress() {
        // mac_address is a person column, so it can be read only through the person join.
        String macAddress = getStringOrNull("mac_address");
        if (macAddress == null) {
            throw new NullPointerException("The value of 'mac_address' in the database was null, which is not allowed according to the model definition");
        }
        return macAddress;
    }

    @Nullable
    /**
     * Alias
     */
    public String getAlias() {
        return getStringOrNull("alias");
    }

    @NonNull
    /**
     * Advertisement data
     */
    public String getAdvertiser() {
        String advertiser = getStringOrNull("advertiser");
        if (advertiser == null) {
            throw new NullPointerException("The value of 'advertiser' in the database was null, which is not allowed according to the model definition");
        }
        return advertiser;
    }

    /**
     * RSSI
     */
    public int getRssi() {
        // Returns the stored value unchanged, including -2147483648, the value the person triggers
        // watch for.
        Integer rssi = getIntOrNull("rssi");
        if (rssi == null) {
            throw new NullPointerException("The value of 'rssi' in the database was null, which is not allowed according to the model definition");
        }
        return rssi;
    }

    /**
     * Person updated timestamp
     */
    public long getPersonTimeMillis() {
        // Reads the person's own update time, not the time of the notification.
        Long personTimeMillis = getLongOrNull("person__current_time_millis");
        if (personTimeMillis == null) {
            throw new NullPointerException("The value of 'current_time_millis' in the database was null, which is not allowed according to the model definition");
        }
        return personTimeMillis;
    }

    /**
     * Favorite or not
     */
    public boolean isFavorite() {
        // The person flags are NOT NULL with a default of 0. A null here means the left join found
        // no person row, and then this throws.
        Boolean favorite = getBooleanOrNull("favorite");
        if (favorite == null) {
            throw new NullPointerException("The value of 'favorite' in the database was null, which is not allowed according to the model definition");
        }
        return favorite;
    }

    /**
     * Whether this person is blocked
     */
    public boolean isBlocked() {
        // block = 1 also stops both person triggers from adding notifications.
        Boolean block = getBooleanOrNull("block");
        if (block == null) {
            throw new NullPointerException("The value of 'block' in the database was null, which is not allowed according to the model definition");
        }
        return block;
    }

    /**
     * Show notification on entry
     */
    public boolean isNotifyOnEntry() {
        Boolean notify = getBooleanOrNull("notify_on_entry");
        if (notify == null) {
            throw new NullPointerException("The value of 'notify_on_entry' in the database was null, which is not allowed according to the model definition");
        }
        return notify;
    }

    /**
     * Show notification on exit
     */
    public boolean isNotifyOnExit() {
        Boolean notify = getBooleanOrNull("notify_on_exit");
        if (notify == null) {
            throw new NullPointerException("The value of 'notify_on_exit' in the database was null, which is not allowed according to the model definition");
        }
        return notify;
    }

    /**
     * Event: 0: entrance,  1: exit
     */
    public int getEvent() {
        // 0 is written by person_entry_trigger and 1 by person_exit_trigger.
        Integer event = getIntOrNull(NotificationColumns.EVENT);
        if (event == null) {
            throw new NullPointerException("The value of 'event' in the database was null, which is not allowed according to the model definition");
        }
        return event;
    }

    /**
     * Current time millis in device
     */
    public long getNotificationTimeMillis() {
        // Trigger-made values are whole seconds times 1000, so they end in 000.
        Long notificationTimeMillis = getLongOrNull(NotificationColumns.CURRENT_TIME_MILLIS);
        if (notificationTimeMillis == null) {
            throw new NullPointerException("The value of 'current_time_millis' in the database was null, which is not allowed according to the model definition");
        }
        return notificationTimeMillis;
    }

    /**
     * Null for rows inserted by the triggers, which leave reader unset.
     */
    @Nullable
    public String getReader() {
        return getStringOrNull(NotificationColumns.READER);
    }
}
