/*
 * Column names and content URI for the notification table, whose rows the person triggers insert
 * with event 0 or 1 and a timestamp.
 */
package android.nearby.provider.notification;

import android.net.Uri;
import android.provider.BaseColumns;

public class NotificationColumns implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://cache.wind.android.nearby.provider/notification");

    /**
     * Primary key.
     */
    public static final String _ID = BaseColumns._ID;

    /**
     * Person
     */
    public static final String PERSON_ID = "person_id";

    /**
     * Event: 0: entrance,  1: exit
     */
    public static final String EVENT = "event";

    /**
     * Current time millis in device
     */
    public static final String CURRENT_TIME_MILLIS = "notification__current_time_millis";

    /**
     * The triggers do not set reader, so rows they insert start with it null.
     */
    public static final String READER = "reader";

    public static final String[] PROJECTION = {
            _ID, PERSON_ID, EVENT, CURRENT_TIME_MILLIS, READER
    };
}
