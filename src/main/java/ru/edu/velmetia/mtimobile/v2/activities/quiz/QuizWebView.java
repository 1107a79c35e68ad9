/*
 * WebView that notifies a registered observer whenever its size changes to a positive height, so
 * the quiz screen can react once the HTML has been laid out.
 */
package ru.edu.velmetia.mtimobile.v2.activities.quiz;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

public class QuizWebView extends WebView {
    public interface WebViewRenderObserver {
        void onRenderFinished(QuizWebView view);
    }

    private WebViewRenderObserver webViewRenderObserver;

    public QuizWebView(Context context) {
        super(context);
    }

    public QuizWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public QuizWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int ow, int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // Zero heights are skipped; the callback can fire on every later resize, so callers detach
        // it with clearWevViewRenderObserver when done.
        if (h > 0 && webViewRenderObserver != null) {
            webViewRenderObserver.onRenderFinished(this);
        }
    }

    public void setWebViewRenderObserver(WebViewRenderObserver renderObserver) {
        this.webViewRenderObserver = renderObserver;
    }

    public void clearWevViewRenderObserver() {
        this.webViewRenderObserver = null;
    }
}
