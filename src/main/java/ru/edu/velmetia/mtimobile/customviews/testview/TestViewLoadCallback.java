/*
 * Counts completed loads and calls onLoad when readySingle has been called as many times as the
 * count given to the constructor; subclasses supply onLoad and onError.
 */
package ru.edu.velmetia.mtimobile.customviews.testview;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class TestViewLoadCallback {
    public abstract void onLoad();

    public abstract void onError();

    private AtomicInteger _loadedCount;
    private int _webViewsCount = 0;

    public TestViewLoadCallback(int webViewsCount) {
        this._webViewsCount = webViewsCount;
        this._loadedCount = new AtomicInteger(0);
    }

    public void readySingle() {
        // Equality holds only on the Nth call, so onLoad runs at most once even if extra calls
        // arrive.
        if (_webViewsCount == _loadedCount.incrementAndGet()) {
            onLoad();
        }
    }
}
