/*
 * Builds the SQLite schema for a music library out of concatenated SQL fragments, then creates or
 * migrates it through SQLiteOpenHelper. Each CREATE statement is assembled once into a static
 * field. onCreate runs these statements and fills source_folders with the storage folders that
 * StorageUtils reports. onUpgrade applies version steps; the only step adds an excluded column to
 * tracks and track_lists.
 */
package biz.valnonix.mdplayer.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import biz.valnonix.mdplayer.storage.StorageUtils;

public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String ON_DELETE_CASCADE = " ON DELETE CASCADE ";
    private static final String QR_FOREIGN_KEY = " FOREIGN KEY ";
    private static final String QR_REFERENCES = " REFERENCES ";

    private static final String QR_CREATE_TABLE = "CREATE TABLE ";
    private static final String QR_TEXT = " TEXT ";
    public static final String COUNT_COLUMN = "count";
    private static final String QR_TEXT_UNIQUE = " TEXT UNIQUE ";
    /**
     * Every INTEGER column, including the link columns in track_lists_data, gets DEFAULT 0, so an
     * insert that leaves one out stores 0 rather than NULL.
     */
    private static final String QR_INTEGER = " INTEGER DEFAULT 0 ";
    private static final String QR_PRIMARY_KEY = " INTEGER PRIMARY KEY AUTOINCREMENT";

    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version as oldVersion, so
     * each increase needs a matching branch there.
     */
    private static final int DATABASE_VERSION = 2;

    /**
     * The QR_ fragments are compile-time constants, so these builders can read them during static
     * initialization whatever their declaration order.
     */
    private static final String CREATE_TABLE_SOURCE_FOLDERS = createTableSourceFolders();
    private static final String CREATE_TABLE_HIDDEN_FOLDERS = createTableHiddenFolders();
    private static final String CREATE_TABLE_TRACKS = createTableTracks();
    private static final String CREATE_TABLE_TRACK_LISTS = createTrackListsTable();
    private static final String CREATE_TABLE_TRACK_LISTS_DATA = createTrackListsDataTable();
    private static final String CREATE_TABLE_SEARCH_HISTORY = createSearchHistoryTable();

    private static String createTableSourceFolders() {
        return QR_CREATE_TABLE + "source_folders"
                + " (" + "_id" + QR_PRIMARY_KEY
                + ", " + "path" + QR_TEXT_UNIQUE
                + ");";
    }

    private static String createTableHiddenFolders() {
        return QR_CREATE_TABLE + "hidden_folders"
                + " (" + "_id" + QR_PRIMARY_KEY
                + ", " + "path" + QR_TEXT_UNIQUE
                + ", " + "name" + QR_TEXT
                + ");";
    }

    private static String createTableTracks() {
        return QR_CREATE_TABLE + "tracks"
                + " (" + "_id" + QR_PRIMARY_KEY
                + ", " + "file_folder_path" + QR_TEXT
                + ", " + "file_name" + QR_TEXT
                + ", " + "file_size" + QR_INTEGER
                + ", " + "last_modified" + QR_INTEGER
                + ", " + "added_timestamp" + QR_INTEGER
                + ", " + "duration" + QR_INTEGER
                + ", " + "title" + QR_TEXT
                + ", " + "artist" + QR_TEXT
                + ", " + "composer" + QR_TEXT
                + ", " + "album" + QR_TEXT
                + ", " + "genre" + QR_TEXT
                + ", " + "year" + QR_TEXT
                + ", " + "track_number" + QR_INTEGER
                + ", " + "bit_rate" + QR_INTEGER
                + ", " + "is_favorite" + QR_INTEGER
                + ", " + "number_of_playbacks" + QR_INTEGER
                + ", " + "codec" + QR_TEXT
                + ", " + "has_artwork" + QR_INTEGER
                + ", " + "excluded" + QR_INTEGER
                + ");";
    }

    private static String createTrackListsTable() {
        return QR_CREATE_TABLE + "track_lists"
                + " (" + "_id" + QR_PRIMARY_KEY
                + ", " + "type" + QR_INTEGER
                + ", " + "name" + QR_TEXT
                + ", " + "data1" + QR_TEXT
                + ", " + "excluded" + QR_INTEGER
                + ");";
    }

    /**
     * Each row places one track in one list at a position; the cascades remove link rows when the
     * track or list is deleted, though SQLite applies them only when foreign key enforcement is
     * enabled on the connection.
     */
    private static String createTrackListsDataTable() {
        return QR_CREATE_TABLE + "track_lists_data"
                + " (" + "_id" + QR_PRIMARY_KEY
                + ", " + "track_list_id" + QR_INTEGER
                + ", " + "track_id" + QR_INTEGER
                + ", " + "order_in_playlist" + QR_INTEGER
                + ", " + QR_FOREIGN_KEY + " (" + "track_id" + ") "
                    + QR_REFERENCES + "tracks" + "(" + "_id" + ")"
                + ON_DELETE_CASCADE + ", "
                + QR_FOREIGN_KEY + " (" + "track_list_id" + ") "
                    + QR_REFERENCES + "track_lists" + "(" + "_id" + ")"
                + ON_DELETE_CASCADE
                + ");";
    }

    /**
     * Because query is UNIQUE, inserting a query that is already stored fails unless the caller
     * picks a conflict strategy such as replace.
     */
    private static String createSearchHistoryTable() {
        return QR_CREATE_TABLE + "search_history"
                + " (" + "_id" + QR_PRIMARY_KEY
                + ", " + "query" + QR_TEXT_UNIQUE
                + ", " + "timestamp" + QR_INTEGER
                + ");";
    }

    public DatabaseHelper(Context context) {
        // A null factory selects the default cursor; the "music_library" file is opened, and
        // created or upgraded, only on the first getReadableDatabase or getWritableDatabase call.
        super(context, "music_library", null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The tables that track_lists_data references are created before it.
        database.execSQL(CREATE_TABLE_TRACKS);
        database.execSQL(CREATE_TABLE_TRACK_LISTS);
        database.execSQL(CREATE_TABLE_TRACK_LISTS_DATA);
        database.execSQL(CREATE_TABLE_SOURCE_FOLDERS);
        database.execSQL(CREATE_TABLE_HIDDEN_FOLDERS);
        database.execSQL(CREATE_TABLE_SEARCH_HISTORY);

        // Seeding runs only when the database is first created, not on upgrade.
        initSelectedDirectoriesTable(database);
    }

    /**
     * The path column is UNIQUE, so if a folder is listed twice, the second insert returns -1
     * without throwing and only one row is kept.
     */
    private static void initSelectedDirectoriesTable(SQLiteDatabase database) {
        for (String folderPath : StorageUtils.getAvailableStorageFolders()) {
            ContentValues values = new ContentValues();
            values.put("path", folderPath);
            database.insert("source_folders", null, values);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {

        // Version 2 is the newest, so this branch covers every possible upgrade; a version 3 step
        // would need its own check after this one so that version 1 databases run both steps.
        if (oldVersion == 1) {
            upgradeV1ToV2(database);
        }
    }

    /**
     * ADD COLUMN with DEFAULT 0 gives every existing track and list the value 0 in excluded,
     * matching new rows.
     */
    private void upgradeV1ToV2(SQLiteDatabase database) {
        database.execSQL("ALTER TABLE " + "tracks"
                + " ADD COLUMN " + "excluded" + QR_INTEGER + ";");

        database.execSQL("ALTER TABLE " + "track_lists"
                + " ADD COLUMN " + "excluded" + QR_INTEGER + ";");
    }
}
