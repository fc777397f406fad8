/*
 * Serves the chat, notification and person tables of NearbyDatabase through content URIs under one
 * authority. Each URI is matched to a table code, and createQueryParams turns it into the table,
 * id column, FROM clause and selection that the base class works with. A row URI ending in a
 * numeric id adds an id test in front of the caller's selection. For chat and notification, the
 * person table is joined only when the projection asks for person columns. The CRUD methods add
 * nothing of their own.
 */
package android.nearby.provider;

import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.nearby.provider.base.BaseContentProvider;
import android.nearby.provider.chat.ChatColumns;
import android.nearby.provider.data.PersonContract;
import android.nearby.provider.notification.NotificationColumns;
import android.net.Uri;

public class NearbyProvider extends BaseContentProvider {
    @SuppressWarnings("unused")
    private static final String TAG = NearbyProvider.class.getSimpleName();

    /**
     * The '#' wildcard matches only a numeric segment, so every *_ID code carries a numeric last
     * path segment.
     */
    private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Codes come in pairs: even codes mean a whole table, odd codes mean one row by id.
     */
    private static final int CHAT = 0;

    private static final int CHAT_ID = 1;

    private static final int NOTIFICATION = 2;

    private static final int NOTIFICATION_ID = 3;

    private static final int PERSON = 4;

    private static final int PERSON_ID = 5;

    static {
        URI_MATCHER.addURI("cache.wind.android.nearby.provider", "chat", CHAT);
        URI_MATCHER.addURI("cache.wind.android.nearby.provider", "chat/#", CHAT_ID);
        URI_MATCHER.addURI("cache.wind.android.nearby.provider", "notification", NOTIFICATION);
        URI_MATCHER.addURI("cache.wind.android.nearby.provider", "notification/#", NOTIFICATION_ID);
        URI_MATCHER.addURI("cache.wind.android.nearby.provider", "person", PERSON);
        URI_MATCHER.addURI("cache.wind.android.nearby.provider", "person/#", PERSON_ID);
    }

    @Override
    protected SQLiteOpenHelper getDatabaseHelper() {
        return NearbyDatabase.getInstance(getContext());
    }

    @Override
    protected boolean isTransactional() {
        return false;
    }

    /**
     * Any URI the matcher does not know throws IllegalArgumentException here, before any SQL is
     * built.
     */
    @Override
    protected QueryParams createQueryParams(Uri uri, String selection, String[] projection) {
        QueryParams result = new QueryParams();
        int match = URI_MATCHER.match(uri);
        String id = null;
        switch (match) {
            case CHAT:
            case CHAT_ID: {
                result.table = NearbyDatabase.CHAT;
                result.idColumn = ChatColumns._ID;
                result.joinedTables = NearbyDatabase.CHAT;
                // person is aliased so its columns can be read in the same row as chat's, as
                // ChatCursor.getAlias does.
                if (PersonContract.containsPersonColumns(projection)) {
                    result.joinedTables += " LEFT OUTER JOIN person AS chat__person ON chat.person_id=chat__person._id";
                }
                // Qualified because the joined person table also has an _id column, which would
                // make a bare _id ambiguous.
                result.qualifiedIdColumn = "chat._id";

                break;
            }
            case NOTIFICATION:
            case NOTIFICATION_ID: {
                result.table = NearbyDatabase.NOTIFICATION;
                result.idColumn = NotificationColumns._ID;
                result.joinedTables = NearbyDatabase.NOTIFICATION;
                if (PersonContract.containsPersonColumns(projection)) {
                    result.joinedTables += " LEFT OUTER JOIN person AS notification__person ON notification.person_id=notification__person._id";
                }
                result.qualifiedIdColumn = "notification._id";

                break;
            }
            case PERSON:
            case PERSON_ID: {
                result.table = NearbyDatabase.PERSON;
                result.idColumn = "_id";
                result.joinedTables = NearbyDatabase.PERSON;

                result.qualifiedIdColumn = "person._id";

                break;
            }
            default: {
                throw new IllegalArgumentException("The uri '" + uri
                        + "' is not supported by this ContentProvider");
            }
        }

        // Only row URIs set id; table URIs leave it null.
        switch (match) {
            case CHAT_ID:
            case NOTIFICATION_ID:
            case PERSON_ID: {
                id = uri.getLastPathSegment();
            }
        }
        if (id != null) {
            if (selection != null) {
                result.selection = result.table + "." + result.idColumn + "=" + id + " and (" + selection + ")";
            } else {
                result.selection = result.table + "." + result.idColumn + "=" + id;
            }
        } else {
            // Table URIs pass the caller's selection through unchanged, null included.
            result.selection = selection;
        }
        return result;
    }

    /**
     * Table URIs get the dir type and row URIs the item type; an unmatched URI returns null here
     * instead of throwing.
     */
    @Override
    public String getType(Uri uri) {
        switch (URI_MATCHER.match(uri)) {
            case CHAT:
                return "vnd.android.cursor.dir/chat";
            case CHAT_ID:
                return "vnd.android.cursor.item/chat";
            case NOTIFICATION:
                return "vnd.android.cursor.dir/notification";
            case NOTIFICATION_ID:
                return "vnd.android.cursor.item/notification";
            case PERSON:
                return "vnd.android.cursor.dir/person";
            case PERSON_ID:
                return "vnd.android.cursor.item/person";
        }
        return null;
    }

    /**
     * The CRUD overrides forward unchanged to BaseContentProvider.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return super.query(uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return super.insert(uri, contentValues);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] contentValues) {
        return super.bulkInsert(uri, contentValues);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return super.delete(uri, selection, selectionArgs);
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return super.update(uri, contentValues, selection, selectionArgs);
    }
}
