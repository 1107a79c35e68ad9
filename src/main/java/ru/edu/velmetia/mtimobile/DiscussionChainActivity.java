/*
 * Shows the chain of forum posts tied to one post and acts as the view for a
 * DiscussionChainPresenter. start passes the post id and forum id as extras; onCreate reads both,
 * but only the post id goes to the presenter, while the forum id stays here for writing comments
 * and for the post sheet. The presenter moves the screen between loading, content and error, and
 * reports like results. The PostAdapterChain is created in showContent, and the like, selection
 * and dismiss handlers use it, so they depend on content having loaded.
 */
package ru.edu.velmetia.mtimobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import ru.edu.velmetia.mtimobile.adapters.PostAdapterChain;
import ru.edu.velmetia.mtimobile.model.pojo.forumposts.Post;
import ru.edu.velmetia.mtimobile.mvp.MvpActivity;
import ru.edu.velmetia.mtimobile.mvp.presenter.DiscussionChainPresenter;
import ru.edu.velmetia.mtimobile.mvp.view.DiscussionChainView;
import ru.edu.velmetia.mtimobile.other.Functions;
import ru.edu.velmetia.mtimobile.other.MtiVars;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;
import ru.edu.velmetia.mtimobile.utils.ErrorsVisualizer;
import ru.edu.velmetia.mtimobile.utils.FirebaseAnalyticsUtils;
import ru.edu.velmetia.mtimobile.utils.OtherUtils;
import ru.edu.velmetia.mtimobile.v2.activities.forumprofile.ForumProfileActivity;

