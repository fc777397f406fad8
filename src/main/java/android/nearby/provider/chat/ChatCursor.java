/*
 * Wraps a chat query cursor with typed getters that read each column by name through
 * ColumnCachingCursor. Getters for NOT NULL columns turn a null into a NullPointerException that
 * names the column, while the nullable ones return null as is.
 */
package android.nearby.provider.chat;

import android.database.Cursor;
import android.nearby.provider.base.ColumnCachingCursor;
import android.support.annotation.Nullable;

/**
 * Cursor wrapper which uses type safe getters for Chat
 */
public class ChatCursor extends ColumnCachingCursor {
    public ChatCursor(Cursor cursor) {
        super(cursor);
    }

    /**
     * Primary key.
     */
    public long getId() {
        // The null check makes a missing value fail with a message naming the column, not a bare
        // unboxing error.
        Long _id = getLongOrNull(ChatColumns._ID);
        if (_id == null) {
            throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
        }
        return _id;
    }

    @Nullable
    /**
     * Person
     */
    public Long getPersonId() {
        return getLongOrNull(ChatColumns.PERSON_ID);
    }

    /**
     * alias is a person column, so it is present only when the projection caused the provider to
     * join person.
     */
    @Nullable
    public String getAlias() {
        return getStringOrNull("alias");
    }

    @Nullable
    /**
     * Message
     */
    public String getMessage() {
        return getStringOrNull(ChatColumns.MESSAGE);
    }

    public boolean isReceived() {
        // The stored 0 or 1 comes back as a Boolean, and null is rejected before unboxing.
        Boolean received = getBooleanOrNull(ChatColumns.RECEIVED);
        if (received == null) {
            throw new NullPointerException("The value of 'received' in the database was null, which is not allowed according to the model definition");
        }
        return received;
    }

    /**
     * Current time millis in device
     */
    public long getCurrentTimeMillis() {
        Long currentTimeMillis = getLongOrNull(ChatColumns.CURRENT_TIME_MILLIS);
        if (currentTimeMillis == null) {
            throw new NullPointerException("The value of 'current_time_millis' in the database was null, which is not allowed according to the model definition");
        }
        return currentTimeMillis;
    }
}
