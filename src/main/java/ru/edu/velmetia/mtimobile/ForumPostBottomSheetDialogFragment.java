/*
 * Bottom-sheet menu of actions for a single forum post: reply, like, dislike, open the reply chain
 * and jump to the post in its discussion. All of its data comes from argument keys read in
 * onCreate. Which host method a click runs depends on the hosting activity's type, checked with
 * instanceof against DiscussionActivity, DiscussionChainActivity and DiscussionInfoActivity. Every
 * click dismisses the sheet, and the dismissal is passed on to the host if the host implements
 * OnDismissListener.
 */
package ru.edu.velmetia.mtimobile;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialog;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import ru.edu.velmetia.mtimobile.mvp.presenter.DiscussionPresenter;

public class ForumPostBottomSheetDialogFragment extends BottomSheetDialogFragment implements View.OnClickListener {

    /**
     * Public so callers can fill the argument Bundle with these keys.
     */
    public static final String ARG_POST_ID = "post_id";
    public static final String ARG_FIRST_POST_ID = "first_post_id";
    public static final String ARG_FORUM_ID = "forum_id";
    public static final String ARG_LIKE_SCORE = "like_score";
    public static final String ARG_DISCUSSION_ID = "discussion_id";
    public static final String ARG_POST_HAS_PARENT = "post_has_parent";

    private int postId;
    private int firstPostId;
    private int forumId;
    /**
     * onClick compares this with 1 for like and with -1 for dislike to tell the host whether that
     * reaction already matches.
     */
    private int likeScore;
    /**
     * A discussionId of 0 hides the go-to-message button.
     */
    private int discussionId;
    private boolean postHasParent;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRetainInstance(true);

        // Missing keys default to 0 or false; with no arguments at all, every field keeps its
        // default.
        if (getArguments() != null) {
            firstPostId = getArguments().getInt(ARG_FIRST_POST_ID, 0);
            postId = getArguments().getInt(ARG_POST_ID, 0);
            forumId = getArguments().getInt(ARG_FORUM_ID, 0);
            likeScore = getArguments().getInt(ARG_LIKE_SCORE, 0);
            discussionId = getArguments().getInt(ARG_DISCUSSION_ID, 0);
            postHasParent = getArguments().getBoolean(ARG_POST_HAS_PARENT, false);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The sheet is expanded once shown, so all buttons are visible at once instead of the
        // sheet opening at its peek height.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                BottomSheetDialog d = (BottomSheetDialog) dialogInterface;
                FrameLayout bottomSheet = (FrameLayout) d.findViewById(android.support.design.R.id.design_bottom_sheet);
                BottomSheetBehavior.from(bottomSheet).setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bottom_sheet_forum_post, container);

        TextView buttonReply = (TextView) view.findViewById(R.id.btn_reply);
        TextView buttonLike = (TextView) view.findViewById(R.id.btn_like);
        TextView buttonDislike = (TextView) view.findViewById(R.id.btn_dislike);
        TextView buttonMessagesChain = (TextView) view.findViewById(R.id.btn_messages_chain);
        TextView buttonGotoMessage = (TextView) view.findViewById(R.id.btn_goto_message);

        //показываем или прячем кнопки, в зависимости от принадлежности к определенному стеку
        buttonMessagesChain.setVisibility(postHasParent ? View.VISIBLE : View.GONE);
        // Visibility depends only on discussionId, but the button's action is handled only when
        // the host is DiscussionInfoActivity.
        buttonGotoMessage.setVisibility(discussionId != 0 ? View.VISIBLE : View.GONE);

        buttonReply.setOnClickListener(this);
        buttonLike.setOnClickListener(this);
        buttonDislike.setOnClickListener(this);
        buttonMessagesChain.setOnClickListener(this);
        buttonGotoMessage.setOnClickListener(this);

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        FragmentActivity activity = getActivity();
        // Hosts that do not implement the listener are skipped.
        if (activity instanceof DialogInterface.OnDismissListener) {
            ((DialogInterface.OnDismissListener) activity).onDismiss(dialog);
        }
    }

    @Override
    public void onClick(View view) {
        // The three host checks are separate ifs, and each handles only the ids listed for its own
        // host. Any other id, such as go-to-message outside DiscussionInfoActivity, only dismisses
        // the sheet.
        FragmentActivity activity = getActivity();

        if (activity instanceof DiscussionActivity) {
            switch (view.getId()) {
                case R.id.btn_reply:
                    ForumSendMessageActivity.start(getContext(), forumId, postId);
                    break;
                case R.id.btn_like:
                    // A like is sent as 1 and a dislike as -1, each with whether likeScore already
                    // equals that value. For example, with likeScore 1, like passes true and
                    // dislike passes false.
                    boolean currentLikeValue = likeScore == 1;
                    ((DiscussionActivity) activity).onLikeClick(postId, 1, currentLikeValue);
                    break;
                case R.id.btn_dislike:
                    currentLikeValue = likeScore == -1;
                    ((DiscussionActivity) activity).onLikeClick(postId, -1, currentLikeValue);
                    break;
                case R.id.btn_messages_chain:
                    // The chain view is opened only from a DiscussionActivity host.
                    DiscussionChainActivity.start(getContext(), postId, forumId);
                    break;
            }
        }

        if (activity instanceof DiscussionChainActivity) {
            switch (view.getId()) {
                case R.id.btn_reply:
                    ForumSendMessageActivity.start(getContext(), forumId, postId);
                    break;
                case R.id.btn_like:
                    boolean currentLikeValue = likeScore == 1;
                    ((DiscussionChainActivity) activity).onLikeClick(postId, 1, currentLikeValue);
                    break;
                case R.id.btn_dislike:
                    currentLikeValue = likeScore == -1;
                    ((DiscussionChainActivity) activity).onLikeClick(postId, -1, currentLikeValue);
                    break;
            }
        }

        if (activity instanceof DiscussionInfoActivity) {
            switch (view.getId()) {
                case R.id.btn_reply:
                    ForumSendMessageActivity.start(getContext(), forumId, postId);
                    break;
                case R.id.btn_like:
                    boolean currentLikeValue = likeScore == 1;
                    ((DiscussionInfoActivity) activity).sendLikeOrDislike(postId, true, currentLikeValue);
                    break;
                case R.id.btn_dislike:
                    currentLikeValue = likeScore == -1;
                    ((DiscussionInfoActivity) activity).sendLikeOrDislike(postId, false, currentLikeValue);
                    break;
                case R.id.btn_goto_message:
                    // Opens the full discussion around this post, passing DIRECTION_MIDDLE
                    // together with the first post and this post.
                    DiscussionActivity.start(getContext(), discussionId, firstPostId, postId, DiscussionPresenter.DIRECTION_MIDDLE);
                    break;
            }
        }
        // Runs after every click, including ids that no block handled.
        dismiss();
    }
}
