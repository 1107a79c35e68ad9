package ru.edu.velmetia.mtimobile.v2.database.entities;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

/**
 * Where the reader stopped in a chapter; sync_status 0 = not yet sent by SyncService, 1 = sent.
 */
@Entity(tableName = "mti_reading_status")
public class ReadingState {

    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "id")
    private int id;

    @ColumnInfo(name = "book_chapter_id")
    private int bookChapterId;

    @ColumnInfo(name = "book_id")
    private int bookId;

    @ColumnInfo(name = "account_id")
    private int accountId;

    @ColumnInfo(name = "modified")
    private int modified;

    @ColumnInfo(name = "edit_time")
    private int editTime;

    @ColumnInfo(name = "stop_reader_index_path")
    private String stopReaderIndexPath;

    @ColumnInfo(name = "stop_reader_part")
    private String stopReaderPart;

    @ColumnInfo(name = "was_read")
    private String wasRead;

    @ColumnInfo(name = "user_marks")
    private String userMarks;

    @ColumnInfo(name = "sync_status")
    private int syncStatus;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getBookChapterId() {
        return bookChapterId;
    }

    public void setBookChapterId(int bookChapterId) {
        this.bookChapterId = bookChapterId;
    }

    public int getBookId() {
        return bookId;
    }

    public void setBookId(int bookId) {
        this.bookId = bookId;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public int getModified() {
        return modified;
    }

    public void setModified(int modified) {
        this.modified = modified;
    }

    public int getEditTime() {
        return editTime;
    }

    public void setEditTime(int editTime) {
        this.editTime = editTime;
    }

    public String getStopReaderIndexPath() {
        return stopReaderIndexPath;
    }

    public void setStopReaderIndexPath(String stopReaderIndexPath) {
        this.stopReaderIndexPath = stopReaderIndexPath;
    }

    public String getStopReaderPart() {
        return stopReaderPart;
    }

    public void setStopReaderPart(String stopReaderPart) {
        this.stopReaderPart = stopReaderPart;
    }

    public String getWasRead() {
        return wasRead;
    }

    public void setWasRead(String wasRead) {
        this.wasRead = wasRead;
    }

    public String getUserMarks() {
        return userMarks;
    }

    public void setUserMarks(String userMarks) {
        this.userMarks = userMarks;
    }

    public int getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(int syncStatus) {
        this.syncStatus = syncStatus;
    }
}
