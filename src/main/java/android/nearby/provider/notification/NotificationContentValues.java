package android.nearby.provider.notification;

import android.content.ContentResolver;
import android.net.Uri;
import android.nearby.provider.base.ValuesBuilder;
import android.support.annotation.Nullable;

/**
 * Content values wrapper which uses type safe setters for Notification
 */
public class NotificationContentValues extends ValuesBuilder {
    @Override
    public Uri getContentUri() {
        return NotificationColumns.CONTENT_URI;
    }

    /**
     * Update row(s) using the values stored in this object and the given selection and selection args.
     *
     * @param contentResolver The content resolver to use.
     * @param where           The where clause to use with the selection. Can be null.
     */
    public int update(ContentResolver contentResolver, @Nullable NotificationSelection where) {
        // With a null where, both selection and args are null and nothing limits which
        // notification rows are updated.
        return contentResolver.update(getContentUri(), getValues(), where == null ? null : where.getSelection(), where == null ? null : where.getSelectionArgs());
    }

    public NotificationContentValues setReader(@Nullable String reader) {
        // reader is the only column set here; null clears it. The triggers insert notifications
        // with reader null.
        values.put(NotificationColumns.READER, reader);
        return this;
    }
}
