/*
 * Defines the Room database at schema version 3 over three entity tables and hands out one shared
 * instance per process. It also registers the migrations that carry older files forward. Each
 * migration rebuilds tables the same way: delete rows that break the new NOT NULL columns, create
 * a temp table with the target schema, copy the rows, drop the old table and rename the temp one.
 * Room applies them in order, so a version 1 file runs MIGRATION_1_2 and then MIGRATION_2_3.
 */
package ru.edu.velmetia.mtimobile.v2.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;
import android.content.Context;

import ru.edu.velmetia.mtimobile.v2.database.entities.QuizAnswers;
import ru.edu.velmetia.mtimobile.v2.database.entities.ReadingState;
import ru.edu.velmetia.mtimobile.v2.database.entities.ResponseCache;

/**
 * The version must equal the end of the last registered migration. Raising it without a matching
 * Migration makes Room fail when it opens an existing file, since no destructive fallback is set.
 */
@Database(entities = {QuizAnswers.class, ReadingState.class, ResponseCache.class}, version = 3)
public abstract class DefaultDatabase extends RoomDatabase {
    // File name Room opens. Changing it starts a new empty database instead of migrating the old
    // one.
    public static final String DATABASE_NAME = "mtiMobileDB";
    // Guarded by sLock, and read and written only inside getInstance.
    private static DefaultDatabase INSTANCE;
    private static final Object sLock = new Object();

    public abstract MtiDao mtiDao();

