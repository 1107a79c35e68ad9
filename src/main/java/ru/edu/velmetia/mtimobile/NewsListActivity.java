/*
 * Shows a paged news list with two tabs: All, and Unread, which holds the items whose id is not in
 * the server's viewed list. onResume loads page currentPage through MTIRequest while no response
 * is stored, and initViews rebuilds newsArray, viewedArray and freshArray from that response;
 * pull-to-refresh reloads page 0 the same way. The footer button runs MoreNewsRequest, which
 * appends the next page to both news arrays. onTabSelected swaps the adapter between the two
 * arrays and saves and restores each tab's scroll position. All these callbacks share the page
 * counters, the arrays and the footer views.
 */
package ru.edu.velmetia.mtimobile;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.adapters.NewsAdapter;
import ru.edu.velmetia.mtimobile.interfaces.MTIRequestListener;
import ru.edu.velmetia.mtimobile.other.BaseRequest;
import ru.edu.velmetia.mtimobile.other.Functions;

/**
 * Список всех новостей
 */
public class NewsListActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener, TabLayout.OnTabSelectedListener {
    private ActionBar actionBar;

    private TabLayout tabLayout;
    private ListView newsListView;
    /**
     * newsArray holds every loaded item in order; viewedArray is the id list from the response
     * initViews parsed; freshArray is the part of newsArray whose ids are not in viewedArray, kept
     * in step by initViews and MoreNewsRequest.
     */
    private JSONArray newsArray, viewedArray, freshArray;
    private NewsAdapter nAdapter;
    private View listViewFooter;
    private Button listViewFooterButton;
    private TextView listViewFooterText;
    private ProgressBar listViewFooterProgressbar;
    private SwipeRefreshLayout swipeRefreshLayout;

    private MTIRequest request;
    private String apiResponse = null;

    /**
     * The footer button shows while currentPage + 1 < pagesTotal. With pagesTotal 3, currentPage 0
     * or 1 shows it and 2 does not.
     */
    private int currentPage = 0;
    private int pagesTotal = 1;
    /**
     * True while a MoreNewsRequest runs, so switching back to All keeps the footer progress bar
     * visible.
     */
    private boolean isListViewRefreshing = false;

    private static final int TAB_ALL = 1;
    private static final int TAB_FRESH = 2;

    /**
     * Changed only at the end of onTabSelected; initViews and MoreNewsRequest read it to pick
     * which array to show.
     */
    private int currentActiveTab = TAB_ALL;

    /**
     * First visible index and its top offset, saved per tab when leaving it; Integer.MIN_VALUE
     * means nothing saved yet, so no scroll is restored on a tab's first visit.
     */
    private int allNewsListCurrentIndex, allNewsListCurrentPosition,
            freshNewsListCurrentIndex, freshNewsListCurrentPosition;


    private MTIRequestListener mtiRequestListener = new MTIRequestListener() {
        @Override
        public void doOnPreExecute() {

        }

        @Override
        public void doOnPostExecute(String result) {
            apiResponse = result;
            initViews();
            // Stops the pull-to-refresh spinner after every load through this listener, including
            // the first one from onResume.
            swipeRefreshLayout.setRefreshing(false);
        }
    };

