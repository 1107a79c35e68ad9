package ru.edu.velmetia.mtimobile.imagesdownloader;

import java.util.ArrayList;

/**
 * Фоновая загрузка изображений
 */
public class ImagesDownloader
{
    /**
     * Failure causes handed to ImagesDownloaderCallback.fail; UNKNOWN covers failures with no
     * specific cause.
     */
    public enum Error
    {
        IO, CONNECTION, CANCEL, UNKNOWN
    }

    /**
     * Загрузка с сервера указанных изображений (асинхронно)
     *
     * @param diskDirName              каталог для сохранения файлов, например: "/MY_SAVE"
     * @param urls                     список изображений для закачки
     * @param token                    токен, например: responseToken
     * @param imagesDownloaderCallback интерфейс обработки событий закачки
     */
    public void downloadImages(
            final String diskDirName,
            final ArrayList<String> urls,
            final String token,
            final ImagesDownloaderCallback imagesDownloaderCallback)
    {
        // All downloads start at once, one task per URL, and start() fires once per URL rather
        // than once per batch. An empty list fires no callback at all.
        for (int i = 0; i < urls.size(); ++i)
        {
            new DownloadProcess().startDownload(diskDirName, urls.get(i), token, new DownloadProcess.IDownloadStatus()
            {
                @Override
                public void onStart()
                {
                    imagesDownloaderCallback.start();
                }

                @Override
                public void onSucces()
                {
                    imagesDownloaderCallback.readySingle();
                }

                @Override
                public void onFail(Error e)
                {
                    // Reported per file; the other downloads keep running.
                    imagesDownloaderCallback.fail(e);
                }
            });
        }
    }
}
