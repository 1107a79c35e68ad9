/*
 * WebViewClient for the reader that hands every link the page tries to follow to another activity.
 * Once a page has loaded, it injects the reader scripts from string resources, an optional scroll
 * to a saved position and a night mode stylesheet. Night mode depends on the night_mode flag in
 * the mtimobile_prefs shared preferences, which is read on each page load. The client also records
 * the latest zoom scale the WebView reports, which callers read through getScale.
 */
package ru.edu.velmetia.mtimobile.other;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.WebviewActivity;

public class ReaderClient extends WebViewClient {

    /**
     * Value passed to the injected updateElementPositionWithIndexPath; an empty value means no
     * scroll call. Once set, it stays in effect for every later page load.
     */
    private String indexPath = "";
    private Context context;
    /**
     * Zero until the WebView first reports a scale change.
     */
    private float currentScale;

    /**
     * CSS text wrapped in single quotes so it can be spliced in directly as a JavaScript string
     * literal in onPageFinished. The nightmode rules invert the whole page and invert non-SVG
     * images a second time so they keep their colors. The nightmode_compat rules instead force
     * black backgrounds and white text.
     */
    private String NIGHTMODE_STYLE = "'body.nightmode {" +
            "background: #000;" +
            "-webkit-filter:invert(100%) !important;" +
            "filter:invert(100%) !important;" +
            "}" +
            "" +
            "body.nightmode img:not([src$=\"svg\"]) {" +
            "background: #fff;" +
            "outline: 3px solid #fff;" +
            "-webkit-filter:invert(100%) !important;" +
            "filter:invert(100%) !important;" +
            "}" +
            "" +
            "body.nightmode_compat {" +
            "background: #000 !important;" +
            "}" +
            "" +
            "body.nightmode_compat * {" +
            "color: #fff !important;" +
            "}" +
            "" +
            "body.nightmode_compat img {" +
            "background: #fff !important;" +
            "outline: 3px solid #fff;" +
            "}" +
            "" +
            "body.nightmode_compat table," +
            "body.nightmode_compat table td," +
            "body.nightmode_compat table th {" +
            "background: #000 !important;" +
            "}" +
            "" +
            "body.nightmode_compat table {" +
            "border:2px solid #fff !important;" +
            "}" +
            "" +
            "body.nightmode_compat .mti-table-scroller .right-shadow {" +
            "background: -webkit-gradient(linear, left top, right top, color-stop(0%, rgba(0, 0, 0, 0)), color-stop(100%, rgba(0, 0, 0, 1))) !important;" +
            "-webkit-linear-gradient(left, rgba(0, 0, 0, 0) 0%, rgba(0, 0, 0, 1) 100%) !important;" +
            "background: linear-gradient(to right, rgba(0,0,0,0) 0%,rgba(0,0,0,1) 100%) !important;" +
            "}" +
            "" +
            "body.nightmode_compat .mti-table-scroller .left-shadow {" +
            "background: -webkit-gradient(linear, left top, right top, color-stop(0%, rgba(0, 0, 0, 1)), color-stop(100%, rgba(0, 0, 0, 0))) !important;" +
            "-webkit-linear-gradient(left, rgba(0, 0, 0, 1) 0%, rgba(0, 0, 0, 0) 100%) !important;" +
            "background: linear-gradient(to right, rgba(0,0,0,1) 0%,rgba(0,0,0,0) 100%) !important;" +
            "}'";


    public ReaderClient(Context context) {
        super();
        this.context = context;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        if (url.startsWith("mtimobile://")) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            view.getContext().startActivity(intent);
        } else {
            //If external link open in webview
            Intent i = new Intent(view.getContext(), WebviewActivity.class);
            i.putExtra("url", url);
            view.getContext().startActivity(i);
        }

        return true;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        // Scripts are injected on every finished load, including reloads of the same page.
        view.loadUrl("javascript:" + context.getResources().getString(R.string.script_mti_reader));
        view.loadUrl("javascript:" + context.getResources().getString(R.string.script_mti_marks));

        if (!indexPath.equals("")) {
            view.loadUrl("javascript:updateElementPositionWithIndexPath('" + indexPath + "')");
        }

        // Appends a style element holding NIGHTMODE_STYLE to the head. Its rules only take effect
        // once the nightmode or nightmode_compat class is added to the body below.
        view.loadUrl("javascript:(function(){ var styleElement = document.createElement('style');styleElement.innerHTML = " + NIGHTMODE_STYLE + ";document.getElementsByTagName('head')[0].appendChild(styleElement); })();");

        SharedPreferences preferences = context.getSharedPreferences("mtimobile_prefs", Context.MODE_PRIVATE);

        if (preferences.getBoolean("night_mode", false)) {
            // Lollipop and later use the filter-based nightmode class; older versions get
            // nightmode_compat, which recolors elements instead.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                view.loadUrl("javascript:document.body.classList.add('nightmode');");
            } else {
                view.loadUrl("javascript:document.body.classList.add('nightmode_compat');");
            }
        }

    }

    public void setScrollToIndexPath(String index) {
        this.indexPath = index;
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        super.onScaleChanged(view, oldScale, newScale);
        // Stored so getScale can return the latest scale.
        this.currentScale = newScale;
    }

    public float getScale() {
        return currentScale;
    }
}