    AdapterView.OnItemClickListener listViewClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> av, View v, int position, long id) {
            // nAdapter is always the adapter currently shown, so the position maps to the item on
            // screen; its id is cast to int for the discussion screen in news mode.
            DiscussionInfoActivity.start(NewsListActivity.this, (int) nAdapter.getItemId(position), DiscussionInfoActivity.MODE_NEWS);
        }
    };

    @SuppressLint("InlinedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.setOfflineAccessRequired(false);
        this.setCheckAppUpdateAvailable(true);

        allNewsListCurrentIndex = Integer.MIN_VALUE;
        allNewsListCurrentPosition = Integer.MIN_VALUE;
        freshNewsListCurrentIndex = Integer.MIN_VALUE;
        freshNewsListCurrentPosition = Integer.MIN_VALUE;

        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        newsListView = (ListView) findViewById(R.id.news_list);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.pull_to_refresh);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            swipeRefreshLayout.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.CYAN);
        }
        swipeRefreshLayout.setOnRefreshListener(this);

        listViewFooter = getLayoutInflater().inflate(R.layout.list_footer_load_more, null);
        listViewFooterButton = (Button) listViewFooter.findViewById(R.id.load_more_button);
        listViewFooterText = (TextView) listViewFooter.findViewById(R.id.load_more_text);
        listViewFooterProgressbar = (ProgressBar) listViewFooter.findViewById(R.id.load_more_progresbar);
        // The footer is not selectable, so taps on it reach only its own button, not
        // listViewClickListener.
        newsListView.addFooterView(listViewFooter, null, false);

        listViewFooterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The page counter is raised before the request, so the URL asks for the next
                // page; MoreNewsRequest lowers it again if the request fails.
                currentPage++;
                new MoreNewsRequest().execute(getResources().getString(R.string.url_newslist,
                        loadPreferenceString("account_token", "YOUR_SERVICE_TOKEN"), currentPage + ""));
            }
        });

        TabLayout.Tab firstTab = tabLayout.newTab();
        firstTab.setText(R.string.activity_newslist_tab_all);
        // onTabSelected reads these tags back with an int cast, so every tab needs an Integer tag.
        firstTab.setTag(TAB_ALL);
        tabLayout.addTab(firstTab);

        TabLayout.Tab secondTab = tabLayout.newTab();
        secondTab.setText(R.string.activity_newslist_tab_unread);
        secondTab.setTag(TAB_FRESH);
        tabLayout.addTab(secondTab);

        // Registered after both tabs exist, so selection changes made while adding them do not
        // reach onTabSelected.
        tabLayout.addOnTabSelectedListener(this);
    }

    private void initViews() {
        try {
            JSONObject jsonObject = new JSONObject(apiResponse);
            if (jsonObject.has("result")) {
                // The server's page number replaces the local counter; after a refresh this brings
                // it back to 0.
                currentPage = jsonObject.optJSONObject("result").optInt("current_page");
                pagesTotal = jsonObject.optJSONObject("result").optInt("number_of_pages");


                newsArray = jsonObject.optJSONObject("result").optJSONArray("news_list");
                viewedArray = jsonObject.optJSONObject("result").optJSONArray("viewed_news");

                // Rebuilt from scratch on each full load: every item whose "id" is missing from
                // viewedArray is copied, so the cost grows with the length of both arrays.
                freshArray = new JSONArray();
                for (int i = 0; i < newsArray.length(); i++) {
                    if (!checkJsonArrayContains(viewedArray, newsArray.optJSONObject(i).optString("id"))) {
                        freshArray.put(newsArray.opt(i));
                    }
                }


                if (currentActiveTab == TAB_ALL) {
                    nAdapter = new NewsAdapter(this, newsArray);
                    newsListView.setAdapter(nAdapter);
                    // This path only makes the button visible when more pages remain; it never
                    // hides it.
                    if (currentPage + 1 < pagesTotal) {
                        listViewFooterButton.setVisibility(View.VISIBLE);
                        listViewFooterText.setVisibility(View.GONE);
                        listViewFooterProgressbar.setVisibility(View.GONE);
                    }
                } else {
                    // The Unread tab leaves the footer as onTabSelected set it.
                    nAdapter = new NewsAdapter(this, freshArray);
                    newsListView.setAdapter(nAdapter);
                }
                newsListView.setOnItemClickListener(listViewClickListener);

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Requests page currentPage, which is 0 on the first start.
        if (apiResponse == null) {
            request = new MTIRequest(mtiRequestListener);
            request.execute(getResources().getString(R.string.url_newslist, loadPreferenceString("account_token",
                    "YOUR_SERVICE_TOKEN"), currentPage + ""));
        }
    }


    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_CANCELED) {
            finish();
        }
    }

    @Override
    public int getCustomContentView() {
        return R.layout.activity_news_list;
    }


    public class MoreNewsRequest extends AsyncTask<String, Boolean, Boolean> {
        private String response;
        private int firstVisibleIndex, scrollPosition;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Unlocked again in onPostExecute on every path, success or failure.
            lockScreenOrientation();

            // A visible connection-problem dialog is dismissed before the retry starts.
            if (getSupportFragmentManager().findFragmentByTag("dialog_connection_problem") != null) {
                ((DialogFragment) getSupportFragmentManager().findFragmentByTag("dialog_connection_problem")).dismiss();
            }

            listViewFooterProgressbar.setVisibility(View.VISIBLE);
            listViewFooterButton.setVisibility(View.GONE);
            listViewFooterText.setVisibility(View.GONE);
            // Index and pixel offset of the first visible row, restored after the adapter is
            // replaced; the offset is 0 when the list has no child views.
            firstVisibleIndex = newsListView.getFirstVisiblePosition();
            View v = newsListView.getChildAt(0);
            scrollPosition = (v == null) ? 0 : v.getTop();
            Functions.mtiLog(getClass().getName(), scrollPosition+"");
            isListViewRefreshing = true;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Отправка в аналитику
            Tracker t = ((MtiApplication) getApplication()).getTracker();

            t.setScreenName(NewsListActivity.this.getClass().getSimpleName());
            // The URL with its "wstoken" parameter removed is sent as the screen location ("&dl")
            // and, below, logged to Flurry.
            t.send(new HitBuilders.ScreenViewBuilder().set("&dl", Functions.removeParameterFromUri(params[0], "wstoken")).build());

            FlurryAgent.logEvent(NewsListActivity.this.getClass().getSimpleName() + ": " + Functions.removeParameterFromUri(params[0], "wstoken"));


            response = new BaseRequest(getApplicationContext()).start(params[0]);

            // A null body is the only failure signal; the response text itself is parsed on the UI
            // thread in onPostExecute.
            if (response != null) return true;
            else return false;
        }

        @Override
        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            unlockScreenOrientation();

            listViewFooterProgressbar.setVisibility(View.GONE);
            isListViewRefreshing = false;

            if (success) {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    if (jsonObject.has("result")) {

                        // New items are checked against the viewedArray kept from the last full
                        // load, not against this page's "viewed_news".
                        JSONArray moreNews = jsonObject.optJSONObject("result").optJSONArray("news_list");
                        for (int i = 0; i < moreNews.length(); i++) {
                            newsArray.put(moreNews.get(i));
                            if (!checkJsonArrayContains(viewedArray, moreNews.optJSONObject(i).optString("id"))) {
                                freshArray.put(moreNews.get(i));
                            }
                        }
                        // The Unread tab keeps its list; onTabSelected rebuilds both from the arrays.
                        if (currentActiveTab == TAB_ALL) {
                            nAdapter = null;
                            // A fresh adapter over the grown array; setSelectionFromTop then puts
                            // the rows back where onPreExecute found them.
                            nAdapter = new NewsAdapter(NewsListActivity.this, newsArray);
                            newsListView.setAdapter(nAdapter);
                            nAdapter.notifyDataSetChanged();
                            newsListView.setSelectionFromTop(firstVisibleIndex, scrollPosition);
                        }
                    } else {
                        // A response without "result" counts as a failure and also rolls the page
                        // counter back.
                        currentPage--;
                        Toast.makeText(getApplicationContext(), R.string.toast_response_problem, Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    currentPage--;
                    Toast.makeText(getApplicationContext(), R.string.toast_response_problem, Toast.LENGTH_SHORT).show();
                }
            } else {
                currentPage--;
                Toast.makeText(getApplicationContext(), R.string.toast_connection_problem, Toast.LENGTH_SHORT).show();
            }

            // currentPage now holds the last page loaded: a failed request is undone above, so the
            // next "more" asks for the same page. Only the All tab shows the "more" footer.
            if (currentActiveTab == TAB_ALL) {
                if (currentPage + 1 < pagesTotal) {
                    listViewFooterButton.setVisibility(View.VISIBLE);
                    listViewFooterText.setVisibility(View.GONE);
                } else {
                    listViewFooterButton.setVisibility(View.GONE);
                    listViewFooterText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    @Override
    public void onRefresh() {
        Toast.makeText(this, R.string.toast_newslist_refreshing, Toast.LENGTH_SHORT).show();
        // Reset before the request so the counter matches page 0; initViews replaces all three
        // arrays when the response arrives.
        currentPage = 0;
        swipeRefreshLayout.setRefreshing(true);
        request = new MTIRequest(mtiRequestListener, false);
        request.execute(getResources().getString(R.string.url_newslist, loadPreferenceString("account_token",
                "YOUR_SERVICE_TOKEN"), "" + 0));
    }

    /**
     * Linear search comparing string forms: optString turns a number such as 42 into "42", so
     * numeric ids match string ids; entries that are absent give "".
     */
    private boolean checkJsonArrayContains(JSONArray array, String value) {
        for (int i = 0; i < array.length(); i++) {
            if (array.optString(i).equals(value)) return true;
        }
        return false;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // Before the first load newsArray is null and nothing is swapped, but currentActiveTab is
        // still updated, so initViews later picks the adapter for the tab now selected.
        if (((int) tab.getTag()) == TAB_ALL && newsArray != null) {
            // The list being left is the Unread one, so its position goes into the fresh slots.
            freshNewsListCurrentIndex = newsListView.getFirstVisiblePosition();
            View v = newsListView.getChildAt(0);
            freshNewsListCurrentPosition = (v == null) ? 0 : v.getTop();
            nAdapter = null;
            nAdapter = new NewsAdapter(NewsListActivity.this, newsArray);
            newsListView.setAdapter(nAdapter);
            nAdapter.notifyDataSetChanged();
            if (allNewsListCurrentIndex != Integer.MIN_VALUE)
                newsListView.setSelectionFromTop(allNewsListCurrentIndex, allNewsListCurrentPosition);


            // The Unread branch replaces this text with its "no fresh news" text, so it is set
            // back here.
            listViewFooterText.setText(R.string.activity_newslist_loadmore_text);
            // Priority: a running load shows the progress bar, then remaining pages show the
            // button, else the "all loaded" text.
            if (isListViewRefreshing) {
                listViewFooterProgressbar.setVisibility(View.VISIBLE);
                listViewFooterButton.setVisibility(View.GONE);
                listViewFooterText.setVisibility(View.GONE);
            } else if (currentPage + 1 < pagesTotal) {
                listViewFooterProgressbar.setVisibility(View.GONE);
                listViewFooterButton.setVisibility(View.VISIBLE);
                listViewFooterText.setVisibility(View.GONE);
            } else {
                listViewFooterProgressbar.setVisibility(View.GONE);
                listViewFooterButton.setVisibility(View.GONE);
                listViewFooterText.setVisibility(View.VISIBLE);
            }
        } else if (freshArray != null) {
            // The list being left is the All one, so its position goes into the all slots.
            allNewsListCurrentIndex = newsListView.getFirstVisiblePosition();
            View v = newsListView.getChildAt(0);
            allNewsListCurrentPosition = (v == null) ? 0 : v.getTop();
            nAdapter = null;
            nAdapter = new NewsAdapter(NewsListActivity.this, freshArray);
            newsListView.setAdapter(nAdapter);
            nAdapter.notifyDataSetChanged();
            if (freshNewsListCurrentIndex != Integer.MIN_VALUE)
                newsListView.setSelectionFromTop(freshNewsListCurrentIndex, freshNewsListCurrentPosition);


            listViewFooterProgressbar.setVisibility(View.GONE);
            listViewFooterButton.setVisibility(View.GONE);
            listViewFooterText.setText(R.string.activity_newslist_haventfresh_text);
            // The "no fresh news" text is shown only when freshArray is empty, and hidden otherwise
            // (the All tab may have left its "all loaded" text visible).
            if (freshArray.length() <= 0) {
                listViewFooterText.setVisibility(View.VISIBLE);
            } else {
                listViewFooterText.setVisibility(View.GONE);
            }
        }

        // Set after the branch so the saves above still refer to the tab being left, and updated
        // even when neither branch ran.
        currentActiveTab = (int) tab.getTag();
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }
}
