/*
 * Shows one forum discussion as a scrollable list of posts and acts as the view for a
 * DiscussionPresenter. start packs the discussion id, first post id, relative post id and load
 * direction into intent extras; onCreate reads them back, and createPresenter hands them to the
 * presenter. The presenter switches the screen between loading, content and error, and for paging
 * it calls updateRecyclerView, setBoundsCount and the header and footer loading methods. The
 * PostAdapter is built in showContent, and most later view calls dereference it, so they rely on
 * showContent having run first. Adapter clicks come back here and are passed to the presenter or
 * open other screens, while the selected post is tracked in both the presenter and the adapter.
 */
package ru.edu.velmetia.mtimobile;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ru.edu.velmetia.mtimobile.adapters.PostAdapter;
import ru.edu.velmetia.mtimobile.model.pojo.forumposts.Post;
import ru.edu.velmetia.mtimobile.model.pojo.forumposts.Result;
import ru.edu.velmetia.mtimobile.mvp.MvpActivity;
import ru.edu.velmetia.mtimobile.mvp.presenter.DiscussionPresenter;
import ru.edu.velmetia.mtimobile.mvp.view.DiscussionView;
import ru.edu.velmetia.mtimobile.other.Functions;
import ru.edu.velmetia.mtimobile.other.MtiVars;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;
import ru.edu.velmetia.mtimobile.utils.ErrorsVisualizer;
import ru.edu.velmetia.mtimobile.utils.FirebaseAnalyticsUtils;
import ru.edu.velmetia.mtimobile.utils.OtherUtils;
import ru.edu.velmetia.mtimobile.v2.activities.forumprofile.ForumProfileActivity;

/**
 * Implements all six PostAdapter listener interfaces itself, which is why showContent passes this
 * activity six times as listeners after the context.
 */
