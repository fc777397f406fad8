/*
 * Fills ContentValues for a person row through chained setters and writes them with the inherited
 * insert or with update. setMacAddress and setAdvertiser reject null, matching the getters in
 * PersonCursor that throw on NULL. setAlias stores an explicit null when given one. The values are
 * never cleared, so a reused builder keeps every field set earlier.
 */
package android.nearby.provider.data;

import android.content.ContentResolver;
import android.nearby.provider.base.ValuesBuilder;
import android.nearby.provider.data.PersonContract.PersonColumns;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

public class PersonValuesBuilder extends ValuesBuilder
{
    public PersonValuesBuilder setRssi(int rssi)
    {
        // Setting the same field twice keeps only the last value, because ContentValues maps each
        // key to one value.
        values.put(PersonColumns.RSSI, rssi);
        return this;
    }

    public PersonValuesBuilder setCurrentTimeMillis(long currentTimeMillis)
    {
        values.put(PersonColumns.PERSON__CURRENT_TIME_MILLIS, currentTimeMillis);
        return this;
    }

    public PersonValuesBuilder setMacAddress(@NonNull String macAddress)
    {
        if (macAddress == null) {
            // Failing here, before anything is stored, keeps a null MAC address out of the values
            // that insert or update would send.
            throw new IllegalArgumentException("macAddress must not be null");
        }
        values.put(PersonColumns.MAC_ADDRESS, macAddress);
        return this;
    }

    public PersonValuesBuilder setFavorite(boolean favorite)
    {
        // Booleans go in as Boolean, and PersonCursor reads them back as integers where nonzero
        // means true.
        values.put(PersonColumns.FAVORITE, favorite);
        return this;
    }

    @Override
    public Uri getContentUri()
    {
        return PersonContract.CONTENT_URI;
    }

    public PersonValuesBuilder setAlias(@Nullable String alias)
    {
        // A null alias is stored as an explicit NULL for the column, whereas never calling this
        // setter leaves the column out of the values.
        values.put(PersonColumns.ALIAS, alias);
        return this;
    }

    public PersonValuesBuilder setBlock(boolean block)
    {
        values.put(PersonColumns.BLOCK, block);
        return this;
    }

    public PersonValuesBuilder setAdvertiser(@NonNull String advertiser)
    {
        if (advertiser == null) {
            throw new IllegalArgumentException("advertiser must not be null");
        }
        values.put(PersonColumns.ADVERTISER, advertiser);
        return this;
    }

    public PersonValuesBuilder setNotifyOnEntry(boolean notifyOnEntry)
    {
        values.put(PersonColumns.NOTIFY_ON_ENTRY, notifyOnEntry);
        return this;
    }

    public PersonValuesBuilder setNotifyOnExit(boolean notifyOnExit)
    {
        values.put(PersonColumns.NOTIFY_ON_EXIT, notifyOnExit);
        return this;
    }


    public int update(ContentResolver contentResolver, @Nullable PersonSelection where)
    {
        // When where is null, both the selection and its arguments are null, so no filter is
        // passed and the provider decides which rows change. The return value is the row count the
        // provider reports.
        return contentResolver.update(getContentUri(),
                getValues(),
                where == null ? null : where.getSelection(),
                where == null ? null : where.getSelectionArgs());
    }

}
