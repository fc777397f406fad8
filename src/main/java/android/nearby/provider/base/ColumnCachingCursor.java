/*
 * Wraps a Cursor so that subclasses can read columns by name and get boxed values, with null
 * standing for SQL NULL. Every typed getter first resolves the name through getCachedColumnIndex.
 * That method fills a per-instance map the first time each name is used, so later reads of the
 * same column skip the lookup.
 */
package android.nearby.provider.base;

import android.database.Cursor;
import android.database.CursorWrapper;

import java.util.HashMap;

abstract public class ColumnCachingCursor extends CursorWrapper
{

    /**
     * 定义一HashMap,用来存放列名和该列索引值的键值对，便于快速获取该列索引。
     */
    private final HashMap<String, Integer> columnIndexCache;

    public ColumnCachingCursor(Cursor cursor)
    {
        super(cursor);
        // Sizing the map at count * 4 / 3 with load factor 0.75 lets every column fit without a
        // resize; for example, 10 columns give 13, which rounds up to 16 buckets with a threshold
        // of 12.
        this.columnIndexCache = new HashMap<String, Integer>(cursor.getColumnCount() * 4 / 3, 0.75f);
    }

    /**
     * 返回列索引，首次查询后缓存；列不存在时抛出异常。
     */
    protected int getCachedColumnIndex(String columnName)
    {
        Integer cachedResult = columnIndexCache.get(columnName);
        if (cachedResult == null) {
            // For an unknown name this throws IllegalArgumentException before the put, so the map
            // never holds misses and a later call looks the name up again.
            cachedResult = getColumnIndexOrThrow(columnName);
            columnIndexCache.put(columnName, cachedResult);
        }
        return cachedResult;
    }

    public String getStringOrNull(String column)
    {
        int index = getCachedColumnIndex(column);
        return isNull(index) ? null : getString(index);
    }

    public Integer getIntOrNull(String column)
    {
        int index = getCachedColumnIndex(column);
        return isNull(index) ? null : getInt(index);
    }

    public Long getLongOrNull(String column)
    {
        int index = getCachedColumnIndex(column);
        return isNull(index) ? null : getLong(index);
    }

    public Boolean getBooleanOrNull(String column)
    {
        int index = getCachedColumnIndex(column);
        // Any nonzero stored integer reads as true and only 0 reads as false.
        return isNull(index) ? null : getInt(index) != 0;
    }
}
