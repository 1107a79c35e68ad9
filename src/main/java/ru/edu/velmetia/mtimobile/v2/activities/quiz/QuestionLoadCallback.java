/*
 * Counts readySingle calls atomically and calls onLoad once, on the call whose count equals the
 * number of web views given to the constructor.
 */
package ru.edu.velmetia.mtimobile.v2.activities.quiz;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class QuestionLoadCallback {
    private int webViewsCount;
    private AtomicInteger loadedCount;

    public QuestionLoadCallback(int webViewsCount) {
        this.webViewsCount = webViewsCount;
        this.loadedCount = new AtomicInteger(0);
    }

    public void readySingle() {
        if (webViewsCount == loadedCount.incrementAndGet()) {
            onLoad();
        }
    }

    abstract void onLoad();
}
