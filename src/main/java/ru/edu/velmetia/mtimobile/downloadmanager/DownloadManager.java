/*
 * Manages download records stored in DownloadDataBase and the book files they produce. addDownload
 * and resumeDownload write a pending row and start DownloadService with its id and title;
 * pauseDownload and the query methods only change the status or read rows. Each remove method
 * deletes rows first and then deletes files under mti-mobile/books in a RemoveDownloadTask,
 * optionally reporting start and finish to an IRemoveListener on the main thread.
 */
package ru.edu.velmetia.mtimobile.downloadmanager;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import ru.edu.velmetia.mtimobile.other.Functions;

public class DownloadManager {
    /**
     * Values of the status column; STATUS_NOT_EXIST is what getDownloadStatus returns when no row
     * has the id.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_LOADING = 1;
    public static final int STATUS_SUCCESS = 2;
    public static final int STATUS_FAIL = 3;
    public static final int STATUS_PAUSED = 4;
    public static final int STATUS_CONNECTION_PROBLEM = 5;
    public static final int STATUS_NOT_EXIST = 6;

    private Context mContext;

    public DownloadManager(Context context) {
        mContext = context;
    }

    /**
     * Returns true only when a new row was inserted and the service started; an existing id leaves
     * its row unchanged and returns false.
     */
    public boolean addDownload(DownloadUnit downloadUnit) {
        boolean isNewDownload = true;

        SQLiteDatabase db = DownloadDataBase.getDB(mContext);

        // The id is an int, so concatenating it into the selection yields a plain numeric
        // comparison.
        Cursor c = db.query(DownloadDataBase.DB_TABLE_DOWNLOADS, null, DownloadDataBase.COLUMN_ID + " = " + downloadUnit.getDownloadId(), null, null, null, null);

        if (c.moveToFirst()) {
            // Searching for existing download entry and do nothing
            isNewDownload = false;
            c.close();
        } else {
            ContentValues downCV = new ContentValues();
            downCV.put(DownloadDataBase.COLUMN_ID, downloadUnit.getDownloadId());
            downCV.put(DownloadDataBase.COLUMN_URI, downloadUnit.getDownloadUri());
            downCV.put(DownloadDataBase.COLUMN_DESTINATION, downloadUnit.getDownloadDestination());
            // A new row starts with zero sizes and pending status.
            downCV.put(DownloadDataBase.COLUMN_DOWNLOAD_SIZE, 0);
            downCV.put(DownloadDataBase.COLUMN_DOWNLOADED_BYTES, 0);
            downCV.put(DownloadDataBase.COLUMN_TITLE, downloadUnit.getDownloadTitle());
            downCV.put(DownloadDataBase.COLUMN_STATUS, STATUS_PENDING);
            downCV.put(DownloadDataBase.COLUMN_MODIFIED, downloadUnit.getDownloadModified());

            db.insert(DownloadDataBase.DB_TABLE_DOWNLOADS, null, downCV);
            Functions.mtiLog(getClass().getName(), "DB download inserted");

            c.close();

            // From Android O a background start needs startForegroundService, after which the
            // started service must call startForeground within a short time.
            Intent serviceIntent = new Intent(mContext, DownloadService.class);
            serviceIntent.putExtra("_id", downloadUnit.getDownloadId());
            serviceIntent.putExtra("title", downloadUnit.getDownloadTitle());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                mContext.startForegroundService(serviceIntent);
            } else {
                mContext.startService(serviceIntent);
            }
        }