public class DiscussionChainActivity extends MvpActivity<DiscussionChainView, DiscussionChainPresenter>
        implements DiscussionChainView, View.OnClickListener, PostAdapterChain.ICardClickListener,
        PostAdapterChain.ILikeClickListener, PostAdapterChain.IProfileClickListener, DialogInterface.OnDismissListener {

    /**
     * Extra keys shared by start and onCreate; a missing extra leaves the id at 0.
     */
    private static final String ARG_POST_ID = "post_id";
    private static final String ARG_FORUM_ID = "forum_id";

    private RecyclerView recyclerView;
    private PostAdapterChain postAdapter;

    private RelativeLayout progressLayout;
    private LinearLayout errorLayout;
    private TextView errorMessageTextView;
    private Button repeatBtn;

    /**
     * postId picks the chain for the presenter and is the post a new comment is written against;
     * forumId is never read from loaded data, only from the intent.
     */
    private int postId;
    private int forumId;

    public static void start(Context context, int postId, int forumId) {
        Intent starter = new Intent(context, DiscussionChainActivity.class);
        starter.putExtra(ARG_POST_ID, postId);
        starter.putExtra(ARG_FORUM_ID, forumId);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion);

        Intent intent = getIntent();
        if (intent != null) {
            postId = intent.getIntExtra(ARG_POST_ID, 0);
            forumId = intent.getIntExtra(ARG_FORUM_ID, 0);

            Functions.sendAnalytics(this, "forum_id: " + forumId + " | " + "post_id: " + postId, "");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        // The title is a fixed string resource here, unlike the discussion screen, which takes its
        // title from the loaded result.
        getSupportActionBar().setTitle(R.string.messages_chain);

        recyclerView = findViewById(R.id.recycler_view);
        progressLayout = findViewById(R.id.progress_layout);
        errorLayout = findViewById(R.id.error_layout);

        errorMessageTextView = findViewById(R.id.error_message);
        repeatBtn = findViewById(R.id.btn_repeat);

    }

    @Override
    protected DiscussionChainPresenter createPresenter() {
        // Only the post id reaches the presenter; forumId is used solely inside this activity.
        return new DiscussionChainPresenter(postId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_forum_discussion, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_forum_discussion_write_comment:
                if (!OtherUtils.checkForDemo(this, true)) {
                    // The new comment targets the post this chain was opened for, and a send is
                    // blocked when OtherUtils.checkForDemo returns true.
                    ForumSendMessageActivity.start(this, forumId, postId);
                }
                break;
            case android.R.id.home:
                onBackPressed();
        }

        // Returns false for every item.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Saved only when the system destroys the activity without finishing it; this screen
        // stores the last visible position, not the first fully visible one.
        if (!isFinishing()) {

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (layoutManager != null) {
                final int lastVisible = layoutManager.findLastVisibleItemPosition();

                getPresenter().setCurrentScrollPosition(lastVisible);
            }
        }
    }

    @Override
    public void showError(RequestExecutor.Status status, boolean repeatBtnVisible) {
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

        ErrorsVisualizer.setTextViewErrorText(this, errorMessageTextView, status);
        // The repeat button always gets the listener here, whatever the status, and the
        // repeatBtnVisible argument is not read.
        repeatBtn.setOnClickListener(this);
        ErrorsVisualizer.enableAuthRedirect(this, status);
    }

    @Override
    public void showLoading() {
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showContent(List<Post> list) {
        recyclerView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        String name = "";
        if (name != null) {
            FirebaseAnalyticsUtils.logEventContentDetails(this,
                    "posts_chain_from_id: " + Integer.toString(postId),
                    "posts_chain_at: " + name);
        }

        // All three listener arguments are this activity, which implements the card, like and
        // profile callbacks.
        postAdapter = new PostAdapterChain(this, list, this,
                this, this);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(postAdapter);
        // Opens at the last item of the chain; for a 7-item list this scrolls to position 6.
        recyclerView.scrollToPosition(postAdapter.getItemCount() - 1);
    }

    @Override
    public void notifyPostLike(int postId, int likesCount, int dislikesCount, int yourLike) {
        postAdapter.updatePostLikes(postId, likesCount, dislikesCount, yourLike);
    }

    @Override
    public void notifyPostLike(int postId, boolean enabled) {
        postAdapter.enablePostLikesBtns(postId, enabled);
    }

    @Override
    public void setRecycleViewScrollPosition(int position) {
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();

        manager.scrollToPosition(position);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_repeat:
                getPresenter().repeatApiRequest();
                break;
            default:
                break;
        }
    }

    @Override
    public void onCardClick(Post post) {
        getPresenter().setSelectedPost(post);
        postAdapter.setSelectedPost(post.getId(), true);

        ForumPostBottomSheetDialogFragment sheetDialogFragment = new ForumPostBottomSheetDialogFragment();
        // The sheet gets post, like and forum ids but never the post_has_parent flag.
        Bundle args = new Bundle();
        args.putInt("post_id", post.getId());
        args.putInt("like_score", post.getYourLike());
        args.putInt("forum_id", forumId);
        sheetDialogFragment.setArguments(args);
        sheetDialogFragment.show(getSupportFragmentManager(), "ForumPostBottomSheetDialogFragment");
    }

    @Override
    public void onProfileClick(int userId) {
        ForumProfileActivity.start(this, userId);
    }

    @Override
    public void onLikeClick(int postId, int likeScore, boolean enabled) {

        // Same mapping as the discussion screen: 1 or -1 only when enabled is false, otherwise 0.
        int score = 0;
        if (likeScore == 1 && !enabled)
            score = 1;
        if (likeScore == -1 && !enabled)
            score = -1;

        if (!OtherUtils.checkForDemo(this, true)) {
            getPresenter().sendPostLike(postId, score);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Clears the highlight set in onCardClick, using the post the presenter remembered, then
        // forgets it.
        Post selectedPost = getPresenter().getSelectedPost();
        if (selectedPost != null) {
            postAdapter.setSelectedPost(selectedPost.getId(), false);
            getPresenter().setSelectedPost(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful send from the comment screen reloads the chain through the presenter.
        if (requestCode == MtiVars.SAFR_FORUM_SEND_MESSAGE && resultCode == RESULT_OK) {
            getPresenter().sendApiRequest();
        }
    }
}
