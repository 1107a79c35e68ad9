/*
 * Shows one forum discussion or news item: the first post rendered as HTML in a WebView with its
 * like and dislike buttons, a list of popular replies, and attachments that can be downloaded
 * through DownloadManager. The activity is the view half of an MVP pair: the presenter from
 * createPresenter drives showLoading, showError, showContent and updateContent, and each
 * successful load goes through initData, which rebuilds the whole screen from a Result. Every like
 * and dislike button is tagged with its post id and collected in likesBtnsSet, so the presenter's
 * vote callbacks can find them by id. Download ids are saved per attachment link, and a receiver
 * that is registered only while the activity is resumed switches a row from progress bar to open
 * button when its download finishes.
 */
package ru.edu.velmetia.mtimobile;

import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.CardView;
import android.support.v7.widget.Toolbar;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

import ru.edu.velmetia.mtimobile.model.pojo.forumdiscussion.Attachment;
import ru.edu.velmetia.mtimobile.model.pojo.forumdiscussion.Result;
import ru.edu.velmetia.mtimobile.model.pojo.forumposts.Post;
import ru.edu.velmetia.mtimobile.mvp.MvpActivity;
import ru.edu.velmetia.mtimobile.mvp.presenter.DiscussionInfoPresenter;
import ru.edu.velmetia.mtimobile.mvp.presenter.DiscussionPresenter;
import ru.edu.velmetia.mtimobile.mvp.view.DiscussionInfoView;
import ru.edu.velmetia.mtimobile.other.Functions;
import ru.edu.velmetia.mtimobile.other.MtiVars;
import ru.edu.velmetia.mtimobile.other.PicassoRoundedTransformation;
import ru.edu.velmetia.mtimobile.other.StickyScrollView;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;
import ru.edu.velmetia.mtimobile.utils.ErrorsVisualizer;
import ru.edu.velmetia.mtimobile.utils.FileUtils;
import ru.edu.velmetia.mtimobile.utils.FirebaseAnalyticsUtils;
import ru.edu.velmetia.mtimobile.utils.Logger;
import ru.edu.velmetia.mtimobile.utils.OtherUtils;
import ru.edu.velmetia.mtimobile.utils.RelativeDateBuilder;
import ru.edu.velmetia.mtimobile.v2.activities.forumprofile.ForumProfileActivity;

/**
 * Implements the presenter's view callbacks and is also the single click listener for the repeat,
 * all-comments, vote, download and open buttons, the refresh listener for pull-to-refresh, and the
 * dismiss listener that resets the highlighted reply cards.
 */
