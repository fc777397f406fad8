/*
 * Typed reader over a person query result, where each getter resolves its column name through the
 * cached index of ColumnCachingCursor and reads the current row. Columns the model treats as
 * required throw NullPointerException when the stored value is NULL, and getAlias alone passes
 * NULL through as null. The cursor must be positioned on a row before any getter is called. Every
 * column read must be present in the projection used for the query, or the index lookup throws
 * IllegalArgumentException.
 */
package android.nearby.provider.data;

import android.database.Cursor;
import android.nearby.provider.base.ColumnCachingCursor;
import android.nearby.provider.data.PersonContract.PersonColumns;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class PersonCursor extends ColumnCachingCursor {
    public PersonCursor(Cursor cursor) {
        super(cursor);
    }

    public long getId() {
        // Unboxing the Long directly would also throw on NULL, but this explicit check gives a
        // message that names the column.
        Long res = getLongOrNull(PersonContract._ID);
        if (res == null) {
            throw new NullPointerException("The value of '_id' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    /**
     * 唯一标识
     */
    @NonNull
    public String getMacAddress() {
        String res = getStringOrNull(PersonColumns.MAC_ADDRESS);
        if (res == null) {
            throw new NullPointerException("The value of 'mac_address' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    /**
     * 别名
     */
    @Nullable
    public String getAlias() {
        // This is the only getter without a null check, so callers must handle a missing alias.
        return getStringOrNull(PersonColumns.ALIAS);
    }

    /**
     * 广播消息
     */
    @NonNull
    public String getAdvertiser() {
        String res = getStringOrNull(PersonColumns.ADVERTISER);
        if (res == null) {
            throw new NullPointerException("The value of 'advertiser' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    /**
     * RSSI
     */
    public int getRssi() {
        // The value is read with getInt, so a stored value outside the int range is not reported
        // as an error here.
        Integer res = getIntOrNull(PersonColumns.RSSI);
        if (res == null) {
            throw new NullPointerException("The value of 'rssi' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    /**
     * 当前时间戳
     */
    public long getCurrentTimeMillis() {
        Long res = getLongOrNull(PersonColumns.PERSON__CURRENT_TIME_MILLIS);
        if (res == null) {
            throw new NullPointerException("The value of 'current_time_millis' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    /**
     * 是否星标
     */
    public boolean isFavorite() {
        // This getter and the three boolean getters below all treat any nonzero integer as true,
        // matching how ColumnCachingCursor converts the value.
        Boolean res = getBooleanOrNull(PersonColumns.FAVORITE);
        if (res == null) {
            throw new NullPointerException("The value of 'favorite' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    /**
     * 是否屏蔽
     */
    public boolean isBlock() {
        Boolean res = getBooleanOrNull(PersonColumns.BLOCK);
        if (res == null) {
            throw new NullPointerException("The value of 'block' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    /**
     * 进入时是否通知
     */
    public boolean isNotifyOnEntry() {
        Boolean res = getBooleanOrNull(PersonColumns.NOTIFY_ON_ENTRY);
        if (res == null) {
            throw new NullPointerException("The value of 'notify_on_entry' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }

    /**
     * 离开时是否通知
     */
    public boolean isNotifyOnExit() {
        Boolean res = getBooleanOrNull(PersonColumns.NOTIFY_ON_EXIT);
        if (res == null) {
            throw new NullPointerException("The value of 'notify_on_exit' in the database was null, which is not allowed according to the model definition");
        }
        return res;
    }
}
