/*
 * Keeps one process-wide SQLiteOpenHelper and one cached SQLiteDatabase in static fields for the
 * download records. getDB creates the helper on first use and opens the database through it;
 * onOpen then marks it opened and stores the handle, so later getDB calls return that same handle
 * without going through the helper.
 */
package ru.edu.velmetia.mtimobile.downloadmanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ru.edu.velmetia.mtimobile.other.Functions;

public class DownloadDataBase extends SQLiteOpenHelper{
    private static DownloadDataBase mInstance = null;
    private static SQLiteDatabase database = null;
    private static boolean opened = false;

    public static final String DB_NAME = "customdowns";

    public static final String DB_TABLE_DOWNLOADS = "downloads";

    // Table Columns
    public static final String COLUMN_ID = "_id";
    public static final String COLUMN_URI = "uri";
    public static final String COLUMN_STATUS = "status";
    public static final String COLUMN_DOWNLOADED_BYTES = "downloaded_bytes";
    public static final String COLUMN_DOWNLOAD_SIZE = "download_size";
    public static final String COLUMN_DESTINATION = "destination";
    public static final String COLUMN_TITLE = "title";
    public static final String COLUMN_MODIFIED = "modified";

    public static final String DB_TABLE_HEADERS = "headers";
    // Table columns
    public static final String COLUMN_HEADER_NAME = "header";
    public static final String COLUMN_HEADER_VALUE = "value";

    public DownloadDataBase(Context context) {
        // Schema version 1; onUpgrade below only logs, so no migration runs.
        super(context, DB_NAME, null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Only the downloads table is created; _id is an integer primary key, and DownloadManager
        // inserts its own id values into it.
        db.execSQL("create table downloads ("
                + COLUMN_ID + " integer primary key,"
                + COLUMN_URI + " text,"
                + COLUMN_DOWNLOADED_BYTES + " integer,"
                + COLUMN_DOWNLOAD_SIZE + " integer,"
                + COLUMN_DESTINATION + " text,"
                + COLUMN_TITLE + " text,"
                + COLUMN_MODIFIED + " integer,"
                + COLUMN_STATUS + " integer);");
        Functions.mtiLog(getClass().getName(), "DB Table downloads created");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Functions.mtiLog(getClass().getName(), "DB onUpgrade method");
    }

    public static DownloadDataBase getInstance(Context ctx) {

        if (mInstance == null) {
            // The application context is kept so the static helper does not hold on to an
            // Activity.
            mInstance = new DownloadDataBase(ctx.getApplicationContext());
        }
        return mInstance;
    }

    public static SQLiteDatabase getDB(Context context) {
        DownloadDataBase dbInstance = getInstance(context);

        if (!isOpened()) {
            // getReadableDatabase normally returns the same writable database as
            // getWritableDatabase, and DownloadManager inserts, updates and deletes through this
            // handle.
            database = dbInstance.getReadableDatabase();
        }
        return database;
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        // The flag is never reset, so the cached handle is reused for the rest of the process.
        opened = true;
        database = db;
    }

    private static boolean isOpened() {
        if (opened) {
            return true;
        }
        return false;
    }
}
