/*
 * Shows the discussion topics of one forum in a list and acts as the view side of a
 * ForumPresenter. The presenter loads data and calls back into showLoading, showContent,
 * updateListView, showError and the footer methods, and each of these leaves exactly one of three
 * areas visible: the swipe-refresh list, the progress layout or the error layout. User actions go
 * the other way: pull-to-refresh, the repeat button, the load-more footer button and a successful
 * return from the send-message screen each call into the presenter. The forum id arrives as an
 * intent extra and is used by the presenter, analytics and the new-topic action.
 */
package ru.edu.velmetia.mtimobile;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.edu.velmetia.mtimobile.adapters.TopicAdapter;
import ru.edu.velmetia.mtimobile.model.pojo.forumdiscussions.Result;
import ru.edu.velmetia.mtimobile.mvp.MvpActivity;
import ru.edu.velmetia.mtimobile.mvp.presenter.ForumPresenter;
import ru.edu.velmetia.mtimobile.mvp.view.ForumView;
import ru.edu.velmetia.mtimobile.other.Functions;
import ru.edu.velmetia.mtimobile.other.MtiVars;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;
import ru.edu.velmetia.mtimobile.utils.ErrorsVisualizer;
import ru.edu.velmetia.mtimobile.utils.FirebaseAnalyticsUtils;
import ru.edu.velmetia.mtimobile.utils.OtherUtils;

public class ForumActivity extends MvpActivity<ForumView, ForumPresenter> implements ForumView, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, AdapterView.OnItemClickListener {

    /**
     * Extra key for the forum id; it is private, so callers set the id through start().
     */
    private static final String ARG_FORUM_ID = "forum_id";
    public static final String ARG_SEND_RESULT_LIST = "send_result_list";
    private ListView listView;
    private RelativeLayout progressLayout;
    private LinearLayout errorLayout;
    private TextView errorMessageTextView;
    private Button repeatBtn;
    /**
     * Footer row holding the load-more button and its progress bar. It is inflated once in
     * onCreate and then removed and re-added to the list as the adapter is rebuilt.
     */
    private View listViewFooter;
    private Button loadMoreBtn;
    private ProgressBar loadMoreProgressBar;
    private SwipeRefreshLayout swipeRefreshLayout;
    private TopicAdapter topicAdapter;
    /**
     * Stays 0 when the intent carries no forum id extra.
     */
    private int forumId;


    /**
     * The id travels as an int extra and is read back in onCreate.
     */
    public static void start(Context context, int forumId) {
        Intent intent = new Intent(context, ForumActivity.class);
        intent.putExtra(ARG_FORUM_ID, forumId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum);

        Intent intent = getIntent();
        if (intent != null) {
            forumId = intent.getIntExtra(ARG_FORUM_ID, 0);

            Functions.sendAnalytics(this, "forum_id: " + forumId, "");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        listView = (ListView) findViewById(R.id.list_view);
        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        errorLayout = (LinearLayout) findViewById(R.id.error_layout);
        errorMessageTextView = (TextView) findViewById(R.id.error_message);
        repeatBtn = (Button) findViewById(R.id.btn_repeat);
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setColorSchemeColors(
                Color.RED,
                Color.GREEN,
                Color.BLUE,
                Color.CYAN);

        // Inflated without a parent because a ListView footer is attached with addFooterView, not
        // through the layout tree; it is first attached in showContent.
        listViewFooter = getLayoutInflater().inflate(R.layout.list_footer_forum_discussions, null);
        loadMoreProgressBar = (ProgressBar) listViewFooter.findViewById(R.id.load_more_progresbar);
        loadMoreBtn = (Button) listViewFooter.findViewById(R.id.load_more_btn);
        loadMoreBtn.setOnClickListener(this);

        // The footer starts with the button showing; showListViewFooterBtn later swaps the button
        // and the spinner.
        loadMoreProgressBar.setVisibility(View.GONE);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores the first visible row in the presenter so the position can be restored later
        // through updateScrollPosition.
        getPresenter().setScrollPosition(listView.getFirstVisiblePosition());
    }

    @Override
    protected ForumPresenter createPresenter() {
        // Uses forumId as it is held in the field when MvpActivity asks for the presenter; the
        // second argument is passed as 0.
        return new ForumPresenter(forumId, 0);
    }

    @Override
    public void showError(RequestExecutor.Status status, boolean showErrorLayout) {
        if (showErrorLayout) {
            swipeRefreshLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);

            ErrorsVisualizer.setTextViewErrorText(this, errorMessageTextView, status);
            // The repeat button's click listener is set only here, so it reacts only after an
            // error screen has been shown.
            repeatBtn.setOnClickListener(this);
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
            ErrorsVisualizer.showErrorToast(this, status);
        }

        ErrorsVisualizer.enableAuthRedirect(this, status);
    }

