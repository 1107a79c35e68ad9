/*
 * Implements the abstract MtiDao over a Room database, storing quiz answers, cached
 * request/response pairs and per-chapter reading state in three SQLite tables. The constructor
 * prepares one insertion adapter per entity and one shared delete statement. The insert and delete
 * methods reuse these inside a transaction that commits only if the write returns normally. Query
 * methods bind their arguments into a pooled RoomSQLiteQuery, copy cursor columns onto entity
 * setters by column name, and close the cursor and release the query in finally blocks.
 * queryQuizAnswers instead returns LiveData that re-runs its query whenever the quiz answers table
 * changes.
 */
package ru.edu.velmetia.mtimobile.v2.database;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;
import android.support.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ru.edu.velmetia.mtimobile.v2.database.entities.QuizAnswers;
import ru.edu.velmetia.mtimobile.v2.database.entities.ReadingState;
import ru.edu.velmetia.mtimobile.v2.database.entities.ResponseCache;

@SuppressWarnings("unchecked")
public class MtiDao_Impl extends MtiDao {
  /**
   * Database that every statement, query and transaction in this class goes through; the adapters
   * and the shared delete statement are built on the same instance in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Raw-typed adapters, so each insert call on them is unchecked; the class-level suppression
   * keeps those warnings quiet.
   */
  private final EntityInsertionAdapter __insertionAdapterOfQuizAnswers;

  private final EntityInsertionAdapter __insertionAdapterOfResponseCache;

  private final EntityInsertionAdapter __insertionAdapterOfReadingState;

