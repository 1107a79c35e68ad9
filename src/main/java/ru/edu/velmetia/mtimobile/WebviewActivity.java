/*
 * Opens the URL passed in the "url" extra in an in-app WebView with JavaScript and zoom enabled,
 * records the visit with three analytics trackers, and offers refresh, back and forward menu
 * actions. The WebViewClient records whether history allows going back or forward on every
 * resource load and invalidates the menu, so onPrepareOptionsMenu enables those two items from the
 * stored flags.
 */
package ru.edu.velmetia.mtimobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.edu.velmetia.mtimobile.utils.FirebaseAnalyticsUtils;

@SuppressLint("SetJavaScriptEnabled")
public class WebviewActivity extends BaseActivity {

    private String intentUrl;
    private WebView webview;

    /**
     * Written by the WebViewClient and read only by onPrepareOptionsMenu; both start false, so
     * back and forward stay disabled until the first resource loads.
     */
    private boolean canWebviewForward = false,
            canWebviewBack = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        intentUrl = intent.getStringExtra("url");

        webview = (WebView)findViewById(R.id.web_view);

        webview.getSettings().setJavaScriptEnabled(true);
        webview.getSettings().setUseWideViewPort(true);
        webview.getSettings().setBuiltInZoomControls(true);
        webview.getSettings().setSupportZoom(true);

        webview.setWebViewClient(customWebViewClient);
        webview.loadUrl(intentUrl);


        // The same URL is reported to Firebase, Google Analytics and Flurry.
        FirebaseAnalyticsUtils.logEventContentDetails(this, null, intentUrl);

        Tracker tracker = ((MtiApplication)getApplication()).getTracker();
        // The screen name is the class's simple name, a colon and the URL, so each page opened
        // counts as a separate screen.
        tracker.setScreenName(this.getClass().getSimpleName()+": "+intentUrl);
        tracker.send(new HitBuilders.ScreenViewBuilder().set("&dt", intentUrl).build());

        FlurryAgent.logEvent(this.getClass().getSimpleName()+": "+intentUrl);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.webview, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem webviewBack = menu.findItem(R.id.action_webview_back);
        MenuItem webviewForward = menu.findItem(R.id.action_webview_forward);

        // Each item's enabled state simply mirrors its flag.
        if (canWebviewBack) webviewBack.setEnabled(true);
        else webviewBack.setEnabled(false);

        if (canWebviewForward) webviewForward.setEnabled(true);
        else webviewForward.setEnabled(false);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_refresh:
                webview.reload();
                break;
            case R.id.action_webview_back:
                webview.goBack();
                break;
            case R.id.action_webview_forward:
                webview.goForward();
                break;
            default:
                break;
        }

        // Returns false for every item, including the handled ones, which lets normal menu
        // processing continue.
        return false;
    }




    private WebViewClient customWebViewClient = new WebViewClient() {

        @Override
        public void onLoadResource(WebView view, String url) {
            super.onLoadResource(view, url);
            if (view.canGoBack()) canWebviewBack = true;
            else canWebviewBack = false;

            if (view.canGoForward()) canWebviewForward = true;
            else canWebviewForward = false;

            // Makes the framework call onPrepareOptionsMenu again; this runs on every loaded
            // resource, not only on page navigation.
            supportInvalidateOptionsMenu();
        }

        // The title is set only for URLs starting with "http" or "www"; other schemes keep the
        // previous title.
        @Override
        public void onPageFinished(WebView view, String url) {
            // устанавливаем заголовок
            if (
                    url.startsWith("http") ||
                            url.startsWith("www")
                    )
                getSupportActionBar().setTitle(view.getTitle());
        }
    };

    /**
     * Layout that must contain R.id.web_view, which onCreate looks up after calling
     * super.onCreate.
     */
    @Override
    public int getCustomContentView() {
        return R.layout.activity_webview;
    }
}