public class DiscussionActivity extends MvpActivity<DiscussionView, DiscussionPresenter>
        implements DiscussionView, View.OnClickListener, PostAdapter.ICardClickListener, PostAdapter.IParentClickListener,
        PostAdapter.ILikeClickListener, PostAdapter.ILoadOldClickListener, PostAdapter.ILoadMoreClickListener,
        PostAdapter.IProfileClickListener, DialogInterface.OnDismissListener {

    /**
     * Intent extra keys used by both start and onCreate; if a key differs between the two,
     * onCreate silently falls back to 0 or DIRECTION_NEXT.
     */
    private static final String ARG_DISCUSSION_ID = "discussion_id";
    private static final String ARG_FIRST_POST_ID = "first_post_id";
    private static final String ARG_RELATIVE_POST_ID = "relative_post_id";
    private static final String ARG_DIRECTION = "direction";

    private RecyclerView recyclerView;
    private PostAdapter postAdapter;

    private RelativeLayout progressLayout;
    private LinearLayout errorLayout;
    private ImageView errorImageView;
    private TextView errorMessageTextView;
    private Button repeatBtn;

    private FloatingActionButton fab;

    /**
     * Filled once from the intent in onCreate and then given to the presenter; relativePostId also
     * picks the scroll target for DIRECTION_MIDDLE, and firstPostId is the post a new comment is
     * written against.
     */
    private int discussionId;
    private int relativePostId;
    private int firstPostId;

    /**
     * Stays 0 until showContent copies it from the loaded Result, so writing a comment or opening
     * a post sheet before content arrives passes 0.
     */
    private int forumId;

    // param for posts loading direction
    private int direction = DiscussionPresenter.DIRECTION_NEXT;

    /**
     * Any caller can open a discussion through this method, so the extras always arrive under the
     * keys that onCreate expects.
     */
    public static void start(Context context, int discussionId, int firstPostId, int relativePostId, int direction) {
        Intent starter = new Intent(context, DiscussionActivity.class);
        starter.putExtra(ARG_DISCUSSION_ID, discussionId);
        starter.putExtra(ARG_FIRST_POST_ID, firstPostId);
        starter.putExtra(ARG_RELATIVE_POST_ID, relativePostId);
        starter.putExtra(ARG_DIRECTION, direction);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion);

        Intent intent = getIntent();
        if (intent != null) {
            discussionId = intent.getIntExtra(ARG_DISCUSSION_ID, 0);
            firstPostId = intent.getIntExtra(ARG_FIRST_POST_ID, 0);
            relativePostId = intent.getIntExtra(ARG_RELATIVE_POST_ID, 0);
            direction = intent.getIntExtra(ARG_DIRECTION, DiscussionPresenter.DIRECTION_NEXT);

            // Analytics receive the discussion id and relative post id read above; when there is
            // no intent, this call and all four reads are skipped and the fields keep their
            // defaults.
            Functions.sendAnalytics(this, "discussion_id: " + discussionId + " | " + "relative_post_id: " + relativePostId, "");
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar is only non-null after setSupportActionBar has run on the line
        // above.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        recyclerView = findViewById(R.id.recycler_view);
        progressLayout = findViewById(R.id.progress_layout);
        errorLayout = findViewById(R.id.error_layout);

        errorImageView = findViewById(R.id.error_image);
        errorMessageTextView = findViewById(R.id.error_message);
        repeatBtn = findViewById(R.id.btn_repeat);

        fab = findViewById(R.id.floating_action_button);
    }

    @Override
    protected DiscussionPresenter createPresenter() {
        // The presenter receives the values read from the intent in onCreate.
        return new DiscussionPresenter(discussionId, firstPostId, relativePostId, direction);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_forum_discussion, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_forum_discussion_write_comment:
                // Opens the send-message screen only when OtherUtils.checkForDemo returns false;
                // forumId is 0 if content has not loaded yet.
                if (!OtherUtils.checkForDemo(this, true)) {
                    ForumSendMessageActivity.start(this, forumId, firstPostId);
                }
                break;
            case android.R.id.home:
                onBackPressed();
        }

        // Returns false for every item, including the two it handles.
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The scroll position is saved only when the activity is being destroyed without
        // finishing, as with a configuration change; a normal exit saves nothing.
        if (!isFinishing()) {

            LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

            if (layoutManager != null) {
                // LinearLayoutManager returns NO_POSITION (-1) when no item is fully visible, and
                // that value reaches the presenter unchanged.
                final int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

                getPresenter().setCurrentScrollPosition(firstVisible);
            }
        }
    }

    @Override
    public void showError(RequestExecutor.Status status, boolean repeatBtnVisible) {
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);

        ErrorsVisualizer.setTextViewErrorText(this, errorMessageTextView, status);
        ErrorsVisualizer.enableAuthRedirect(this, status);

        // An empty comment list is not treated as a failure, so the repeat button is hidden and
        // gets no listener; every other status shows the button and routes it to onClick.
        if (status == RequestExecutor.Status.EMPTY_POST_COMMENTS_LIST) {
            repeatBtn.setVisibility(View.GONE);
        } else {
            repeatBtn.setVisibility(View.VISIBLE);
            repeatBtn.setOnClickListener(this);
        }
    }

    @Override
    public void showLoading() {
        recyclerView.setVisibility(View.GONE);
        errorLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
    }

    @Override
    public void showContent(Result result) {
        recyclerView.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        String name = result.getName();
        // Logging and the title only happen when the result has a name; the analytics label falls
        // back to "null" when the first post has no subject.
        if (name != null) {
            FirebaseAnalyticsUtils.logEventContentDetails(this,
                    "discussion_id: " + discussionId,
                    "forum_discussion: " + (result.getFirstPost().getSubject() == null ? "null" : result.getFirstPost().getSubject()));
            getSupportActionBar().setTitle(name);
        }

        // Saved for menu actions, the post sheet and the chain screen, which all need the forum of
        // this discussion.
        forumId = result.getForumId();

        // A new adapter replaces the old one on every showContent, so earlier highlight and
        // loading states are dropped.
        postAdapter = new PostAdapter(this, result.getPostsList(), this,
                this, this, this, this, this);
        postAdapter.showHeader(true);
        postAdapter.showFooter(true);
        postAdapter.setAboveItemsCount(result.getMoreOld());
        postAdapter.setBelowItemsCount(result.getMoreNew());

        // The header is forced visible just above, then overridden by the presenter's stored
        // SHOW_HEADER state, so a hidden header stays hidden after reload.
        showRecyclerViewHeader(getPresenter().getActivityState().SHOW_HEADER);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(postAdapter);

        // Check post scroll direction
        if (direction == DiscussionPresenter.DIRECTION_NEXT) {
            // Newest-first loading opens at the bottom: with 12 items it scrolls to position 11.
            recyclerView.scrollToPosition(postAdapter.getItemCount() - 1);
        } else if (direction == DiscussionPresenter.DIRECTION_MIDDLE) {
            // A middle load centres on the linked post by looking up its adapter position from
            // relativePostId; any other direction leaves the list at the top.
            recyclerView.scrollToPosition(postAdapter.findRecyclerViewPositionById(relativePostId));
        }

        // With no answers the list is hidden again and the empty-list error replaces it, even
        // though the adapter has already been attached.
        if (result.getAnswersCount() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
        } else {
            recyclerView.setVisibility(View.GONE);
            showError(RequestExecutor.Status.EMPTY_POST_COMMENTS_LIST, true);
        }

        // Shows the jump-to-bottom button only while more than one screen of posts remains below
        // the viewport.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                int verticalScrollOffset = recyclerView.computeVerticalScrollOffset();
                int verticalScrollExtent = recyclerView.computeVerticalScrollExtent();
                int verticalScrollRange = recyclerView.computeVerticalScrollRange();
                int verticalView = recyclerView.getHeight();

                // calculate how many pixels left beyond the last visible element
                int ptl = verticalScrollRange - verticalScrollOffset - verticalScrollExtent;
                // Example: range 5000, offset 1000, extent 1500 gives 2500 pixels left, more than
                // 1500, so the button appears; at offset 3200 only 300 remain and it hides.
                if (ptl > verticalScrollExtent && !fab.isShown()) {
                    fab.show();
                } else if (ptl <= verticalScrollExtent && fab.isShown()) {
                    fab.hide();
                }
            }
        });

        fab.setOnClickListener(this);
    }

    @Override
    public void updateRecyclerView(Result result, boolean haveMorePosts, int addedPosts, int loadDirection) {

        // The adapter gets the merged list before the anchor is measured, but the layout still
        // shows the old rows until notifyDataSetChanged below.
        postAdapter.updatePostsData(result.getPostsList());

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

        // The last visible row and its top pixel are captured before the refresh so the same post
        // can be kept under the same offset afterwards.
        final int lastVisibleElement = layoutManager.findLastVisibleItemPosition();

        View view = layoutManager.findViewByPosition(lastVisibleElement);
        int view_top = view.getTop();

        postAdapter.notifyDataSetChanged();

        // Hide loading indicators
        postAdapter.showHeaderLoading(false);
        postAdapter.showFooterLoading(false);

        // Newer posts are appended below, so the anchor's position does not change and it is
        // restored as is.
        if (loadDirection == DiscussionPresenter.DIRECTION_NEXT) {
            // if we load new posts
            layoutManager.scrollToPositionWithOffset(lastVisibleElement, view_top);
        } else {
            // if we load old posts
            int scrollPos = lastVisibleElement + addedPosts - (haveMorePosts ? 0 : 1);
            // Older posts are inserted above and push the anchor down by addedPosts, minus one
            // when haveMorePosts is false; example: anchor 5 with 10 added gives 15, or 14 when no
            // more old posts remain.
            layoutManager.scrollToPositionWithOffset(scrollPos, view_top);
        }
    }

    @Override
    public void showLoadingMoreError(RequestExecutor.Status status) {
        // A paging failure only shows a toast, leaving the posts already on screen in place.
        ErrorsVisualizer.showErrorToast(this, status);
    }

    @Override
    public void showRecyclerViewHeader(boolean showHeader) {
        postAdapter.showHeader(showHeader);
    }

    @Override
    public void setBoundsCount(int moreOldCount, int moreNewCount) {
        // The counts of unloaded older and newer posts are passed to the adapter for its header
        // and footer.
        postAdapter.setAboveItemsCount(moreOldCount);
        postAdapter.setBelowItemsCount(moreNewCount);
    }

    @Override
    public void recyclerViewFooterLoading(boolean show) {
        // Unlike most view methods here, the two loading toggles tolerate being called before
        // showContent has built the adapter.
        if (postAdapter != null) {
            postAdapter.showFooterLoading(show);
        }
    }

    @Override
    public void recyclerViewHeaderLoading(boolean show) {
        if (postAdapter != null) {
            postAdapter.showHeaderLoading(show);
        }
    }

    @Override
    public void notifyPostLike(int postId, int likesCount, int dislikesCount, int yourLike) {
        // Replaces the like counts and the user's own vote of one post with the values the
        // presenter got back.
        postAdapter.updatePostLikes(postId, likesCount, dislikesCount, yourLike);
    }

    @Override
    public void notifyPostLike(int postId, boolean enabled) {
        postAdapter.enablePostLikesBtns(postId, enabled);
    }

    /**
     * Used by the presenter to restore a scroll position, such as the one saved in onDestroy.
     */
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
            case R.id.floating_action_button:
                // Jumps to the last adapter item; the checks stop it from running before content
                // loads or on an empty list.
                if (recyclerView != null && postAdapter != null && postAdapter.getItemCount() > 0) {
                    recyclerView.scrollToPosition(postAdapter.getItemCount() - 1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCardClick(Post post) {
        // The selection is stored in the presenter so onDismiss can find the post again and clear
        // its highlight in the adapter.
        getPresenter().setSelectedPost(post);
        postAdapter.setSelectedPost(post.getId(), true);

        ForumPostBottomSheetDialogFragment sheetDialogFragment = new ForumPostBottomSheetDialogFragment();
        Bundle args = new Bundle();
        args.putInt("post_id", post.getId());
        args.putInt("forum_id", forumId);
        args.putInt("like_score", post.getYourLike());
        // The post_has_parent flag is only added for posts with a parent name; otherwise the key
        // is absent from the arguments.
        if (post.getParentName() != null) {
            args.putBoolean("post_has_parent", true);
        }
        sheetDialogFragment.setArguments(args);
        sheetDialogFragment.show(getSupportFragmentManager(), "ForumPostBottomSheetDialogFragment");
    }

    @Override
    public void onLikeClick(int postId, int likeScore, boolean enabled) {

        // Maps the click to the score sent: 1 or -1 when enabled is false, otherwise 0; for
        // example likeScore 1 with enabled true sends 0.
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
    public void onLoadMoreClick() {
        // The footer spinner is shown right away; updateRecyclerView turns it off when the page
        // arrives.
        postAdapter.showFooterLoading(true);
        getPresenter().loadMoreRequest(DiscussionPresenter.DIRECTION_NEXT);
    }

    @Override
    public void onLoadOldClick() {
        postAdapter.showHeaderLoading(true);
        // Older posts use DIRECTION_PREV, which makes updateRecyclerView shift the anchor by the
        // number of posts added above.
        getPresenter().loadMoreRequest(DiscussionPresenter.DIRECTION_PREV);
    }

    @Override
    public void onParentPostClick(int postId) {
        // Opens the chain screen for the parent post, passing the forum id saved in showContent.
        DiscussionChainActivity.start(this, postId, forumId);
    }

    @Override
    public void onProfileClick(int userId) {
        ForumProfileActivity.start(this, userId);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // Nothing is selected when the sheet was closed without a card click, so the null check
        // skips the clear.
        Post selectedPost = getPresenter().getSelectedPost();
        if (selectedPost != null) {
            postAdapter.setSelectedPost(selectedPost.getId(), false);
            getPresenter().setSelectedPost(null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // A successful send reloads the whole discussion through the presenter instead of
        // inserting the new post locally.
        if (requestCode == MtiVars.SAFR_FORUM_SEND_MESSAGE && resultCode == RESULT_OK) {
            getPresenter().sendApiRequest();
        }
    }
}