  /**
   * Compiled once and handed out through acquire/release, so every acquire in deleteQuizAnswers
   * must be matched by a release.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteQuizAnswers;

  public MtiDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfQuizAnswers = new EntityInsertionAdapter<QuizAnswers>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so SQLite assigns a new key for `_id`; any
        // other id replaces the row with that key. For example, id 0 inserts a fresh row, while id
        // 7 overwrites row 7 if it exists. OR REPLACE also removes any row that clashes on another
        // unique constraint of the table.
        return "INSERT OR REPLACE INTO `mti_quizes_answers`(`_id`,`account_id`,`quiz_id`,`attempt_id`,`json`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuizAnswers value) {
        // Indices are 1-based and must follow the column order in createQuery: 1 is `_id` and 5 is
        // `json`. Reordering columns in one place without the other would store values in the
        // wrong columns.
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getAccountId());
        stmt.bindLong(3, value.getQuizId());
        stmt.bindLong(4, value.getAttemptId());
        // The json text may be absent, and bindString is not given null, so a missing value is
        // stored as SQL NULL through bindNull.
        if (value.getJson() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getJson());
        }
      }
    };
    this.__insertionAdapterOfResponseCache = new EntityInsertionAdapter<ResponseCache>(__db) {
      @Override
      public String createQuery() {
        // Same nullif scheme as the quiz answers adapter, but the key column of this table is
        // `id`, not `_id`.
        return "INSERT OR REPLACE INTO `mti_links_responses`(`id`,`account_id`,`request`,`response`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ResponseCache value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getAccountId());
        // request and response are both nullable text, so each gets its own null branch.
        if (value.getRequest() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getRequest());
        }
        if (value.getResponse() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getResponse());
        }
      }
    };
    this.__insertionAdapterOfReadingState = new EntityInsertionAdapter<ReadingState>(__db) {
      @Override
      public String createQuery() {
        // Eleven columns and eleven placeholders. Position 1 uses the nullif key scheme, so a
        // ReadingState with id 0 is inserted as a new row.
        return "INSERT OR REPLACE INTO `mti_reading_status`(`id`,`book_chapter_id`,`book_id`,`account_id`,`modified`,`edit_time`,`stop_reader_index_path`,`stop_reader_part`,`was_read`,`user_marks`,`sync_status`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ReadingState value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getBookChapterId());
        stmt.bindLong(3, value.getBookId());
        stmt.bindLong(4, value.getAccountId());
        stmt.bindLong(5, value.getModified());
        stmt.bindLong(6, value.getEditTime());
        // Each of the four text columns is checked separately, because any of them may be missing
        // independently of the others.
        if (value.getStopReaderIndexPath() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getStopReaderIndexPath());
        }
        if (value.getStopReaderPart() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getStopReaderPart());
        }
        if (value.getWasRead() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getWasRead());
        }
        if (value.getUserMarks() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getUserMarks());
        }
        // sync_status is stored exactly as given. queryNotSyncedReadingStateListSync treats 0 as
        // pending, and updateSyncOfReadingStateSync sets it to 1.
        stmt.bindLong(11, value.getSyncStatus());
      }
    };
    this.__preparedStmtOfDeleteQuizAnswers = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row of the given attempt, whatever its account_id or quiz_id.
        final String _query = "DELETE FROM mti_quizes_answers WHERE attempt_id = ?";
        return _query;
      }
    };
  }

  @Override
  public void insertQuizAnswers(QuizAnswers quizAnswers) {
    // Wrapping the single insert in a transaction makes it all-or-nothing. If insert throws,
    // setTransactionSuccessful is skipped and endTransaction in finally rolls back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfQuizAnswers.insert(quizAnswers);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertResponseCache(ResponseCache responseCache) {
    // Same transactional pattern as insertQuizAnswers, applied to the response cache table.
    __db.beginTransaction();
    try {
      __insertionAdapterOfResponseCache.insert(responseCache);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertReadingState(ReadingState readingState) {
    // Same transactional pattern, applied to the reading state table.
    __db.beginTransaction();
    try {
      __insertionAdapterOfReadingState.insert(readingState);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteQuizAnswers(int attemptId) {
    // The statement is acquired before the transaction starts. It is released in finally after
    // endTransaction, so it goes back even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteQuizAnswers.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // Binding position 1 overwrites whatever a previous call left on the reused statement, so no
      // clearing is needed.
      _stmt.bindLong(_argIndex, attemptId);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteQuizAnswers.release(_stmt);
    }
  }

  @Override
  public LiveData<QuizAnswers> queryQuizAnswers(int accountId, int quizId, int attemptId) {
    // Filters on all three ids; the first matching row becomes the LiveData value.
    final String _sql = "SELECT * FROM mti_quizes_answers WHERE account_id = ? AND quiz_id = ? AND attempt_id = ?";
    // The query comes from a shared pool sized for three arguments. Here it is kept for the
    // lifetime of the LiveData rather than released after one read.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, quizId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, attemptId);
    // ComputableLiveData runs compute off the calling thread when the LiveData becomes active and
    // again after each invalidate(), pushing each result to observers.
    return new ComputableLiveData<QuizAnswers>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected QuizAnswers compute() {
        // The observer is created and registered only on the first compute, so later
        // recomputations do not add duplicate observers. It is added as a weak observer, so the
        // tracker does not keep this LiveData alive; the field holds the strong reference.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("mti_quizes_answers") {
            @Override
            public void onInvalidated(@NonNull Set<String> tables) {
              // Any write to mti_quizes_answers, such as insertQuizAnswers or deleteQuizAnswers,
              // leads here and schedules a new compute. Observers then see the new row, or null
              // once it is deleted.
              invalidate();
            }
          };
          __db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Runs the same bound query on every recomputation. That is why _statement is not released
        // inside compute.
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
          final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("account_id");
          final int _cursorIndexOfQuizId = _cursor.getColumnIndexOrThrow("quiz_id");
          final int _cursorIndexOfAttemptId = _cursor.getColumnIndexOrThrow("attempt_id");
          final int _cursorIndexOfJson = _cursor.getColumnIndexOrThrow("json");
          final QuizAnswers _result;
          // Only the first row is mapped. If several rows share the three ids, which one is used
          // depends on SQLite's row order. With no match the LiveData value becomes null.
          if(_cursor.moveToFirst()) {
            _result = new QuizAnswers();
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _result.setId(_tmpId);
            final int _tmpAccountId;
            _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
            _result.setAccountId(_tmpAccountId);
            final int _tmpQuizId;
            _tmpQuizId = _cursor.getInt(_cursorIndexOfQuizId);
            _result.setQuizId(_tmpQuizId);
            final int _tmpAttemptId;
            _tmpAttemptId = _cursor.getInt(_cursorIndexOfAttemptId);
            _result.setAttemptId(_tmpAttemptId);
            final String _tmpJson;
            _tmpJson = _cursor.getString(_cursorIndexOfJson);
            _result.setJson(_tmpJson);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Returns the pooled query when this object is garbage collected, since compute may need it
      // for as long as the LiveData exists.
      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  @Override
  public QuizAnswers queryQuizAnswersSync(int accountId, int quizId, int attemptId) {
    final String _sql = "SELECT * FROM mti_quizes_answers WHERE account_id = ? AND quiz_id = ? AND attempt_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, quizId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, attemptId);
    // Synchronous counterpart of queryQuizAnswers. It runs on the caller's thread and yields null
    // when nothing matches.
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("_id");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("account_id");
      final int _cursorIndexOfQuizId = _cursor.getColumnIndexOrThrow("quiz_id");
      final int _cursorIndexOfAttemptId = _cursor.getColumnIndexOrThrow("attempt_id");
      final int _cursorIndexOfJson = _cursor.getColumnIndexOrThrow("json");
      final QuizAnswers _result;
      if(_cursor.moveToFirst()) {
        _result = new QuizAnswers();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpAccountId;
        _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
        _result.setAccountId(_tmpAccountId);
        final int _tmpQuizId;
        _tmpQuizId = _cursor.getInt(_cursorIndexOfQuizId);
        _result.setQuizId(_tmpQuizId);
        final int _tmpAttemptId;
        _tmpAttemptId = _cursor.getInt(_cursorIndexOfAttemptId);
        _result.setAttemptId(_tmpAttemptId);
        final String _tmpJson;
        _tmpJson = _cursor.getString(_cursorIndexOfJson);
        _result.setJson(_tmpJson);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // The query goes back to the pool only after the cursor is closed, so it is never reused
      // while its results are still being read.
      _statement.release();
    }
  }

  @Override
  public ResponseCache queryResponseSync(long accountId, String request) {
    final String _sql = "SELECT * FROM mti_links_responses WHERE account_id = ? AND request = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    // A null request is bound as SQL NULL. Because `request = NULL` is never true in SQL, a null
    // request always returns null here.
    if (request == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, request);
    }
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("account_id");
      final int _cursorIndexOfRequest = _cursor.getColumnIndexOrThrow("request");
      final int _cursorIndexOfResponse = _cursor.getColumnIndexOrThrow("response");
      final ResponseCache _result;
      // Only the first matching cache entry is mapped; null means nothing is cached for this
      // account and request.
      if(_cursor.moveToFirst()) {
        _result = new ResponseCache();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpAccountId;
        _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
        _result.setAccountId(_tmpAccountId);
        final String _tmpRequest;
        _tmpRequest = _cursor.getString(_cursorIndexOfRequest);
        _result.setRequest(_tmpRequest);
        final String _tmpResponse;
        _tmpResponse = _cursor.getString(_cursorIndexOfResponse);
        _result.setResponse(_tmpResponse);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ReadingState> queryReadingStateListByBookSync(int accountId, int bookId) {
    final String _sql = "SELECT * FROM mti_reading_status WHERE account_id = ? AND book_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, bookId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfBookChapterId = _cursor.getColumnIndexOrThrow("book_chapter_id");
      final int _cursorIndexOfBookId = _cursor.getColumnIndexOrThrow("book_id");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("account_id");
      final int _cursorIndexOfModified = _cursor.getColumnIndexOrThrow("modified");
      final int _cursorIndexOfEditTime = _cursor.getColumnIndexOrThrow("edit_time");
      final int _cursorIndexOfStopReaderIndexPath = _cursor.getColumnIndexOrThrow("stop_reader_index_path");
      final int _cursorIndexOfStopReaderPart = _cursor.getColumnIndexOrThrow("stop_reader_part");
      final int _cursorIndexOfWasRead = _cursor.getColumnIndexOrThrow("was_read");
      final int _cursorIndexOfUserMarks = _cursor.getColumnIndexOrThrow("user_marks");
      final int _cursorIndexOfSyncStatus = _cursor.getColumnIndexOrThrow("sync_status");
      // The list is pre-sized to the row count. When nothing matches, the method returns an empty
      // list, never null.
      final List<ReadingState> _result = new ArrayList<ReadingState>(_cursor.getCount());
      // Starting before the first row, moveToNext visits each row exactly once and stops after the
      // last.
      while(_cursor.moveToNext()) {
        final ReadingState _item;
        _item = new ReadingState();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpBookChapterId;
        _tmpBookChapterId = _cursor.getInt(_cursorIndexOfBookChapterId);
        _item.setBookChapterId(_tmpBookChapterId);
        final int _tmpBookId;
        _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
        _item.setBookId(_tmpBookId);
        final int _tmpAccountId;
        _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
        _item.setAccountId(_tmpAccountId);
        final int _tmpModified;
        _tmpModified = _cursor.getInt(_cursorIndexOfModified);
        _item.setModified(_tmpModified);
        final int _tmpEditTime;
        _tmpEditTime = _cursor.getInt(_cursorIndexOfEditTime);
        _item.setEditTime(_tmpEditTime);
        final String _tmpStopReaderIndexPath;
        _tmpStopReaderIndexPath = _cursor.getString(_cursorIndexOfStopReaderIndexPath);
        _item.setStopReaderIndexPath(_tmpStopReaderIndexPath);
        final String _tmpStopReaderPart;
        _tmpStopReaderPart = _cursor.getString(_cursorIndexOfStopReaderPart);
        _item.setStopReaderPart(_tmpStopReaderPart);
        final String _tmpWasRead;
        _tmpWasRead = _cursor.getString(_cursorIndexOfWasRead);
        _item.setWasRead(_tmpWasRead);
        final String _tmpUserMarks;
        _tmpUserMarks = _cursor.getString(_cursorIndexOfUserMarks);
        _item.setUserMarks(_tmpUserMarks);
        final int _tmpSyncStatus;
        _tmpSyncStatus = _cursor.getInt(_cursorIndexOfSyncStatus);
        _item.setSyncStatus(_tmpSyncStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ReadingState> queryNotSyncedReadingStateListSync(int accountId) {
    // The 0 is a literal in the SQL, so only the account is bound. Rows that
    // updateSyncOfReadingStateSync has set to 1 drop out of this result.
    final String _sql = "SELECT * FROM mti_reading_status WHERE account_id = ? AND sync_status = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfBookChapterId = _cursor.getColumnIndexOrThrow("book_chapter_id");
      final int _cursorIndexOfBookId = _cursor.getColumnIndexOrThrow("book_id");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("account_id");
      final int _cursorIndexOfModified = _cursor.getColumnIndexOrThrow("modified");
      final int _cursorIndexOfEditTime = _cursor.getColumnIndexOrThrow("edit_time");
      final int _cursorIndexOfStopReaderIndexPath = _cursor.getColumnIndexOrThrow("stop_reader_index_path");
      final int _cursorIndexOfStopReaderPart = _cursor.getColumnIndexOrThrow("stop_reader_part");
      final int _cursorIndexOfWasRead = _cursor.getColumnIndexOrThrow("was_read");
      final int _cursorIndexOfUserMarks = _cursor.getColumnIndexOrThrow("user_marks");
      final int _cursorIndexOfSyncStatus = _cursor.getColumnIndexOrThrow("sync_status");
      final List<ReadingState> _result = new ArrayList<ReadingState>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ReadingState _item;
        _item = new ReadingState();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _item.setId(_tmpId);
        final int _tmpBookChapterId;
        _tmpBookChapterId = _cursor.getInt(_cursorIndexOfBookChapterId);
        _item.setBookChapterId(_tmpBookChapterId);
        final int _tmpBookId;
        _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
        _item.setBookId(_tmpBookId);
        final int _tmpAccountId;
        _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
        _item.setAccountId(_tmpAccountId);
        final int _tmpModified;
        _tmpModified = _cursor.getInt(_cursorIndexOfModified);
        _item.setModified(_tmpModified);
        final int _tmpEditTime;
        _tmpEditTime = _cursor.getInt(_cursorIndexOfEditTime);
        _item.setEditTime(_tmpEditTime);
        final String _tmpStopReaderIndexPath;
        _tmpStopReaderIndexPath = _cursor.getString(_cursorIndexOfStopReaderIndexPath);
        _item.setStopReaderIndexPath(_tmpStopReaderIndexPath);
        final String _tmpStopReaderPart;
        _tmpStopReaderPart = _cursor.getString(_cursorIndexOfStopReaderPart);
        _item.setStopReaderPart(_tmpStopReaderPart);
        final String _tmpWasRead;
        _tmpWasRead = _cursor.getString(_cursorIndexOfWasRead);
        _item.setWasRead(_tmpWasRead);
        final String _tmpUserMarks;
        _tmpUserMarks = _cursor.getString(_cursorIndexOfUserMarks);
        _item.setUserMarks(_tmpUserMarks);
        final int _tmpSyncStatus;
        _tmpSyncStatus = _cursor.getInt(_cursorIndexOfSyncStatus);
        _item.setSyncStatus(_tmpSyncStatus);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public ReadingState queryReadingStateByBookChapterSync(int accountId, int bookChapterId) {
    // Looks up one chapter's state. If several rows match, only the first is mapped; if none
    // match, the result is null.
    final String _sql = "SELECT * FROM mti_reading_status WHERE account_id = ? AND book_chapter_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, bookChapterId);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfBookChapterId = _cursor.getColumnIndexOrThrow("book_chapter_id");
      final int _cursorIndexOfBookId = _cursor.getColumnIndexOrThrow("book_id");
      final int _cursorIndexOfAccountId = _cursor.getColumnIndexOrThrow("account_id");
      final int _cursorIndexOfModified = _cursor.getColumnIndexOrThrow("modified");
      final int _cursorIndexOfEditTime = _cursor.getColumnIndexOrThrow("edit_time");
      final int _cursorIndexOfStopReaderIndexPath = _cursor.getColumnIndexOrThrow("stop_reader_index_path");
      final int _cursorIndexOfStopReaderPart = _cursor.getColumnIndexOrThrow("stop_reader_part");
      final int _cursorIndexOfWasRead = _cursor.getColumnIndexOrThrow("was_read");
      final int _cursorIndexOfUserMarks = _cursor.getColumnIndexOrThrow("user_marks");
      final int _cursorIndexOfSyncStatus = _cursor.getColumnIndexOrThrow("sync_status");
      final ReadingState _result;
      if(_cursor.moveToFirst()) {
        _result = new ReadingState();
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final int _tmpBookChapterId;
        _tmpBookChapterId = _cursor.getInt(_cursorIndexOfBookChapterId);
        _result.setBookChapterId(_tmpBookChapterId);
        final int _tmpBookId;
        _tmpBookId = _cursor.getInt(_cursorIndexOfBookId);
        _result.setBookId(_tmpBookId);
        final int _tmpAccountId;
        _tmpAccountId = _cursor.getInt(_cursorIndexOfAccountId);
        _result.setAccountId(_tmpAccountId);
        final int _tmpModified;
        _tmpModified = _cursor.getInt(_cursorIndexOfModified);
        _result.setModified(_tmpModified);
        final int _tmpEditTime;
        _tmpEditTime = _cursor.getInt(_cursorIndexOfEditTime);
        _result.setEditTime(_tmpEditTime);
        final String _tmpStopReaderIndexPath;
        _tmpStopReaderIndexPath = _cursor.getString(_cursorIndexOfStopReaderIndexPath);
        _result.setStopReaderIndexPath(_tmpStopReaderIndexPath);
        final String _tmpStopReaderPart;
        _tmpStopReaderPart = _cursor.getString(_cursorIndexOfStopReaderPart);
        _result.setStopReaderPart(_tmpStopReaderPart);
        final String _tmpWasRead;
        _tmpWasRead = _cursor.getString(_cursorIndexOfWasRead);
        _result.setWasRead(_tmpWasRead);
        final String _tmpUserMarks;
        _tmpUserMarks = _cursor.getString(_cursorIndexOfUserMarks);
        _result.setUserMarks(_tmpUserMarks);
        final int _tmpSyncStatus;
        _tmpSyncStatus = _cursor.getInt(_cursorIndexOfSyncStatus);
        _result.setSyncStatus(_tmpSyncStatus);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Marks the reading state rows of the listed chapters as synced for one account and returns how
   * many rows matched.
   */
  @Override
  public int updateSyncOfReadingStateSync(int accountId, int[] chapterIds) {
    // The SQL is built on each call because the IN list needs one placeholder per chapter id. For
    // example, {4, 9, 12} gives "... account_id = ? AND book_chapter_id IN (?,?,?)", with
    // accountId at position 1 and 4, 9 and 12 at positions 2 to 4.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE mti_reading_status SET sync_status = 1 WHERE account_id = ");
    _stringBuilder.append("?");
    _stringBuilder.append(" AND book_chapter_id IN (");
    // A null array throws NullPointerException here. An empty array yields "IN ()", which SQLite
    // accepts and which matches no rows, so the method returns 0.
    final int _inputSize = chapterIds.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The statement is compiled fresh each time because its text varies with the array length, so
    // it cannot be shared the way the delete statement is.
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, accountId);
    _argIndex = 2;
    // Placeholder positions follow the array order, starting at 2 because position 1 holds
    // accountId.
    for (int _item : chapterIds) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // Binding is done before the transaction opens; only the execution runs inside it, and it
    // rolls back if executeUpdateDelete throws.
    __db.beginTransaction();
    try {
      // Counts every matched row, including rows whose sync_status was already 1, so the result
      // can exceed the number of rows that actually changed.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
