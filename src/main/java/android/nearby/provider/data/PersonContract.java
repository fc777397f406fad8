/*
 * Defines the person table's content URI, its column names, and a fixed projection listing the row
 * id plus every person column. containsPersonColumns checks whether a requested projection touches
 * any person column.
 */
package android.nearby.provider.data;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Contract class
 */
public class PersonContract implements BaseColumns {

    /**
     * Both the selection builder and the values builder return this URI, so queries, inserts and
     * updates all go to the same table.
     */
    public static final Uri CONTENT_URI = Uri.parse("content://cache.wind.android.nearby.provider/person");

    /**
     * Returns true when the projection names at least one person column, either bare or
     * table-qualified. For example, {"_id"} gives false, while {"p.rssi"} gives true through the
     * "." + name check.
     */
    public static boolean containsPersonColumns(String[] projection)
    {
        if (projection != null) {
            for (String col : projection) {
                // The _ID column is not tested, so a projection of only ids counts as touching no
                // person column.
                if (col.equals(PersonColumns.MAC_ADDRESS) || col.contains("." + PersonColumns.MAC_ADDRESS))
                    return true;
                if (col.equals(PersonColumns.ALIAS) || col.contains("." + PersonColumns.ALIAS))
                    return true;
                if (col.equals(PersonColumns.ADVERTISER) || col.contains("." + PersonColumns.ADVERTISER))
                    return true;
                if (col.equals(PersonColumns.RSSI) || col.contains("." + PersonColumns.RSSI))
                    return true;
                if (col.equals(PersonColumns.PERSON__CURRENT_TIME_MILLIS) || col.contains("." + PersonColumns.PERSON__CURRENT_TIME_MILLIS))
                    return true;
                if (col.equals(PersonColumns.FAVORITE) || col.contains("." + PersonColumns.FAVORITE))
                    return true;
                if (col.equals(PersonColumns.BLOCK) || col.contains("." + PersonColumns.BLOCK))
                    return true;
                if (col.equals(PersonColumns.NOTIFY_ON_ENTRY) || col.contains("." + PersonColumns.NOTIFY_ON_ENTRY))
                    return true;
                if (col.equals(PersonColumns.NOTIFY_ON_EXIT) || col.contains("." + PersonColumns.NOTIFY_ON_EXIT))
                    return true;
            }
            // This is reached only when every entry has been checked without a match, so an empty
            // array also gives false.
            return false;
        }
        // A null projection conventionally asks for all columns, so it is treated as including the
        // person columns.
        return true;
    }

    /**
     * Columns
     */
    public interface PersonColumns {
        /**
         * 唯一性标识
         */
        String MAC_ADDRESS = "mac_address";

        /**
         * 别名
         */
        String ALIAS = "alias";
        /**
         * 广播消息
         */
        String ADVERTISER = "advertiser";
        /**
         * RSSI
         */
        String RSSI = "rssi";
        /**
         * 当前时间戳
         */
        String PERSON__CURRENT_TIME_MILLIS = "person__current_time_millis";
        /**
         * 是否收藏
         */
        String FAVORITE = "favorite";
        /**
         * 是否屏蔽
         */
        String BLOCK = "block";
        /**
         * 进入时是否通知
         */
        String NOTIFY_ON_ENTRY = "notify_on_entry";
        /**
         * 离开时是否通知
         */
        String NOTIFY_ON_EXIT = "notify_on_exit";
    }

    /**
     * Lists _ID first and then the nine columns in declaration order, which is every column that
     * PersonCursor can read.
     */
    public static final String[] PROJECTION = {
            _ID,
            PersonColumns.MAC_ADDRESS,
            PersonColumns.ALIAS,
            PersonColumns.ADVERTISER,
            PersonColumns.RSSI,
            PersonColumns.PERSON__CURRENT_TIME_MILLIS,
            PersonColumns.FAVORITE,
            PersonColumns.BLOCK,
            PersonColumns.NOTIFY_ON_ENTRY,
            PersonColumns.NOTIFY_ON_EXIT,
    };
}
