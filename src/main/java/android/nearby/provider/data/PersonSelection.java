/*
 * Builds a query filter on the person table by handing column conditions to the inherited
 * SelectionBuilder. Each where method returns this, so conditions can be chained before query
 * runs. query passes the accumulated selection and arguments to ContentResolver.query and wraps
 * the result in a PersonCursor.
 */
package android.nearby.provider.data;

import android.content.ContentResolver;
import android.database.Cursor;
import android.nearby.provider.base.SelectionBuilder;
import android.nearby.provider.data.PersonContract.PersonColumns;
import android.net.Uri;

public class PersonSelection extends SelectionBuilder<PersonSelection>
{

    @Override
    protected Uri getContentUri()
    {
        return PersonContract.CONTENT_URI;
    }

    /**
     * 当前时间戳
     */
    public PersonSelection whereCurrentTimeMillis(long value)
    {
        addIn(PersonColumns.PERSON__CURRENT_TIME_MILLIS, value);
        return this;
    }

    /**
     * 是否星标
     */
    public PersonSelection whereFavorite(boolean value)
    {
        // Booleans are converted with toSelectionArg rather than passed as Java booleans, so that
        // the argument matches how the flag is stored.
        addIn(PersonColumns.FAVORITE, toSelectionArg(value));
        return this;
    }

    /**
     * 唯一性标识
     */
    public PersonSelection whereMacAddressIn(String... values)
    {
        addIn(PersonColumns.MAC_ADDRESS, (Object[]) values);
        return this;
    }

    /**
     * 是否屏蔽
     */
    public PersonSelection whereBlock(boolean value)
    {
        addIn(PersonColumns.BLOCK, toSelectionArg(value));
        return this;
    }

    /**
     * RSSI
     */
    public PersonSelection whereRssiIn(int... values)
    {
        // An int array cannot be passed where Object[] is expected, so toObjectArray boxes it
        // first; rssiNot below does the same.
        addIn(PersonColumns.RSSI, toObjectArray(values));
        return this;
    }

    /**
     * 别名
     */
    public PersonSelection whereAliasIn(String... values)
    {
        addIn(PersonColumns.ALIAS, values);
        return this;
    }


    /**
     * This is a strict comparison, so rows whose timestamp equals the given value are not matched.
     */
    public PersonSelection currentTimeMillisLt(long value)
    {
        addLessThan(PersonColumns.PERSON__CURRENT_TIME_MILLIS, value);
        return this;
    }

    public PersonSelection rssiNot(int... values)
    {
        addNotIn(PersonColumns.RSSI, toObjectArray(values));
        return this;
    }

    /**
     * 获取Cursor
     */
    public PersonCursor query(ContentResolver contentResolver, String[] projection, String sortOrder)
    {
        // Any caller projection must include every column that will later be read through
        // PersonCursor, and PersonContract.PROJECTION covers them all.
        Cursor cursor = contentResolver.query(getUri(), projection, getSelection(), getSelectionArgs(), sortOrder);
        if (cursor == null) {
            // ContentResolver.query may return null, for example when no provider answers, so
            // callers must check for null before use and close the cursor when done.
            return null;
        }
        return new PersonCursor(cursor);
    }
}
