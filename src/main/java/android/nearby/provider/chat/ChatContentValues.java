/*
 * Collects the column values for one chat row in the map inherited from ValuesBuilder. Each setter
 * returns this so calls can be chained, and the values go to the chat content URI.
 */
package android.nearby.provider.chat;

import android.net.Uri;
import android.nearby.provider.base.ValuesBuilder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Content values wrapper which uses type safe setters for Chat
 */
public class ChatContentValues extends ValuesBuilder {
    @Override
    public Uri getContentUri() {
        return ChatColumns.CONTENT_URI;
    }

    /**
     * Current time millis in device
     */
    public ChatContentValues setCurrentTimeMillis(long value) {
        values.put(ChatColumns.CURRENT_TIME_MILLIS, value);
        return this;
    }

    /**
     * Person
     */
    public ChatContentValues setPersonId(@Nullable Long value) {
        // null is allowed and stored as SQL NULL, since person_id has no NOT NULL rule.
        values.put(ChatColumns.PERSON_ID, value);
        return this;
    }

    /**
     * Target
     */
    public ChatContentValues setTargetMacAddress(@NonNull String value) {
        // Checked here because target_mac_address is NOT NULL, so a null would otherwise fail only
        // when the row is inserted.
        if (value == null) {
            throw new IllegalArgumentException("targetMacAddress must not be null");
        }
        values.put(ChatColumns.TARGET_MAC_ADDRESS, value);
        return this;
    }

    /**
     * Message
     */
    public ChatContentValues setMessage(@Nullable String value) {
        values.put(ChatColumns.MESSAGE, value);
        return this;
    }

    public ChatContentValues setReceived(boolean value) {
        // ContentValues keeps a Boolean, which SQLite stores in the INTEGER column as 1 or 0.
        values.put(ChatColumns.RECEIVED, value);
        return this;
    }
}
