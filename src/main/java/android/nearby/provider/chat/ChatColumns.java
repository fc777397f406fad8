/*
 * Column names and content URI for the chat table, which the chat values, cursor and selection
 * classes use to address the provider.
 */
package android.nearby.provider.chat;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Table to store chat between people
 */
public class ChatColumns implements BaseColumns {
    public static final Uri CONTENT_URI = Uri.parse("content://cache.wind.android.nearby.provider/chat");

    /**
     * Primary key.
     */
    public static final String _ID = BaseColumns._ID;

    /**
     * Person
     */
    public static final String PERSON_ID = "person_id";

    /**
     * Target
     */
    public static final String TARGET_MAC_ADDRESS = "target_mac_address";

    /**
     * Stored in an INTEGER NOT NULL column; ChatContentValues writes it as a boolean and
     * ChatCursor reads it back as one.
     */
    public static final String RECEIVED = "received";

    /**
     * Message
     */
    public static final String MESSAGE = "message";

    /**
     * Current time millis in device
     */
    public static final String CURRENT_TIME_MILLIS = "chat__current_time_millis";
    /**
     * Lists only chat's own columns; person columns such as alias are not in it.
     */
    public static final String[] PROJECTION = new String[]{
            _ID, PERSON_ID, TARGET_MAC_ADDRESS, MESSAGE, RECEIVED, CURRENT_TIME_MILLIS
    };
}