        return isNewDownload;
    }

    /**
     * Only the stored status changes and no intent is sent; an unknown id updates no rows.
     */
    public void pauseDownload(int downId) {
        SQLiteDatabase db = DownloadDataBase.getDB(mContext);

        ContentValues downCV = new ContentValues();
        downCV.put(DownloadDataBase.COLUMN_STATUS, STATUS_PAUSED);

        db.update(DownloadDataBase.DB_TABLE_DOWNLOADS, downCV, DownloadDataBase.COLUMN_ID + " = " + downId, null);
    }

    /**
     * Resets the status to pending, reads the stored title and starts the service again; with no
     * row for the id the title is empty and the service is still started.
     */
    public void resumeDownload(int downId) {
        SQLiteDatabase db = DownloadDataBase.getDB(mContext);

        ContentValues downCV = new ContentValues();
        downCV.put(DownloadDataBase.COLUMN_STATUS, STATUS_PENDING);

        db.update(DownloadDataBase.DB_TABLE_DOWNLOADS, downCV, DownloadDataBase.COLUMN_ID + " = " + downId, null);

        Cursor c = db.query(DownloadDataBase.DB_TABLE_DOWNLOADS, null, DownloadDataBase.COLUMN_ID + " = " + downId, null, null, null, null);

        String title = "";
        if (c.moveToFirst()) {
            title = c.getString(c.getColumnIndex(DownloadDataBase.COLUMN_TITLE));
        }
        c.close();

        Intent serviceIntent = new Intent(mContext, DownloadService.class);
        serviceIntent.putExtra("_id", downId);
        serviceIntent.putExtra("title", title);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(serviceIntent);
        } else {
            mContext.startService(serviceIntent);
        }
    }

    /**
     * The caller owns the returned cursor and has to close it; it is empty when the id is unknown.
     */
    public Cursor getDownload(int downId) {
        SQLiteDatabase db = DownloadDataBase.getDB(mContext);

        return db.query(DownloadDataBase.DB_TABLE_DOWNLOADS, null, DownloadDataBase.COLUMN_ID + " = " + downId, null, null, null, null);
    }

    public void removeDownloads(ArrayList<Integer> downIds) {
        // Builds the IN list from List.toString by dropping the brackets: [3, 7] becomes (3, 7).
        // An empty list gives (), which SQLite accepts and which matches no row.
        String inSearch = downIds.toString();
        inSearch = "(" + inSearch.substring(1, inSearch.length() - 1 ) + ")";

        SQLiteDatabase db = DownloadDataBase.getDB(mContext);
        int count = db.delete(DownloadDataBase.DB_TABLE_DOWNLOADS,DownloadDataBase.COLUMN_ID + " IN " + inSearch, null );

        Functions.mtiLog(getClass().getName(), "deleted: " + count + " " + inSearch);

        // File deletion runs in the background after the rows are already gone.
        new RemoveDownloadTask(false).execute(downIds);
    }

    public void removeAllDownloadsExcept(ArrayList<Integer> downIds) {
        // Collects every stored id not in downIds, then deletes those rows and their files the
        // same way as removeDownloads.
        ArrayList<Integer> idsForDel = new ArrayList<>();

        SQLiteDatabase db = DownloadDataBase.getDB(mContext);

        Cursor c = db.query(DownloadDataBase.DB_TABLE_DOWNLOADS, null, null, null, null, null, null);

        if (c.moveToFirst()) {
            int idColIndex = c.getColumnIndex(DownloadDataBase.COLUMN_ID);
            do {
                int id = c.getInt(idColIndex);

                if (!downIds.contains(id)) {
                    idsForDel.add(c.getInt(idColIndex));
                }
            } while (c.moveToNext());
        }

        c.close();

        String inSearch = idsForDel.toString();
        inSearch = "(" + inSearch.substring(1, inSearch.length() - 1 ) + ")";

        int count = db.delete(DownloadDataBase.DB_TABLE_DOWNLOADS,DownloadDataBase.COLUMN_ID + " IN " + inSearch, null );
        Functions.mtiLog(getClass().getName(), "deleted: " + count + " " + inSearch);

        new RemoveDownloadTask(false).execute(idsForDel);
    }

    public void removeAllDownloads() {
        SQLiteDatabase db = DownloadDataBase.getDB(mContext);

        int count = db.delete(DownloadDataBase.DB_TABLE_DOWNLOADS, null, null);
        Functions.mtiLog(getClass().getName(), "deleted: " + count);

        // Runs with no argument list: with flagRemoveAll set, doInBackground removes the whole
        // books folder and never reads downIds.
        new RemoveDownloadTask(true).execute();
    }

    public void removeDownload(int downId) {
        // A one-element list reuses the same IN clause, e.g. id 5 gives (5).
        ArrayList<Integer> idsForDel = new ArrayList<>();
        idsForDel.add(downId);

        String inSearch = idsForDel.toString();
        inSearch = "(" + inSearch.substring(1, inSearch.length() - 1 ) + ")";

        SQLiteDatabase db = DownloadDataBase.getDB(mContext);
        int count = db.delete(DownloadDataBase.DB_TABLE_DOWNLOADS,DownloadDataBase.COLUMN_ID + " IN " + inSearch, null );

        Functions.mtiLog(getClass().getName(), "deleted: " + count + " " + inSearch);

        new RemoveDownloadTask(false).execute(idsForDel);
    }

    public void removeDownload(int downId, IRemoveListener listener) {
        ArrayList<Integer> idsForDel = new ArrayList<>();
        idsForDel.add(downId);

        String inSearch = idsForDel.toString();
        inSearch = "(" + inSearch.substring(1, inSearch.length() - 1 ) + ")";

        SQLiteDatabase db = DownloadDataBase.getDB(mContext);
        int count = db.delete(DownloadDataBase.DB_TABLE_DOWNLOADS,DownloadDataBase.COLUMN_ID + " IN " + inSearch, null );

        Functions.mtiLog(getClass().getName(), "deleted: " + count + " " + inSearch);

        // The rows are deleted before the task starts, so onStartRemove arrives after the database
        // change but before any file is removed.
        new RemoveDownloadTask(false, listener).execute(idsForDel);
    }

    public int getDownloadStatus(int downId) {
        SQLiteDatabase db = DownloadDataBase.getDB(mContext);

        Cursor c = db.query(DownloadDataBase.DB_TABLE_DOWNLOADS, null, DownloadDataBase.COLUMN_ID + " = " + downId, null, null, null, null);

        // Stays STATUS_NOT_EXIST when the query finds no row.
        int status = STATUS_NOT_EXIST;
        if (c.moveToFirst()) {
            status = c.getInt(c.getColumnIndex(DownloadDataBase.COLUMN_STATUS));
        }
        c.close();

        return status;
    }

    public List<Integer> getAllDownloadIds() {
        List<Integer> downloadIds = new ArrayList<>();

        SQLiteDatabase db = DownloadDataBase.getDB(mContext);

        Cursor c = db.query(DownloadDataBase.DB_TABLE_DOWNLOADS, null, null, null, null, null, null);

        // Visits each row by position and collects its _id, in whatever order the unsorted query
        // returns.
        for (int i = 0; i < c.getCount(); i++) {
            if (c.moveToPosition(i)) {
                downloadIds.add(c.getInt(c.getColumnIndex(DownloadDataBase.COLUMN_ID)));
            }
        }
        c.close();

        return downloadIds;
    }

    /**
     * Deletes book files on a background thread; onPreExecute and onPostExecute run on the main
     * thread, so listener callbacks arrive there.
     */
    private class RemoveDownloadTask extends AsyncTask<ArrayList<Integer>, Boolean, Boolean> {

        private boolean flagRemoveAll = false;
        private IRemoveListener removeListener = null;

        public RemoveDownloadTask(boolean flagRemoveAll) {
            this.flagRemoveAll = flagRemoveAll;
        }

        public RemoveDownloadTask(boolean flagRemoveAll, IRemoveListener removeListener) {
            this.flagRemoveAll = flagRemoveAll;
            this.removeListener = removeListener;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (removeListener != null) {
                removeListener.onStartRemove();
            }
        }

        @Override
        protected Boolean doInBackground(ArrayList<Integer>... downIds) {
            if (flagRemoveAll) {
                Functions.deleteFolder(mContext.getExternalFilesDir(null).getAbsolutePath() + "/mti-mobile/books");
            } else {
                // Only downIds[0] is used; for each id N it removes the folder book_N, the archive
                // book_N.zip and the file book_N.zip.tmp.
                for (int i = 0; i < downIds[0].size(); i++) {
                    Functions.deleteFolder(mContext.getExternalFilesDir(null).getAbsolutePath() + "/mti-mobile/books/book_" + downIds[0].get(i));
                    Functions.deleteFile(mContext.getExternalFilesDir(null).getAbsolutePath() + "/mti-mobile/books/book_" + downIds[0].get(i) + ".zip");
                    Functions.deleteFile(mContext.getExternalFilesDir(null).getAbsolutePath() + "/mti-mobile/books/book_" + downIds[0].get(i) + ".zip.tmp");
                }
            }
            // Always reports success; the result is only passed on to onPostExecute.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);

            if (removeListener != null) {
                removeListener.onFinishRemove();
            }
        }
    }

    /**
     * Implemented by callers of removeDownload with a listener to follow the file removal.
     */
    public interface IRemoveListener {
        void onStartRemove();
        void onFinishRemove();
    }
}