    // The lock makes the check and the build atomic, so concurrent first calls build a single
    // instance. Later calls still take the lock but only return the field.
    public static DefaultDatabase getInstance(Context context) {
        synchronized (sLock) {
            if (INSTANCE == null) {
                // The application context is stored, so the singleton never holds on to an
                // Activity passed in.
                INSTANCE = Room.databaseBuilder(context.getApplicationContext(),
                        DefaultDatabase.class, DATABASE_NAME)
                        .addMigrations(MIGRATION_1_2, MIGRATION_2_3).build();
            }
            return INSTANCE;
        }
    }

    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        // Called by Room when it opens a version 1 file. The resulting tables must match what Room
        // expects for the entities, because Room checks them after migrating.
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // для таблицы с ссылками
            database.execSQL("DELETE FROM mti_links_responses WHERE id IS NULL OR account_id IS NULL");
            // SQLite cannot add NOT NULL to an existing column, hence the rebuild. The delete just
            // before removes rows with a null id or account_id, which the copy into these NOT NULL
            // columns would otherwise reject.
            database.execSQL("CREATE TABLE mti_links_responses_temp (" +
                    "id integer primary key autoincrement not null," +
                    "account_id integer not null," +
                    "request text," +
                    "response text" +
                    ")");
            // id is not copied, so the copied rows get new autoincrement ids in the fresh table:
            // two surviving rows are numbered 1 and 2, whatever their old ids.
            database.execSQL("INSERT INTO mti_links_responses_temp (" +
                    "account_id, " +
                    "request, " +
                    "response" +
                    ") SELECT " +
                    "account_id, " +
                    "request, " +
                    "response " +
                    "FROM mti_links_responses");
            // The drop comes only after the copy, so the data already sits in the temp table. The
            // rename then restores the original table name.
            database.execSQL("DROP TABLE mti_links_responses");
            database.execSQL("ALTER TABLE mti_links_responses_temp RENAME TO mti_links_responses");
            // для таблицы с данными чтения книги
            database.execSQL("DELETE FROM mti_reading_status WHERE id IS NULL OR book_chapter_id IS NULL OR " +
                    "book_id IS NULL OR account_id IS NULL OR modified IS NULL OR edit_time IS NULL OR sync_status IS NULL");
            // Same rebuild for the reading table. The delete above removes any row with a null in
            // one of the seven columns that become NOT NULL, while the four text columns stay
            // nullable.
            database.execSQL("CREATE TABLE mti_reading_status_temp (" +
                    "id integer primary key autoincrement not null," +
                    "book_chapter_id integer not null," +
                    "book_id integer not null," +
                    "account_id integer not null," +
                    "modified integer not null," +
                    "edit_time integer not null," +
                    "stop_reader_index_path text," +
                    "stop_reader_part text," +
                    "was_read text," +
                    "user_marks text," +
                    "sync_status integer not null" +
                    ")");
            // Both column lists are in the same order, because INSERT ... SELECT pairs columns by
            // position, not by name.
            database.execSQL("INSERT INTO mti_reading_status_temp (" +
                    "book_chapter_id, " +
                    "book_id, " +
                    "account_id, " +
                    "modified, " +
                    "edit_time, " +
                    "stop_reader_index_path, " +
                    "stop_reader_part, " +
                    "was_read, " +
                    "user_marks, " +
                    "sync_status" +
                    ") SELECT " +
                    "book_chapter_id, " +
                    "book_id, " +
                    "account_id, " +
                    "modified, " +
                    "edit_time, " +
                    "stop_reader_index_path, " +
                    "stop_reader_part, " +
                    "was_read, " +
                    "user_marks, " +
                    "sync_status " +
                    "FROM mti_reading_status");
            database.execSQL("DROP TABLE mti_reading_status");
            database.execSQL("ALTER TABLE mti_reading_status_temp RENAME TO mti_reading_status");
            // CREATE without IF NOT EXISTS fails if the table already exists, so this step relies
            // on version 1 having no answers table; it starts empty.
            database.execSQL("CREATE TABLE mti_quizes_answers (" +
                    "_id integer primary key autoincrement not null," +
                    "account_id integer not null," +
                    "quiz_id integer not null," +
                    "attempt_id integer not null," +
                    "json text" +
                    ")");
        }
    };

    // Called for a version 2 file, including one just produced by MIGRATION_1_2. It repeats the
    // rebuild of both tables, then rebuilds the answers table the same way.
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // для таблицы с ссылками
            database.execSQL("DELETE FROM mti_links_responses WHERE id IS NULL OR account_id IS NULL");
            // The table is recreated with the same definition as in MIGRATION_1_2, so ids are
            // reassigned again by the copy below.
            database.execSQL("CREATE TABLE mti_links_responses_temp (" +
                    "id integer primary key autoincrement not null," +
                    "account_id integer not null," +
                    "request text," +
                    "response text" +
                    ")");
            database.execSQL("INSERT INTO mti_links_responses_temp (" +
                    "account_id, " +
                    "request, " +
                    "response" +
                    ") SELECT " +
                    "account_id, " +
                    "request, " +
                    "response " +
                    "FROM mti_links_responses");
            database.execSQL("DROP TABLE mti_links_responses");
            database.execSQL("ALTER TABLE mti_links_responses_temp RENAME TO mti_links_responses");
            // для таблицы с данными чтения книги
            database.execSQL("DELETE FROM mti_reading_status WHERE id IS NULL OR book_chapter_id IS NULL OR " +
                    "book_id IS NULL OR account_id IS NULL OR modified IS NULL OR edit_time IS NULL OR sync_status IS NULL");
            database.execSQL("CREATE TABLE mti_reading_status_temp (" +
                    "id integer primary key autoincrement not null," +
                    "book_chapter_id integer not null," +
                    "book_id integer not null," +
                    "account_id integer not null," +
                    "modified integer not null," +
                    "edit_time integer not null," +
                    "stop_reader_index_path text," +
                    "stop_reader_part text," +
                    "was_read text," +
                    "user_marks text," +
                    "sync_status integer not null" +
                    ")");
            database.execSQL("INSERT INTO mti_reading_status_temp (" +
                    "book_chapter_id, " +
                    "book_id, " +
                    "account_id, " +
                    "modified, " +
                    "edit_time, " +
                    "stop_reader_index_path, " +
                    "stop_reader_part, " +
                    "was_read, " +
                    "user_marks, " +
                    "sync_status" +
                    ") SELECT " +
                    "book_chapter_id, " +
                    "book_id, " +
                    "account_id, " +
                    "modified, " +
                    "edit_time, " +
                    "stop_reader_index_path, " +
                    "stop_reader_part, " +
                    "was_read, " +
                    "user_marks, " +
                    "sync_status " +
                    "FROM mti_reading_status");
            database.execSQL("DROP TABLE mti_reading_status");
            database.execSQL("ALTER TABLE mti_reading_status_temp RENAME TO mti_reading_status");
            // для таблицы с ответами на тесты
            database.execSQL("DELETE FROM mti_quizes_answers WHERE _id IS NULL OR " +
                    "account_id IS NULL OR quiz_id IS NULL OR attempt_id IS NULL");
            // Rebuilds the answers table. The delete above removes rows with a null in any of the
            // four NOT NULL integer columns, while json stays nullable.
            database.execSQL("CREATE TABLE mti_quizes_answers_temp (" +
                    "_id integer primary key autoincrement not null, " +
                    "account_id integer not null, " +
                    "quiz_id integer not null, " +
                    "attempt_id integer not null, " +
                    "json text" +
                    ")");
            // As with the other tables, _id is left out, so answers get new ids; the rest of each
            // row is copied unchanged.
            database.execSQL("INSERT INTO mti_quizes_answers_temp (" +
                    "account_id, " +
                    "quiz_id, " +
                    "attempt_id, " +
                    "json" +
                    ") SELECT " +
                    "account_id, " +
                    "quiz_id, " +
                    "attempt_id, " +
                    "json " +
                    "FROM mti_quizes_answers");
            // After this rename, all three tables again exist under their original names.
            database.execSQL("DROP TABLE mti_quizes_answers");
            database.execSQL("ALTER TABLE mti_quizes_answers_temp RENAME TO mti_quizes_answers");
        }
    };

}
