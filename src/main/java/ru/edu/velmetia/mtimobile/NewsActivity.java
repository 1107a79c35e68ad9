/*
 * Shows one news item fetched by the id passed in the "id" intent extra. onCreate reads that id
 * and finds the WebView. onResume starts an MTIRequest only while no response is stored. The
 * listener stores the result and calls initViews, which parses the JSON, logs the item to
 * analytics, sets the action bar title and loads the item's HTML. Because apiResponse is kept,
 * coming back to the screen does not fetch again. Links tapped in the body open in
 * WebviewActivity.
 */
package ru.edu.velmetia.mtimobile;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.interfaces.MTIRequestListener;
import ru.edu.velmetia.mtimobile.utils.FirebaseAnalyticsUtils;

/**
 * Просмотр одной новости
 */
public class NewsActivity extends BaseActivity {
    private WebView newsBody;

    private String newsId;
    private MTIRequest request;
    /**
     * Null until the first response arrives; onResume treats null as "still has to be fetched".
     */
    private String apiResponse = null;

    private MTIRequestListener mtiRequestListener = new MTIRequestListener() {
        @Override
        public void doOnPreExecute() {

        }

        @Override
        public void doOnPostExecute(String result) {
            apiResponse = result;
            initViews();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setOfflineAccessRequired(false);

        // May be null when the extra is missing; analytics logging in initViews is then skipped.
        newsId = getIntent().getStringExtra("id");

        newsBody = (WebView) findViewById(R.id.news_body);
    }

    private void initViews() {
        try {
            JSONObject jsonObject = new JSONObject(apiResponse);
            if (jsonObject.has("result")) {
                // optString gives "" rather than null when "name" is absent, so the title falls
                // back to an empty string.
                String newsTitle = jsonObject.optJSONObject("result").optString("name");
                // Логируем действие общее
                if (newsId != null && newsTitle != null) {
                    FirebaseAnalyticsUtils.logEventContentDetails(this, newsId, newsTitle);
                }
                getSupportActionBar().setTitle(newsTitle);
                newsBody.getSettings().setJavaScriptEnabled(true);
                newsBody.getSettings().setUseWideViewPort(true);
                newsBody.getSettings().setSupportZoom(false);
                // Returning true stops the WebView from navigating itself, so each link it would
                // load opens in WebviewActivity with the URL in the "url" extra.
                newsBody.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        Intent intent = new Intent(NewsActivity.this, WebviewActivity.class);
                        intent.putExtra("url", url);
                        startActivity(intent);
                        return true;
                    }
                });

                // The HTML comes from the "html" field, "" when missing, and is loaded with no
                // base URL or history URL.
                newsBody.loadDataWithBaseURL(null, jsonObject.optJSONObject("result").optString("html"),
                        "text/html", "utf-8", null);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Only the first resume with no stored response sends a request; later resumes reuse
        // apiResponse.
        if (apiResponse == null) {
            request = new MTIRequest(mtiRequestListener);
            request.execute(getResources().getString(R.string.url_newssingle, loadPreferenceString("account_token",
                    "YOUR_SERVICE_TOKEN"), newsId));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A child activity that returns RESULT_CANCELED closes this screen as well.
        if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    public int getCustomContentView() {
        return R.layout.activity_news;
    }
}
