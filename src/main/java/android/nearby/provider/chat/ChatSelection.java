package android.nearby.provider.chat;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.nearby.provider.base.SelectionBuilder;

/**
 * Selection for the Chat table.
 */
public class ChatSelection extends SelectionBuilder<ChatSelection> {
    @Override
    protected Uri getContentUri() {
        return ChatColumns.CONTENT_URI;
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection      A list of which columns to return. Passing null will return
     *                        all columns, which is inefficient.
     */
    public ChatCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        // Returns null when the resolver does, so callers must check before iterating.
        Cursor cursor = contentResolver.query(getUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
        return cursor == null ? null : new ChatCursor(cursor);
    }

    /**
     * Target
     */
    public ChatSelection whereTargetMacAddressIn(String... values) {
        addIn(ChatColumns.TARGET_MAC_ADDRESS, (Object[]) values);
        return this;
    }

    public ChatSelection whereIdIn(long... values) {
        // Qualified as chat._id because a projection with person columns joins person, which also
        // has _id.
        addIn("chat._id", toStringArray(values));
        return this;
    }
}