    @Override
    public void showLoading(boolean showProgressLayout) {
        if (showProgressLayout) {
            swipeRefreshLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.VISIBLE);
        } else {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            errorLayout.setVisibility(View.GONE);
            progressLayout.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(true);
        }
    }

    @Override
    public void showContent(Result data) {
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        swipeRefreshLayout.setRefreshing(false);

        // A null name leaves the toolbar title as it was and skips the analytics event.
        String forumName = data.getName();
        if (forumName != null) {
            getSupportActionBar().setTitle(forumName);

            FirebaseAnalyticsUtils.logEventContentDetails(this, "forum_id: " + Integer.toString(forumId), "forum: " + forumName);
        }

        // On older platform versions a footer could only be added before setAdapter, so the footer
        // goes in first. A refresh calls this again, so the footer is taken out first.
        topicAdapter = new TopicAdapter(this, data.getDiscussionsList());
        listView.removeFooterView(listViewFooter);
        listView.addFooterView(listViewFooter);
        listView.setAdapter(topicAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void updateListView(Result data) {
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        topicAdapter = new TopicAdapter(this, data.getDiscussionsList());

        // Переустанавливаем футер списка
        listView.removeFooterView(listViewFooter);
        listView.addFooterView(listViewFooter);

        listView.setAdapter(topicAdapter);
        topicAdapter.notifyDataSetChanged();

    }

    @Override
    public void showLoadingMoreError(RequestExecutor.Status status) {
        ErrorsVisualizer.showErrorToast(this, status);
    }

    @Override
    public void showListViewFooter(boolean isEnabled) {
        if (isEnabled) {
            listView.addFooterView(listViewFooter);
            listView.setAdapter(topicAdapter);
        } else {
            listView.removeFooterView(listViewFooter);
        }
    }

    @Override
    public void showListViewFooterBtn(boolean isEnabled) {
        // The button and the spinner are never visible together: true shows the button, false
        // shows the spinner.
        if (isEnabled) {
            loadMoreProgressBar.setVisibility(View.GONE);
            loadMoreBtn.setVisibility(View.VISIBLE);
        } else {
            loadMoreProgressBar.setVisibility(View.VISIBLE);
            loadMoreBtn.setVisibility(View.GONE);
        }
    }

    @Override
    public void updateScrollPosition(int scrollPosition) {
        listView.setSelection(scrollPosition);
    }

    @Override
    public void onClick(View view) {
        // The repeat button and the footer button share this listener and are told apart by their
        // view ids.
        switch (view.getId()) {
            case R.id.btn_repeat:
                getPresenter().repeatApiRequest();
                break;
            case R.id.load_more_btn:
                // The row being viewed is stored in the presenter before the request, so the
                // presenter already holds it when the new rows arrive.
                getPresenter().setScrollPosition(listView.getFirstVisiblePosition());
                getPresenter().loadMoreRequest();
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_forum_discussions, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.action_forum_discussion_add) {
            // The add action opens the composer only when OtherUtils.checkForDemo returns false.
            if (!OtherUtils.checkForDemo(this, true)) {
                ForumSendMessageActivity.start(this, forumId);
            }
        }
        // Returning false lets the menu event go on to the usual handling in every case.
        return false;
    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh asks the presenter for a fresh load with the flag set to true, the same
        // call made after a successful post.
        getPresenter().sendApiRequest(true);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        //повторно запросить данные на сервере
        if (requestCode == MtiVars.SAFR_FORUM_SEND_MESSAGE && resultCode == RESULT_OK) {
            getPresenter().sendApiRequest(true);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // listView.getAdapter() is the list's own wrapping adapter, which counts the footer, so
        // position lines up. The item id is narrowed to int and used as the discussion id. The
        // footer row has no discussion.
        if (view == listViewFooter) return;
        DiscussionInfoActivity.start(this, (int) listView.getAdapter().getItemId(position));
    }
}