public class DiscussionInfoActivity extends MvpActivity<DiscussionInfoView, DiscussionInfoPresenter>
                               implements DiscussionInfoView, View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, DialogInterface.OnDismissListener {

    /**
     * Intent extra keys read in onCreate; the two start methods write them.
     */
    private static final String ARG_DISCUSSION_ID = "discussion_id";
    private static final String ARG_ACTIVITY_MODE = "activity_mode";

    private static final String POST_ID = "post_id";
    private static final String BTN_TYPE = "btn_type";

    /**
     * Set from the intent in onCreate; a missing extra leaves it 0, and it is used for analytics,
     * the presenter, the all-comments screen and the bottom sheet arguments.
     */
    private int discussionId;
    /**
     * Taken from the Result in showContent and passed on only through the bottom sheet arguments.
     */
    private int forumId;
    /**
     * Id of the discussion's first post, set in initData; the all-comments button and the bottom
     * sheet arguments use it.
     */
    private int firstPostId;
    /**
     * Chooses the toolbar title, analytics labels and presenter constructor; it stays MODE_FORUM
     * unless the intent carries ARG_ACTIVITY_MODE.
     */
    private int activityMode = MODE_FORUM;

    /**
     * Values accepted for ARG_ACTIVITY_MODE; only these two are handled by the switch in
     * showContent.
     */
    public static final int MODE_FORUM = 0;
    public static final int MODE_NEWS = 1;

    private RelativeLayout progressLayout;
    private LinearLayout errorLayout;
    private Button repeatBtn;
    private TextView errorMessageTextView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private ImageView creatorPhoto;
    private TextView creatorName;
    private TextView createdTime;
    private TextView discussionTitle;
    private TextView topCommentsTitle;
    private TextView attachmentsTitle;

    private WebView discussionContent;
    private Button btnLike;
    private Button btnDislike;
    private Button btnAllComments;

    private LinearLayout commentsContainer;
    private LinearLayout attachmentsContainer;
    private LinearLayout attachmentsLayout;

    private ScrollView scrollView;
    /**
     * Holds the vote buttons of the first post and of every popular reply, each tagged with an
     * Integer post id; initData clears it first so buttons from an earlier render are not updated
     * by later vote callbacks.
     */
    private Set<Button> likesBtnsSet = new HashSet<>();
    /**
     * Used to enqueue attachment downloads and to query their status, both when rows are rebuilt
     * and when a completion broadcast arrives.
     */
    private DownloadManager dm;

    /**
     * Starts without a mode extra, so onCreate falls back to MODE_FORUM.
     */
    public static void start(Context context, int discussionId) {
        Intent starter = new Intent(context, DiscussionInfoActivity.class);
        starter.putExtra(ARG_DISCUSSION_ID, discussionId);
        context.startActivity(starter);
    }

    public static void start(Context context, int discussionId, int activityMode) {
        Intent starter = new Intent(context, DiscussionInfoActivity.class);
        starter.putExtra(ARG_DISCUSSION_ID, discussionId);
        starter.putExtra(ARG_ACTIVITY_MODE, activityMode);
        context.startActivity(starter);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discussion_info);
        // Obtained here because initData queries DownloadManager while restoring attachment rows.
        dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        Intent intent = getIntent();
        if (intent != null) {
            discussionId = intent.getIntExtra(ARG_DISCUSSION_ID, 0);

            activityMode = intent.getIntExtra(ARG_ACTIVITY_MODE, MODE_FORUM);

            // The second argument is an empty suffix in forum mode and "_News" in news mode, so
            // both kinds of screen are reported under the same discussion id label.
            Functions.sendAnalytics(this, "discussion_id: " + discussionId, activityMode == MODE_NEWS ? "_News" : "");
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // The toolbar from the layout is installed as the action bar just above, so
        // getSupportActionBar is expected to be non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        progressLayout = (RelativeLayout) findViewById(R.id.progress_layout);
        errorLayout = (LinearLayout) findViewById(R.id.error_layout);
        errorMessageTextView = (TextView) findViewById(R.id.error_message);
        repeatBtn = (Button) findViewById(R.id.btn_repeat);

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);

        creatorPhoto = (ImageView) findViewById(R.id.discussion_creator_photo);
        creatorName = (TextView) findViewById(R.id.discussion_creator_name);
        createdTime = (TextView) findViewById(R.id.discussion_created_time);
        discussionTitle = (TextView) findViewById(R.id.discussion_title);
        topCommentsTitle = (TextView) findViewById(R.id.discussion_top_comments_title);
        attachmentsTitle = (TextView) findViewById(R.id.attachments_title);

        btnLike = (Button) findViewById(R.id.btn_like);
        btnDislike = (Button) findViewById(R.id.btn_dislike);
        btnAllComments = (Button) findViewById(R.id.btn_view_all_comments);

        discussionContent = (WebView) findViewById(R.id.discussion_content);
        commentsContainer = (LinearLayout) findViewById(R.id.discussion_comments_container);

        attachmentsContainer = (LinearLayout) findViewById(R.id.attachments_container);
        attachmentsLayout = (LinearLayout) findViewById(R.id.attachments_layout);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Completion broadcasts are received only while the activity is resumed; a download that
        // ends while it is paused is picked up later when initData restores the row from the saved
        // download id.
        registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Paired with the registration in onResume, so the receiver is never unregistered twice or
        // left registered after the activity stops being resumed.
        unregisterReceiver(receiver);
    }

    @Override
    protected DiscussionInfoPresenter createPresenter() {
        // Reads the activityMode field, so if this runs before onCreate has read the intent the
        // default MODE_FORUM is used and the one-argument constructor is chosen.
        if (activityMode == MODE_NEWS) {
            return new DiscussionInfoPresenter(discussionId, true);
        }
        return new DiscussionInfoPresenter(discussionId);
    }

    @Override
    public void showError(RequestExecutor.Status status, boolean containerIsEmpty) {
        if (containerIsEmpty) {
            swipeRefreshLayout.setVisibility(View.GONE);
            errorLayout.setVisibility(View.VISIBLE);
            progressLayout.setVisibility(View.GONE);

            ErrorsVisualizer.setTextViewErrorText(this, errorMessageTextView, status);
            // A repeat click comes back to onClick, which asks the presenter to repeat the failed
            // request.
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
    public void showLoading(boolean containerIsEmpty) {
        if (containerIsEmpty) {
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
    public void showContent(Result forumDiscussion) {
        swipeRefreshLayout.setVisibility(View.VISIBLE);
        errorLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);

        swipeRefreshLayout.setRefreshing(false);

        String title = "";
        switch (activityMode) {
            case MODE_FORUM:
                title = getString(R.string.discussion);
                break;
            case MODE_NEWS:
                title = getString(R.string.single_news);
                break;
        }
        forumId = forumDiscussion.getForumId();
        if (title != null) {
            getSupportActionBar().setTitle(title);
        }

        if (forumDiscussion.getName() != null) {
            String prefix = activityMode == MODE_FORUM ? "discussion_info: " : "news_item: ";
            FirebaseAnalyticsUtils.logEventContentDetails(this, "discussion_info_id: " + discussionId, prefix + forumDiscussion.getName());
        }

        initData(forumDiscussion);
    }

    @Override
    public void updateContent(Result forumDiscussion) {
        swipeRefreshLayout.setRefreshing(false);
        initData(forumDiscussion);
    }

    @Override
    public void updateLikeBtns(int postId, int likesCount, int dislikesCount, int likeScore) {
        for (Button likeBtn : likesBtnsSet) {
            // Every button in likesBtnsSet received an Integer post id as its tag in initData,
            // which this cast relies on.
            if (((Integer)likeBtn.getTag()).equals(postId)) {
                likeBtn.setEnabled(true);
                switch (likeBtn.getId()) {
                    case R.id.btn_like:
                        likeBtn.setText("" + likesCount);
                        likeBtn.setActivated(likeScore == 1);
                        break;
                    case R.id.btn_dislike:
                        likeBtn.setText("" + dislikesCount);
                        likeBtn.setActivated(likeScore == -1);
                        break;
                }
                // When the button sits in a view tagged "sticky" whose parent's parent is a
                // StickyScrollView, that scroll view is invalidated so it redraws the changed
                // button.
                View checkedParent = (View) likeBtn.getParent();
                if (checkedParent.getTag()!= null && checkedParent.getTag().equals("sticky")
                        && likeBtn.getParent().getParent().getParent() instanceof StickyScrollView) {
                    StickyScrollView view = (StickyScrollView) likeBtn.getParent().getParent().getParent();
                    view.invalidate();
                }
            }
        }
    }

    @Override
    public void enableLikeBtns(int postId, boolean isEnable) {
        for (Button likeBtn : likesBtnsSet) {
            if (((Integer)likeBtn.getTag()).equals(postId)) {
                likeBtn.setEnabled(isEnable);

                View checkedParent = (View) likeBtn.getParent();
                if (checkedParent.getTag()!= null && checkedParent.getTag().equals("sticky")
                        && likeBtn.getParent().getParent().getParent() instanceof StickyScrollView) {
                    StickyScrollView view = (StickyScrollView) likeBtn.getParent().getParent().getParent();
                    view.invalidate();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_repeat:
                getPresenter().repeatApiRequest();
                break;
            case R.id.btn_view_all_comments:
                // Opens the full discussion screen anchored at the first post, passing 0 and
                // DiscussionPresenter.DIRECTION_NEXT.
                DiscussionActivity.start(this, discussionId, firstPostId, 0, DiscussionPresenter.DIRECTION_NEXT);
                break;
            case R.id.btn_like:
                // Votes are sent only when checkForDemo returns false. An active like button sends
                // 0, which withdraws the vote, otherwise 1; the button is disabled until the
                // presenter calls updateLikeBtns or enableLikeBtns.
                if (!OtherUtils.checkForDemo(this, true)) {
                    getPresenter().sendLikeOrDislike((Integer) v.getTag(), v.isActivated() ? 0 : 1);
                    v.setEnabled(false);
                }
                break;
            case R.id.btn_dislike:
                if (!OtherUtils.checkForDemo(this, true)) {
                    // Same as the like case with -1 as the vote, so tapping an active dislike
                    // sends 0.
                    getPresenter().sendLikeOrDislike((Integer) v.getTag(), v.isActivated() ? 0 : -1);
                    v.setEnabled(false);
                }
                break;
            case R.id.btn_download_file:
                // The row two levels above the download button is the attachment view whose tag
                // initData set to the attachment link.
                View layout = (View) v.getParent().getParent();
                ImageButton openBtn = (ImageButton) layout.findViewById(R.id.btn_open_file);
                ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.download_progress_bar);
                // The row shows only a progress bar until the receiver or a later initData
                // switches it to the open or download button.
                v.setVisibility(View.GONE);
                openBtn.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);

                String fileUrl = (String) layout.getTag();
                // Guessed from the link's extension; when MimeTypeMap knows none it returns null
                // and the request is left without an explicit MIME type.
                String mimeType = getMimeFromFileName(fileUrl);

                dm = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

                Uri fileUri = Uri.parse(fileUrl);
                DownloadManager.Request request = new DownloadManager.Request(fileUri);
                // The token cookie is added only when the link's host is the LMS server host, so
                // other hosts never receive it.
                if (isLmsHost(fileUri)) {
                    request.addRequestHeader("Cookie", "wstoken=" + AccountManager.getInstance().getToken());
                }
                if (mimeType != null) {
                    request.setMimeType(mimeType);
                }

                request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                // The returned id identifies this download both in the completion broadcast and in
                // later queries.
                long id = dm.enqueue(request);

                // Stores the download id under the attachment link so initData can restore the
                // row's state after the screen is rebuilt.
                PreferenceManager.getInstance().addAttachmentDownload(this, fileUrl, id);

                break;
            case R.id.btn_open_file:
                // The open button only becomes visible after a FileInfo with the downloaded file's
                // URI and MIME type has been set as its tag.
                FileInfo fileInfo = (FileInfo) v.getTag();
                String fileName = fileInfo.getPath();
                String fileType = fileInfo.getType();
                Logger.log(getClass().getSimpleName(), fileName + "\n" + fileType);

                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                // Hands the downloaded file to another app; any exception, for example when no app
                // handles the type, ends in an error toast instead of a crash.
                pdfIntent.setDataAndType(Uri.parse(fileName), fileType);
                try {
                    startActivity(pdfIntent);
                } catch (Exception e) {
                    Toast.makeText(this, "Не удается открыть файл", Toast.LENGTH_LONG).show();
                }

                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.toolbar_forum_discussion_info, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;

            case R.id.action_forum_discussion_share:
                // Sharing needs a URL from the presenter: without one the item returns false and
                // nothing is sent; a missing title falls back to the generic discussion string.
                String title = getPresenter().getDiscussionTitle();
                String url = getPresenter().getShareUrl();

                if (url == null || url.isEmpty()) return false;
                if (title == null || title.isEmpty()) title = getString(R.string.discussion);

                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, url);

                startActivity(sharingIntent);
                break;
        }
        // Every item, handled or not, returns false.
        return false;
    }

    /**
     * Rebuilds the whole screen from one Result and is called for both the first load and
     * refreshes. A first post without an id closes the activity, since the vote buttons, the
     * all-comments button and the bottom sheets all need that id.
     */
    private void initData(Result forumDiscussion) {
        if (forumDiscussion.getFirstPost().getId() == null) {
            finish();
            return;
        }
        firstPostId = forumDiscussion.getFirstPost().getId();
        likesBtnsSet.clear();

        // Pull-to-refresh is wired only here, so it works only after content has been shown once.
        swipeRefreshLayout.setOnRefreshListener(this);

        //creator info
        if (forumDiscussion.getCreatorPhoto() != null && !forumDiscussion.getCreatorPhoto().isEmpty()) {
            Picasso.with(this)
                .load(forumDiscussion.getCreatorPhoto())
                .transform(new PicassoRoundedTransformation(PicassoRoundedTransformation.STROKE_WIDTH))
                .into(creatorPhoto);

            // profileClickListener reads this tag back as an Integer user id.
            creatorPhoto.setTag(forumDiscussion.getCreatorId());
            creatorPhoto.setOnClickListener(profileClickListener);
        }
        creatorName.setText(forumDiscussion.getCreatorFirstName() + " " + forumDiscussion.getCreatorLastName());
        creatorName.setTag(forumDiscussion.getCreatorId());
        creatorName.setOnClickListener(profileClickListener);

        // The header shows the first post's modified time, while the reply cards below use each
        // reply's creation time.
        createdTime.setText(RelativeDateBuilder.getTimeAgo(this, forumDiscussion.getFirstPost().getModified().intValue(), true));
        discussionTitle.setText(forumDiscussion.getFirstPost().getSubject());

        //popular posts list
        LayoutInflater inflater = getLayoutInflater();
        // Replies are shown only when the popular list has entries; otherwise the title and the
        // container are hidden.
        if (forumDiscussion.getPopularList().size() > 0) {
            topCommentsTitle.setVisibility(View.VISIBLE);
            commentsContainer.setVisibility(View.VISIBLE);

            // The label is the comments string followed by the answer count in parentheses, so a
            // count of 12 ends the text with " (12)".
            btnAllComments.setText(getString(R.string.comments) + " (" + forumDiscussion.getAnswersCount() + ")");

            // Clearing first keeps a refresh from appending a second copy of every reply card.
            commentsContainer.removeAllViews();
            View view;
            for (Post post : forumDiscussion.getPopularList()) {
                view = inflater.inflate(R.layout.list_item_forum_post, commentsContainer, false);

                CardView card = (CardView) view.findViewById(R.id.card_view);

                ImageView postAuthorPhoto = (ImageView) view.findViewById(R.id.post_author_photo);
                TextView postAuthorName = (TextView) view.findViewById(R.id.post_author_name);
                TextView postTime = (TextView) view.findViewById(R.id.post_time);
                TextView postText = (TextView) view.findViewById(R.id.post_text);

                Button parentBtn = (Button) view.findViewById(R.id.btn_view_parent);
                Button likeBtn = (Button) view.findViewById(R.id.btn_like);
                Button dislikeBtn = (Button) view.findViewById(R.id.btn_dislike);

                // The Post object is kept on the card so the card and text click listeners can
                // build the bottom sheet arguments from it.
                card.setTag(post);
                card.setOnClickListener(cardClickListener);

                if (post.getCreatorPhoto() != null && !post.getCreatorPhoto().isEmpty()) {
                    Picasso.with(this)
                            .load(post.getCreatorPhoto())
                            .transform(new PicassoRoundedTransformation(PicassoRoundedTransformation.STROKE_WIDTH))
                            .into(postAuthorPhoto);

                    postAuthorPhoto.setTag(post.getCreatorId());
                    postAuthorPhoto.setOnClickListener(profileClickListener);
                }
                postAuthorName.setText(post.getCreatorFirstName() + " " + post.getCreatorLastName());
                postAuthorName.setTag(post.getCreatorId());
                postAuthorName.setOnClickListener(profileClickListener);

                postTime.setText(RelativeDateBuilder.getTimeAgo(this, post.getCreated().intValue(), true));
                postText.setText(post.getMessage());

                // Turns http, https, ftp and file URLs in the reply text into links; a match must
                // end with a letter, digit or one of the listed symbols, so a trailing period or
                // comma is not part of the link, and the empty scheme prefix keeps the matched
                // text as the link target.
                Linkify.addLinks(postText, Pattern.compile("\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]\\b", Pattern.CASE_INSENSITIVE), "");
                // The text view handles its own clicks, so it gets a listener that walks up to the
                // enclosing card and opens the same bottom sheet as a card click.
                postText.setOnClickListener(textClickListener);

                parentBtn.setVisibility(View.GONE);

                // The post id tag is what updateLikeBtns and enableLikeBtns match on.
                likeBtn.setTag(post.getId());
                likeBtn.setText("" + post.getLikes());
                likeBtn.setOnClickListener(this);
                likeBtn.setEnabled(post.isLikeBtnsEnabled());
                likeBtn.setActivated(post.getYourLike() == 1);

                dislikeBtn.setTag(post.getId());
                dislikeBtn.setText("" + post.getDislikes());
                dislikeBtn.setOnClickListener(this);
                dislikeBtn.setEnabled(post.isLikeBtnsEnabled());
                dislikeBtn.setActivated(post.getYourLike() == -1);

                likesBtnsSet.add(likeBtn);
                likesBtnsSet.add(dislikeBtn);

                commentsContainer.addView(view);
            }
        } else {
            topCommentsTitle.setVisibility(View.GONE);
            commentsContainer.setVisibility(View.GONE);
        }

        // Attachments may be null as well as empty; either way the whole attachments block is
        // hidden.
        if (forumDiscussion.getAttachments() != null && forumDiscussion.getAttachments().size() > 0) {
            attachmentsLayout.setVisibility(View.VISIBLE);
            attachmentsContainer.removeAllViews();

            View view;
            for (Attachment attachment : forumDiscussion.getAttachments()) {
                view = inflater.inflate(R.layout.list_item_attachment, attachmentsContainer, false);
                TextView name = (TextView) view.findViewById(R.id.attachment_file_name);
                TextView size = (TextView) view.findViewById(R.id.attachment_file_size);
                ImageButton downloadBtn = (ImageButton) view.findViewById(R.id.btn_download_file);
                ImageButton openBtn = (ImageButton) view.findViewById(R.id.btn_open_file);
                ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.download_progress_bar);
                name.setText(attachment.getName());
                size.setText(FileUtils.convertBytes("" + attachment.getFileSize()));

                // The link is the row's tag: onClick reads it to start a download, and the
                // receiver finds the row by comparing it with DownloadManager's COLUMN_URI, so a
                // row only updates when that column equals this exact string.
                view.setTag(attachment.getLink());

                downloadBtn.setOnClickListener(this);
                openBtn.setOnClickListener(this);

                // restore the state of a download started earlier
                long savedDownloadId = PreferenceManager.getInstance().getAttachmentDownloadId(this, attachment.getLink());
                // -1 means no download was saved for this link, which shows the plain download
                // button.
                if (savedDownloadId != -1) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(savedDownloadId);
                    Cursor cursor = dm.query(query);
                    // An empty cursor means DownloadManager no longer has that download, so the
                    // row goes back to the download button.
                    if (cursor.moveToLast()) {
                        int idx = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        // A finished download shows the open button with its content URI and MIME
                        // type, a failed one offers the download again, and any other status, such
                        // as pending, running or paused, keeps the progress bar.
                        if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(idx)) {
                            String path = dm.getUriForDownloadedFile(savedDownloadId).toString();
                            String type = dm.getMimeTypeForDownloadedFile(savedDownloadId);
                            FileInfo info = new FileInfo();
                            info.setPath(path);
                            info.setType(type);
                            openBtn.setTag(info);
                            openBtn.setVisibility(View.VISIBLE);
                            downloadBtn.setVisibility(View.GONE);
                            progressBar.setVisibility(View.GONE);
                        } else if (DownloadManager.STATUS_FAILED == cursor.getInt(idx)) {
                            openBtn.setVisibility(View.GONE);
                            downloadBtn.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        } else {
                            openBtn.setVisibility(View.GONE);
                            downloadBtn.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                        }
                    } else {
                        openBtn.setVisibility(View.GONE);
                        downloadBtn.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                } else {
                    openBtn.setVisibility(View.GONE);
                    downloadBtn.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                }
                attachmentsContainer.addView(view);
            }
        } else {
            attachmentsLayout.setVisibility(View.GONE);
        }

        //discussion content
        CookieManager cookieManager = CookieManager.getInstance();
        // Sets the same token cookie that downloads to the LMS host send, so requests the WebView
        // makes to the server while loading the post carry it.
        cookieManager.setCookie(MtiVars.serverUrl("https://lms.velmetia.edu.ru/"), "wstoken=" + AccountManager.getInstance().getToken());

        // Scripts stay disabled, and every navigation is passed to webViewClient, which sends it
        // to an external app.
        discussionContent.getSettings().setJavaScriptEnabled(false);
        discussionContent.getSettings().setUseWideViewPort(true);
        discussionContent.getSettings().setSupportZoom(false);
        discussionContent.setWebViewClient(webViewClient);
        discussionContent.setVerticalScrollBarEnabled(false);
        discussionContent.getSettings().setDefaultFontSize(14);
        // The post HTML holds a $$FONTSIZE$$ placeholder that becomes 16px; the server URL as base
        // URL lets relative links and images in the HTML resolve against the server.
        String message = forumDiscussion.getFirstPost().getMessage().replace("$$FONTSIZE$$", "16px");
        discussionContent.loadDataWithBaseURL(MtiVars.serverUrl("https://lms.velmetia.edu.ru/"), message, "text/html", "utf-8", null);

        //like buttons of the first post
        btnLike.setText("" + forumDiscussion.getFirstPost().getLikes());
        btnLike.setOnClickListener(this);
        btnLike.setTag(forumDiscussion.getFirstPost().getId());
        btnLike.setEnabled(forumDiscussion.getFirstPost().isLikeBtnsEnabled());
        btnLike.setActivated(forumDiscussion.getFirstPost().getYourLike() == 1);

        btnDislike.setText("" + forumDiscussion.getFirstPost().getDislikes());
        btnDislike.setOnClickListener(this);
        btnDislike.setTag(forumDiscussion.getFirstPost().getId());
        btnDislike.setEnabled(forumDiscussion.getFirstPost().isLikeBtnsEnabled());
        btnDislike.setActivated(forumDiscussion.getFirstPost().getYourLike() == -1);

        likesBtnsSet.add(btnLike);
        likesBtnsSet.add(btnDislike);

        btnAllComments.setOnClickListener(this);
    }

    @Override
    public void onRefresh() {
        getPresenter().sendApiRequest(true);
    }

    /**
     * Both overloads open every URL the WebView would navigate to in an external app with
     * ACTION_VIEW and return true so the WebView itself never leaves the post; the String version
     * serves older platforms and the WebResourceRequest version API 24 and above. With no app to
     * handle the URL the exception is only printed.
     */
    private WebViewClient webViewClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }

        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri originalUrl = request.getUrl();
            Intent intent = new Intent(Intent.ACTION_VIEW, originalUrl);
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
            }
            return true;
        }
    };

    public void sendLikeOrDislike(int postId, boolean isLike, boolean isDislike) {
        int likeScoreToSend;
        if (isLike && !isDislike) {
            likeScoreToSend = 1;
        } else if (!isLike && !isDislike) {
            likeScoreToSend = -1;
        } else {
            likeScoreToSend = 0;
        }
        getPresenter().sendLikeOrDislike(postId, likeScoreToSend);
    }

    /**
     * Marks the tapped card as pressed, with a pressed background and zero elevation, then opens
     * the bottom sheet for its post; onDismiss undoes the highlight. The background is changed
     * only on API 16 and above because View.setBackground exists only from that level.
     */
    private View.OnClickListener cardClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            CardView card = (CardView) v;
            LinearLayout innerLayout = (LinearLayout) card.findViewById(R.id.card_view_container);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                innerLayout.setBackground(getResources().getDrawable(R.drawable.background_card_pressed));
            }
            card.setCardElevation(0);

            Post post = (Post) v.getTag();
            createBottomDialog(post);
        }
    };

    /**
     * The card is looked up as the text view's parent's parent; if the layout nests it differently
     * the click does nothing.
     */
    private View.OnClickListener textClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getParent().getParent() instanceof CardView) {
                CardView card = (CardView) v.getParent().getParent();
                LinearLayout innerLayout = (LinearLayout) card.findViewById(R.id.card_view_container);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    innerLayout.setBackground(getResources().getDrawable(R.drawable.background_card_pressed));
                }
                card.setCardElevation(0);

                // The arguments are the first post id, the reply id, the user's current vote, the
                // forum id and the discussion id, the same set createBottomDialog builds.
                Post post = (Post) card.getTag();
                if (post != null) {
                    ForumPostBottomSheetDialogFragment bottomSheetDialogFragment = new ForumPostBottomSheetDialogFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("first_post_id", firstPostId);
                    bundle.putInt("post_id", post.getId());
                    bundle.putInt("like_score", post.getYourLike());
                    bundle.putInt("forum_id", forumId);
                    bundle.putInt("discussion_id", discussionId);
                    post.getParentId().equals(firstPostId);
                    bottomSheetDialogFragment.setArguments(bundle);

                    bottomSheetDialogFragment.show(getSupportFragmentManager(), "ForumPostBottomSheetDialogFragment");
                }
            }
        }
    };

    /**
     * Opens the reply actions bottom sheet with the first post id, the reply id, the user's
     * current vote, the forum id and the discussion id as arguments; a null post opens nothing.
     */
    private void createBottomDialog(Post post) {
        if (post != null) {
            ForumPostBottomSheetDialogFragment bottomSheetDialogFragment = new ForumPostBottomSheetDialogFragment();
            Bundle bundle = new Bundle();
            bundle.putInt("first_post_id", firstPostId);
            bundle.putInt("post_id", post.getId());
            bundle.putInt("like_score", post.getYourLike());
            bundle.putInt("forum_id", forumId);
            bundle.putInt("discussion_id", discussionId);
            post.getParentId().equals(firstPostId);
            bottomSheetDialogFragment.setArguments(bundle);

            bottomSheetDialogFragment.show(getSupportFragmentManager(), "ForumPostBottomSheetDialogFragment");
        }
    }

    /**
     * Shared by the creator's photo and name and by every reply author's photo and name, all of
     * which carry the user id as an Integer tag.
     */
    private View.OnClickListener profileClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int userId = (Integer) view.getTag();
            ForumProfileActivity.start(DiscussionInfoActivity.this, userId);
        }
    };

    @Override
    public void onDismiss(DialogInterface dialog) {
        for (int i = 0; i < commentsContainer.getChildCount(); i++) {
            CardView card = (CardView) commentsContainer.getChildAt(i).findViewById(R.id.card_view);
            LinearLayout innerLayout = (LinearLayout) card.findViewById(R.id.card_view_container);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                innerLayout.setBackground(getResources().getDrawable(R.drawable.ripple_background_black));
            }
            card.setCardElevation(4);
        }
    }

    /**
     * Handles DownloadManager completion broadcasts while the activity is resumed: it looks up the
     * finished download, finds the attachment row whose tag equals the download's COLUMN_URI, and
     * swaps that row's progress bar for an open button carrying the file's content URI and MIME
     * type. Downloads for attachments not on this screen find no row and are ignored.
     */
    BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
                // 0 is the fallback when the broadcast carries no id.
                long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                DownloadManager.Query query = new DownloadManager.Query();
                query.setFilterById(downloadId);
                Cursor c = dm.query(query);
                if (c.moveToFirst()) {
                    int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                    // Failed downloads are not handled here; such a row keeps its progress bar
                    // until initData runs again and sees the failed status.
                    if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                        String filePath = c.getString(c.getColumnIndex(DownloadManager.COLUMN_URI));
                        View view = attachmentsLayout.findViewWithTag(filePath);
                        if (view != null) {
                            ImageButton downloadBtn = (ImageButton) view.findViewById(R.id.btn_download_file);
                            ImageButton openBtn = (ImageButton) view.findViewById(R.id.btn_open_file);
                            ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.download_progress_bar);

                            String path = dm.getUriForDownloadedFile(downloadId).toString();
                            String type = dm.getMimeTypeForDownloadedFile(downloadId);
                            FileInfo info = new FileInfo();
                            info.setPath(path);
                            info.setType(type);

                            downloadBtn.setVisibility(View.GONE);
                            openBtn.setTag(info);
                            openBtn.setVisibility(View.VISIBLE);
                            progressBar.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    };

    /**
     * Compares the host parts case-insensitively; a URI without a host gives false, because
     * equalsIgnoreCase returns false for null.
     */
    private boolean isLmsHost(Uri uri) {
        String lmsHost = Uri.parse(MtiVars.serverUrl("https://lms.velmetia.edu.ru/")).getHost();
        return lmsHost != null && lmsHost.equalsIgnoreCase(uri.getHost());
    }

    /**
     * Maps the URL's extension through the platform table, for example a link ending in notes.pdf
     * gives "pdf" and then "application/pdf"; an unknown or missing extension gives null.
     */
    private String getMimeFromFileName(String filePath) {
        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(filePath));
    }

    /**
     * Stored as the open button's tag: the content URI string of a finished download and its MIME
     * type, both read back when the button is tapped.
     */
    class FileInfo {
        String path;
        String type;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
