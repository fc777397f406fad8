/*
 * Gives the app one shared SQLiteOpenHelper for nearby.db, created lazily through getInstance. On
 * first creation it builds the chat, notification and person tables and their indexes. It calls
 * the NearbyTriggers hooks once before the tables are made and once after, so the triggers are
 * installed after the tables exist. Each later open turns on foreign keys for writable
 * connections. onUpgrade only forwards to NearbyTriggers.
 */
package android.nearby.provider;

import android.annotation.TargetApi;
import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

/**
 * SQLite database helper class for database nearby.db.
 */
public class NearbyDatabase extends SQLiteOpenHelper {

    private static final String TAG = NearbyDatabase.class.getSimpleName();

    /**
     * Table names that NearbyProvider uses both as the target table and as the start of its FROM
     * clause.
     */
    public static final String PERSON = "person";

    public static final String CHAT = "chat";

    public static final String NOTIFICATION = "notification";

    /**
     * Kept only so it can be handed to every NearbyTriggers hook along with the database.
     */
    private final Context context;

    private final NearbyTriggers triggers;

    private static final String DATABASE_FILE_NAME = "nearby.db";

    /**
     * Passed to SQLiteOpenHelper; raising it makes the helper call onUpgrade, which only forwards
     * to NearbyTriggers.
     */
    private static final int DATABASE_VERSION = 1;
    /**
     * The single helper returned by every getInstance call once it has been built.
     */
    private static NearbyDatabase instance;

    private NearbyDatabase(Context context) {
        super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION);
        this.context = context;
        triggers = new NearbyTriggers();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private NearbyDatabase(Context context, DatabaseErrorHandler errorHandler) {
        super(context, DATABASE_FILE_NAME, null, DATABASE_VERSION, errorHandler);
        this.context = context;
        triggers = new NearbyTriggers();
    }

    /**
     * Builds the helper from the application context so the cached instance does not hold a
     * shorter-lived context. Later calls return the same object and ignore cxt.
     */
    public static NearbyDatabase getInstance(Context cxt) {
        if (instance == null) {
            instance = createInstance(cxt.getApplicationContext());
        }
        return instance;
    }

    /**
     * SQLite leaves foreign keys off on each new connection, so this runs on every open. Without
     * it the ON DELETE CASCADE rules on chat and notification have no effect.
     */
    private void enableForeignKeys(SQLiteDatabase db) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            enableForeignKeysPragma(db);
        } else {
            enableForeignKeysApi16(db);
        }
    }

    /**
     * The SQLiteOpenHelper constructor that takes a DatabaseErrorHandler exists only from API 11,
     * so older devices get the plain constructor.
     */
    private static NearbyDatabase createInstance(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                ? createLegacyInstance(context)
                : createInstanceWithErrorHandler(context);
    }

    private void enableForeignKeysPragma(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys=ON;");
    }

    private static NearbyDatabase createLegacyInstance(Context context) {
        return new NearbyDatabase(context);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    private void enableForeignKeysApi16(SQLiteDatabase db) {
        db.setForeignKeyConstraintsEnabled(true);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private static NearbyDatabase createInstanceWithErrorHandler(Context context) {
        // DefaultDatabaseErrorHandler deletes the database file when SQLite reports corruption.
        return new NearbyDatabase(context, new DefaultDatabaseErrorHandler());
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        // Runs before any table exists; createTriggers runs last, after person and notification
        // are both made, because its triggers name those tables.
        triggers.onPreCreate(context, db);
        // chat names person as its foreign key parent before person is created. SQLite allows this
        // because it checks the parent only when rows change.
        db.execSQL("CREATE TABLE IF NOT EXISTS chat ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "person_id INTEGER, "
                + "target_mac_address TEXT NOT NULL, "
                + "message TEXT, "
                + "received INTEGER NOT NULL, "
                + "chat__current_time_millis INTEGER NOT NULL"
                + " , CONSTRAINT fk_person_id FOREIGN KEY (person_id) REFERENCES person (_id) ON DELETE CASCADE "
                + ");");
        db.execSQL("CREATE INDEX IDX_CHAT_TARGET_MAC_ADDRESS  ON chat ( target_mac_address );");

        db.execSQL("CREATE TABLE IF NOT EXISTS notification ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "person_id INTEGER NOT NULL, "
                + "event INTEGER NOT NULL, "
                + "notification__current_time_millis INTEGER NOT NULL, "
                + "reader TEXT"
                + " , CONSTRAINT fk_person_id FOREIGN KEY (person_id) REFERENCES person (_id) ON DELETE CASCADE "
                + ");");

        // Because of ON CONFLICT REPLACE, inserting a person whose mac_address is already stored
        // replaces that row instead of failing.
        db.execSQL("CREATE TABLE IF NOT EXISTS person ( "
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "mac_address TEXT NOT NULL, "
                + "alias TEXT, "
                + "advertiser TEXT NOT NULL, "
                + "rssi INTEGER NOT NULL, "
                + "person__current_time_millis INTEGER NOT NULL, "
                + "favorite INTEGER NOT NULL DEFAULT 0, "
                + "block INTEGER NOT NULL DEFAULT 0, "
                + "notify_on_entry INTEGER NOT NULL DEFAULT 0, "
                + "notify_on_exit INTEGER NOT NULL DEFAULT 0"
                + " , CONSTRAINT unique_mac_address UNIQUE (mac_address) ON CONFLICT REPLACE "
                + ");");
        db.execSQL("CREATE INDEX IDX_PERSON_MAC_ADDRESS  ON person ( mac_address );");

        triggers.createTriggers(context, db);
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // Foreign keys are set only on writable connections, while triggers.onOpen runs in both
        // cases.
        if (!db.isReadOnly()) {
            enableForeignKeys(db);
        }
        triggers.onOpen(context, db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        triggers.onUpgrade(context, db, oldVersion, newVersion);
    }
}
