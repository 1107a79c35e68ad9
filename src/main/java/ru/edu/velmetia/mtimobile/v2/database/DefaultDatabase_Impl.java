/*
 * Builds and opens the SQLite database behind DefaultDatabase, which holds three tables: quiz
 * answers, per-chapter reading status and cached link responses. createOpenHelper wires a
 * RoomOpenHelper delegate that creates or drops the tables and checks them after a migration. On
 * open, the delegate stores the database handle and starts invalidation tracking before the
 * registered callbacks run. The invalidation tracker watches the same three tables, so observable
 * queries refresh after writes. mtiDao lazily hands out one shared MtiDao_Impl bound to this
 * database.
 */
package ru.edu.velmetia.mtimobile.v2.database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.HashMap;
import java.util.HashSet;

public class DefaultDatabase_Impl extends DefaultDatabase {
  /**
   * Volatile so that the unsynchronized null check in mtiDao sees a fully published instance that
   * another thread wrote.
   */
  private volatile MtiDao _mtiDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The delegate is built with schema version 3. The hash string passed as the last argument
    // must match the one stored in room_master_table, or RoomOpenHelper treats the file on open as
    // having a different schema.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // `IF NOT EXISTS` lets creation run without failing on a file that already holds some of
        // these tables.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mti_quizes_answers` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `account_id` INTEGER NOT NULL, `quiz_id` INTEGER NOT NULL, `attempt_id` INTEGER NOT NULL, `json` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mti_reading_status` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `book_chapter_id` INTEGER NOT NULL, `book_id` INTEGER NOT NULL, `account_id` INTEGER NOT NULL, `modified` INTEGER NOT NULL, `edit_time` INTEGER NOT NULL, `stop_reader_index_path` TEXT, `stop_reader_part` TEXT, `was_read` TEXT, `user_marks` TEXT, `sync_status` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `mti_links_responses` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `account_id` INTEGER NOT NULL, `request` TEXT, `response` TEXT)");
        // room_master_table keeps one row, id 42, whose identity_hash RoomOpenHelper compares with
        // the expected hash when the database opens. INSERT OR REPLACE keeps it to that single row
        // when tables are created again.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"10f5e3b574c57d2464e15d604e446427\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Drops only the three entity tables and leaves room_master_table in place; when data is
        // discarded instead of migrated, createAllTables rebuilds them afterwards.
        _db.execSQL("DROP TABLE IF EXISTS `mti_quizes_answers`");
        _db.execSQL("DROP TABLE IF EXISTS `mti_reading_status`");
        _db.execSQL("DROP TABLE IF EXISTS `mti_links_responses`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks is null when no callbacks were registered. Otherwise an indexed loop calls
        // them in registration order.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // The handle is stored before invalidation tracking starts and before callbacks run, so
        // code in those callbacks can already query through this database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each Column is (name, type, notNull, primary key position): position 1 marks the
        // single-column primary key, and 0 marks a column outside it. The expected and actual
        // TableInfo are compared as a whole, so a renamed column or a changed type or nullability
        // makes equals return false.
        final HashMap<String, TableInfo.Column> _columnsMtiQuizesAnswers = new HashMap<String, TableInfo.Column>(5);
        _columnsMtiQuizesAnswers.put("_id", new TableInfo.Column("_id", "INTEGER", true, 1));
        _columnsMtiQuizesAnswers.put("account_id", new TableInfo.Column("account_id", "INTEGER", true, 0));
        _columnsMtiQuizesAnswers.put("quiz_id", new TableInfo.Column("quiz_id", "INTEGER", true, 0));
        _columnsMtiQuizesAnswers.put("attempt_id", new TableInfo.Column("attempt_id", "INTEGER", true, 0));
        _columnsMtiQuizesAnswers.put("json", new TableInfo.Column("json", "TEXT", false, 0));
        // Both sets are empty because the expected schema declares no foreign keys or indices, so
        // any found on disk also cause a mismatch.
        final HashSet<TableInfo.ForeignKey> _foreignKeysMtiQuizesAnswers = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMtiQuizesAnswers = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMtiQuizesAnswers = new TableInfo("mti_quizes_answers", _columnsMtiQuizesAnswers, _foreignKeysMtiQuizesAnswers, _indicesMtiQuizesAnswers);
        // Reads the schema the table actually has in the open database, for comparison with the
        // expected one built above.
        final TableInfo _existingMtiQuizesAnswers = TableInfo.read(_db, "mti_quizes_answers");
        if (! _infoMtiQuizesAnswers.equals(_existingMtiQuizesAnswers)) {
          // Throwing stops the open, so a migration that leaves this table different never reaches
          // the DAO. The message prints both schemas side by side.
          throw new IllegalStateException("Migration didn't properly handle mti_quizes_answers(ru.edu.velmetia.mtimobile.v2.database.entities.QuizAnswers).\n"
                  + " Expected:\n" + _infoMtiQuizesAnswers + "\n"
                  + " Found:\n" + _existingMtiQuizesAnswers);
        }
        // The same check applies to the reading-status table: eleven columns, with id as the only
        // primary key column and four nullable TEXT columns.
        final HashMap<String, TableInfo.Column> _columnsMtiReadingStatus = new HashMap<String, TableInfo.Column>(11);
        _columnsMtiReadingStatus.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMtiReadingStatus.put("book_chapter_id", new TableInfo.Column("book_chapter_id", "INTEGER", true, 0));
        _columnsMtiReadingStatus.put("book_id", new TableInfo.Column("book_id", "INTEGER", true, 0));
        _columnsMtiReadingStatus.put("account_id", new TableInfo.Column("account_id", "INTEGER", true, 0));
        _columnsMtiReadingStatus.put("modified", new TableInfo.Column("modified", "INTEGER", true, 0));
        _columnsMtiReadingStatus.put("edit_time", new TableInfo.Column("edit_time", "INTEGER", true, 0));
        _columnsMtiReadingStatus.put("stop_reader_index_path", new TableInfo.Column("stop_reader_index_path", "TEXT", false, 0));
        _columnsMtiReadingStatus.put("stop_reader_part", new TableInfo.Column("stop_reader_part", "TEXT", false, 0));
        _columnsMtiReadingStatus.put("was_read", new TableInfo.Column("was_read", "TEXT", false, 0));
        _columnsMtiReadingStatus.put("user_marks", new TableInfo.Column("user_marks", "TEXT", false, 0));
        _columnsMtiReadingStatus.put("sync_status", new TableInfo.Column("sync_status", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMtiReadingStatus = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMtiReadingStatus = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMtiReadingStatus = new TableInfo("mti_reading_status", _columnsMtiReadingStatus, _foreignKeysMtiReadingStatus, _indicesMtiReadingStatus);
        final TableInfo _existingMtiReadingStatus = TableInfo.read(_db, "mti_reading_status");
        if (! _infoMtiReadingStatus.equals(_existingMtiReadingStatus)) {
          throw new IllegalStateException("Migration didn't properly handle mti_reading_status(ru.edu.velmetia.mtimobile.v2.database.entities.ReadingState).\n"
                  + " Expected:\n" + _infoMtiReadingStatus + "\n"
                  + " Found:\n" + _existingMtiReadingStatus);
        }
        // The same check applies to the link-response table: four columns, with request and
        // response nullable.
        final HashMap<String, TableInfo.Column> _columnsMtiLinksResponses = new HashMap<String, TableInfo.Column>(4);
        _columnsMtiLinksResponses.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsMtiLinksResponses.put("account_id", new TableInfo.Column("account_id", "INTEGER", true, 0));
        _columnsMtiLinksResponses.put("request", new TableInfo.Column("request", "TEXT", false, 0));
        _columnsMtiLinksResponses.put("response", new TableInfo.Column("response", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysMtiLinksResponses = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesMtiLinksResponses = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoMtiLinksResponses = new TableInfo("mti_links_responses", _columnsMtiLinksResponses, _foreignKeysMtiLinksResponses, _indicesMtiLinksResponses);
        final TableInfo _existingMtiLinksResponses = TableInfo.read(_db, "mti_links_responses");
        if (! _infoMtiLinksResponses.equals(_existingMtiLinksResponses)) {
          throw new IllegalStateException("Migration didn't properly handle mti_links_responses(ru.edu.velmetia.mtimobile.v2.database.entities.ResponseCache).\n"
                  + " Expected:\n" + _infoMtiLinksResponses + "\n"
                  + " Found:\n" + _existingMtiLinksResponses);
        }
      }
    }, "10f5e3b574c57d2464e15d604e446427");
    // The helper uses the configured database file name and routes events through the Room
    // callback above, so create, upgrade and open all reach the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The SQLite implementation comes from the factory carried in the configuration, not from this
    // class.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // These table names must match those created above. A write to any of them notifies observers
    // such as the LiveData from MtiDao.queryQuizAnswers.
    return new InvalidationTracker(this, "mti_quizes_answers","mti_reading_status","mti_links_responses");
  }

  @Override
  public MtiDao mtiDao() {
    // Double-checked locking: once the DAO exists, the fast path skips the lock. The second check
    // inside the lock stops two racing threads from each creating an instance.
    if (_mtiDao != null) {
      return _mtiDao;
    } else {
      synchronized(this) {
        if(_mtiDao == null) {
          _mtiDao = new MtiDao_Impl(this);
        }
        return _mtiDao;
      }
    }
  }
}
