/*
 * A generic ContentProvider over one SQLite helper. Each call asks the subclass for a QueryParams
 * built from the URI and selection, then runs the matching SQLiteDatabase call. Writes that change
 * rows notify the table URI, and query cursors watch that same URI. So any change made through
 * this provider refreshes every open cursor of the table, whatever row URI was used.
 */
package android.nearby.provider.base;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Runs the provider's SQL from the QueryParams that the subclass makes for each URI, and tells
 * the observers of the table URI about every change.
 */
public abstract class BaseContentProvider extends ContentProvider
{
    /**
     * table is the one table written to. joinedTables is the FROM clause for queries and equals
     * table when nothing is joined. selection is the final where clause, so the subclass must fold
     * the caller's selection into it.
     */
    public static class QueryParams
    {
        public String table;
        public String joinedTables;
        public String idColumn;
        public String qualifiedIdColumn;
        public String selection;
    }

    protected abstract SQLiteOpenHelper getDatabaseHelper();

    protected abstract boolean isTransactional();

    protected abstract QueryParams createQueryParams(Uri uri, String selection, String[] projection);

    @Override
    public boolean onCreate()
    {
        // Nothing is set up here; the database opens on the first getReadableDatabase or
        // getWritableDatabase call.
        return true;
    }

    private Uri getTableUri(Uri uri, QueryParams params)
    {
        return new Uri.Builder().scheme(uri.getScheme()).authority(uri.getAuthority())
                .appendPath(params.table).build();
    }

    private void notifyChange(Uri uri, QueryParams params)
    {
        getContext().getContentResolver().notifyChange(getTableUri(uri, params), null);
    }

    /**
     * In a joined query a bare "_id" would be ambiguous, so it is read from the queried table.
     */
    private String[] qualifyIdColumn(String[] projection, QueryParams params)
    {
        // joinedTables must be non-null, since equals is called on it. Example: {"_id","alias"}
        // with idColumn _id and qualifiedIdColumn person._id becomes {"person._id AS
        // _id","alias"}. The clone leaves the caller's array unchanged.
        if (projection == null || params.joinedTables.equals(params.table)) {
            return projection;
        }
        String[] result = projection.clone();
        for (int i = 0; i < result.length; i++) {
            if (result[i].equals(params.idColumn)) {
                result[i] = params.qualifiedIdColumn + " AS " + params.idColumn;
            }
        }
        return result;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        QueryParams params = createQueryParams(uri, selection, projection);
        // Only params.selection is used, while selectionArgs pass straight through, so its
        // placeholders must match the caller's arguments.
        Cursor cursor = getDatabaseHelper().getReadableDatabase().query(params.joinedTables,
                qualifyIdColumn(projection, params), params.selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), getTableUri(uri, params));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        QueryParams params = createQueryParams(uri, null, null);
        // insertOrThrow throws SQLException on failure, so nothing is notified then. The returned
        // URI is the table URI plus the new row id.
        long rowId = getDatabaseHelper().getWritableDatabase().insertOrThrow(params.table, null, values);
        notifyChange(uri, params);
        return getTableUri(uri, params).buildUpon().appendEncodedPath(String.valueOf(rowId)).build();
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values)
    {
        QueryParams params = createQueryParams(uri, null, null);
        SQLiteDatabase db = getDatabaseHelper().getWritableDatabase();
        int count = 0;
        // isTransactional is called three times in this method, so it must give the same answer
        // each time to keep begin and end paired.
        if (isTransactional()) {
            db.beginTransaction();
        }
        try {
            for (ContentValues value : values) {
                // An exception skips setTransactionSuccessful, so endTransaction rolls back the
                // whole batch. Without a transaction, the rows already inserted stay. In either
                // case nothing is notified.
                db.insertOrThrow(params.table, null, value);
                count++;
            }
            if (isTransactional()) {
                db.setTransactionSuccessful();
            }
        } finally {
            if (isTransactional()) {
                db.endTransaction();
            }
        }
        // Observers hear nothing when no row was written.
        if (count != 0) {
            notifyChange(uri, params);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        QueryParams params = createQueryParams(uri, selection, null);
        int count = getDatabaseHelper().getWritableDatabase().update(params.table, values, params.selection,
                selectionArgs);
        if (count != 0) {
            notifyChange(uri, params);
        }
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        QueryParams params = createQueryParams(uri, selection, null);
        // A null params.selection deletes every row of the table.
        int count = getDatabaseHelper().getWritableDatabase().delete(params.table, params.selection, selectionArgs);
        if (count != 0) {
            notifyChange(uri, params);
        }
        return count;
    }
}
