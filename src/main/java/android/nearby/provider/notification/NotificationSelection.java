package android.nearby.provider.notification;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.nearby.provider.base.SelectionBuilder;

/**
 * Selection for the Notification table.
 */
public class NotificationSelection extends SelectionBuilder<NotificationSelection> {
    @Override
    protected Uri getContentUri() {
        return NotificationColumns.CONTENT_URI;
    }

    /**
     * Query the given content resolver using this selection.
     *
     * @param contentResolver The content resolver to query.
     * @param projection      A list of which columns to return. Passing null will return
     *                        all columns, which is inefficient.
     * @param sortOrder       How to order the rows, formatted as an SQL ORDER BY clause
     *                        (excluding the ORDER BY itself). Passing null will use the
     *                        default sort order, which may be unordered.
     */
    public NotificationCursor query(ContentResolver contentResolver, String[] projection, String sortOrder) {
        // Returns null when the resolver does. The person getters on the cursor need person
        // columns in the projection, since the join depends on it.
        Cursor cursor = contentResolver.query(getUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
        return cursor == null ? null : new NotificationCursor(cursor);
    }

    public NotificationSelection whereReaderIn(String... values) {
        addIn(NotificationColumns.READER, (Object[]) values);
        return this;
    }
}
