/*
 * Holds one ContentValues that subclass setters fill, and insert sends it to the URI each subclass
 * supplies; getValues returns that same live object.
 */
package android.nearby.provider.base;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;

abstract public class ValuesBuilder
{
    protected final ContentValues values = new ContentValues();

    public abstract Uri getContentUri();

    public Uri insert(ContentResolver contentResolver)
    {
        return contentResolver.insert(getContentUri(), getValues());
    }

    public ContentValues getValues()
    {
        return values;
    }
}
