package ru.edu.velmetia.mtimobile.imagesdownloader;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Этапы загрузки
 */
public abstract class ImagesDownloaderCallback
{
    /**
     * Must equal the number of URLs given to downloadImages, or readyTotal fires early or never.
     */
    private int _filesCount;
    private AtomicInteger _readyCount;

    /**
     * Инициация колбека
     *
     * @param filesCount количество изображений, которые нужно скачать
     */
    public ImagesDownloaderCallback(int filesCount)
    {
        _filesCount = filesCount;
        _readyCount = new AtomicInteger(0);
    }

    /**
     * Старт закачки
     */
    public abstract void start();

    /**
     * Закачано очередное изображение. Для отслеживания общего завершения
     * лучше использовать readyTotal() а эту функцию использовать для
     * обработки отдельно взятых закачанных изображений
     */
    public void readySingle()
    {
        // Only successes are counted, so a single failed file means readyTotal is never called;
        // incrementAndGet reaches the target once, so it fires at most once.
        if (_filesCount == _readyCount.incrementAndGet())
        {
            readyTotal();
        }
    }

    /**
     * Все изображения загружены
     */
    public abstract void readyTotal();

    /**
     * Загрузка не удалась, сообщаем код ошибки
     *
     * @param error код ошибки
     */
    public abstract void fail(ImagesDownloader.Error error);
}
