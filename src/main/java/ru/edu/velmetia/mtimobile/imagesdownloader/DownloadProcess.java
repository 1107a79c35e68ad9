/*
 * Downloads one file from a URL into a directory on a background AsyncTask, sending the token as a
 * wstoken cookie, and reports progress through IDownloadStatus. Each startDownload call creates
 * its own AsyncDownloader. onPreExecute fires onStart, doInBackground performs the GET and streams
 * the body to disk, and onPostExecute turns the boolean result plus the error field into onSucces
 * or onFail. The saved file name is the URL's last path segment, and an existing file with that
 * name is deleted before writing.
 */
package ru.edu.velmetia.mtimobile.imagesdownloader;

import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class DownloadProcess
{
    /**
     * onStart is called before the request; onSucces or onFail follows once the task finishes,
     * unless the task was cancelled.
     */
    public interface IDownloadStatus
    {
        public void onStart();
        public void onSucces();
        public void onFail(ImagesDownloader.Error error);
    }

    /**
     * Загрузка указанных изображений асинхронно
     *
     * @param path   путь сохранения, например: "/storage/emulated/0/Download"
     * @param url    адрес для закачки
     * @param token  токен доступа
     * @param status интерфейс обработки событий процесса скачивания
     */
    public void startDownload(String path, String url, String token, IDownloadStatus status)
    {
        new AsyncDownloader(path, url, token, status).execute();
    }

    private class AsyncDownloader extends AsyncTask<Void, Long, Boolean>
    {
        private String _path;
        private String _url;
        private String _token;
        private IDownloadStatus _iDownloadStatus;
        /**
         * Code handed to onFail; it stays UNKNOWN when a failure sets nothing specific, such as a
         * missing file name or path.
         */
        private ImagesDownloader.Error error = ImagesDownloader.Error.UNKNOWN;

        public AsyncDownloader(String path, String url, String token, IDownloadStatus status)
        {
            _path = path;
            _url = url;
            _token = token;
            _iDownloadStatus = status;
        }

        @Override
        protected void onPreExecute()
        {
            // Runs on the main thread before doInBackground starts.
            _iDownloadStatus.onStart();
        }

        @Override
        protected Boolean doInBackground(Void... voids)
        {
            // For example, a URL ending in /files/cover.jpg gives cover.jpg; a URL with no path
            // segment yields null and fails with UNKNOWN.
            String fileName = getFileNameFromUrl(_url);
            if (fileName == null)
            {
                return false;
            }

            if (_path == null || _path.isEmpty())
            {
                return false;
            }

            // A new client is built for each download.
            OkHttpClient okHttpClient = new OkHttpClient();
            Call call = okHttpClient.newCall(
                    new Request.Builder().url(_url).addHeader("Cookie", "wstoken=" + _token).get().build());

            Response response;
            try
            {

                // Blocks this background thread until the response arrives; a network failure is
                // caught by the outer handler and reported as CONNECTION.
                response = call.execute();
                // Any status other than 200, including other 2xx codes, counts as a CONNECTION
                // failure, and the response is closed before returning.
                if (response.code() != HttpURLConnection.HTTP_OK)
                {
                    error = ImagesDownloader.Error.CONNECTION;
                    response.close();
                    return false;
                }

                if (_path == null)
                {
                    return false;
                }
                // The mkdirs result is not checked, so a directory that cannot be made surfaces
                // when the file is opened, through the outer handler as CONNECTION.
                File mydir = new File(_path);
                if (!mydir.exists())
                {
                    mydir.mkdirs();
                }
                // Removing an earlier file of the same name makes the append-mode stream below
                // start from an empty file.
                File fileSaveObj = new File(_path + "/" + fileName);
                if (fileSaveObj.exists())
                {
                    //noinspection ResultOfMethodCallIgnored
                    fileSaveObj.delete();
                }
                OutputStream output = new FileOutputStream(_path + "/" + fileName, true);
                InputStream input = null;
                try
                {
                    // The body is copied in 4096-byte chunks, with a running total kept for the
                    // length check after the loop.
                    input = response.body().byteStream();
                    byte[] buffer = new byte[4096];
                    int count;
                    long total = 0;
                    long fileSize = response.body().contentLength();
                    while ((count = input.read(buffer)) != -1)
                    {
                        total += count;
                        output.write(buffer, 0, count);
                        // Checked after each chunk is written, so a cancelled download leaves the
                        // partial file on disk.
                        if (isCancelled())
                        {
                            error = ImagesDownloader.Error.CANCEL;
                            return false;
                        }
                    }
                    // Success requires the byte count to equal the declared body length, e.g.
                    // 10000 bytes read against a length of 10000. A body of no declared length
                    // (-1) succeeds once the stream ends.
                    return fileSize == -1 || total == fileSize;
                }
                catch (IOException e)
                {
                    // A read or write error mid-stream ends with IO and falls through to return
                    // false.
                    error = ImagesDownloader.Error.IO;
                }
                catch (Exception e)
                {
                    // other failures end the download without a specific error code
                }
                finally
                {
                    // a failure while closing is reported as a connection error
                    if (output != null)
                    {
                        output.close();
                    }
                    if (input != null)
                    {
                        input.close();
                    }
                }

            }
            catch (Exception e)
            {
                // Reached when the request fails, when the file cannot be opened, or when closing
                // a stream throws.
                e.printStackTrace();
                error = ImagesDownloader.Error.CONNECTION;
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            // Runs on the main thread with the result of doInBackground; AsyncTask calls
            // onCancelled instead of this method for a cancelled task.
            if (_iDownloadStatus != null)
            {
                if (result)
                {
                    _iDownloadStatus.onSucces();
                }
                else
                {
                    _iDownloadStatus.onFail(error);
                }
            }
        }
    }

    /**
     * Returns the URL's last path segment, or null if Uri parsing throws.
     */
    private String getFileNameFromUrl(String url)
    {
        try
        {
            Uri uri = Uri.parse(url);
            return uri.getLastPathSegment();
        }
        catch (Exception e)
        {
            return null;
        }
    }
}
