/*
 * Binds a list of forum posts into cards and forwards taps on a card, its text, the author photo
 * or name and the like/dislike buttons to three listener interfaces given by the host. State lives
 * in the Post objects of the shared list. The update methods find a post by id, change its like
 * counts, button-enabled flag or selected flag, and call notifyItemChanged so the next bind
 * redraws that row from those fields. Like clicks only report the tapped button's current
 * activated state. The row changes only after the host calls enablePostLikesBtns or
 * updatePostLikes.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.regex.Pattern;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.model.pojo.forumposts.Post;
import ru.edu.velmetia.mtimobile.other.PicassoRoundedTransformation;
import ru.edu.velmetia.mtimobile.utils.RelativeDateBuilder;

public class PostAdapterChain extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Vote values sent to ILikeClickListener and compared with Post.getYourLike() to choose the
     * activated button; a yourLike of 0 or null activates neither.
     */
    public static final int BTN_ID_LIKE = 1;
    public static final int BTN_ID_DISLIKE = -1;

    private Context context;
    private List<Post> postsList;

    private ILikeClickListener iLikeClickListener;
    private ICardClickListener iCardClickListener;
    private IProfileClickListener iProfileClickListener;

    public PostAdapterChain(Context context, List<Post> postsList, ILikeClickListener iLikeClickListener,
                            ICardClickListener iCardClickListener, IProfileClickListener iProfileClickListener) {
        this.context = context;
        this.postsList = postsList;
        this.iLikeClickListener = iLikeClickListener;
        this.iCardClickListener = iCardClickListener;
        this.iProfileClickListener = iProfileClickListener;
    }

    /**
     * Gets the post id, the vote value of the tapped button and whether that button was already
     * activated; tapping an already highlighted like on post 7 gives (7, 1, true).
     */
    public interface ILikeClickListener {
        void onLikeClick(int id, int value, boolean isActivated);
    }

    public interface ICardClickListener {
        void onCardClick(Post post);
    }

    public interface IProfileClickListener {
        void onProfileClick(int id);
    }

    /**
     * Holds the card's views, looked up once by id so binds don't search the layout again.
     */
    public static class PostViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        LinearLayout cardViewContainer;
        ImageView postAuthorPhoto;
        TextView postAuthorName;
        TextView postTime;
        TextView postText;

        Button btnViewParent;
        Button btnLike;
        Button btnDislike;

        public PostViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.card_view);
            cardViewContainer = v.findViewById(R.id.card_view_container);

            postAuthorPhoto = v.findViewById(R.id.post_author_photo);
            postAuthorName = v.findViewById(R.id.post_author_name);
            postTime = v.findViewById(R.id.post_time);

            postText = v.findViewById(R.id.post_text);

            btnViewParent = v.findViewById(R.id.btn_view_parent);
            btnLike = v.findViewById(R.id.btn_like);
            btnDislike = v.findViewById(R.id.btn_dislike);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_forum_post, parent, false);
        // The holder created here is a PostAdapter.PostViewHolder, and onBindViewHolder casts to
        // that same type, so the two must change together.
        return new PostAdapter.PostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        PostAdapter.PostViewHolder postHolder = (PostAdapter.PostViewHolder) holder;
        final Post post = postsList.get(position);

        // With no photo, any pending Picasso load for this recycled ImageView is cancelled and the
        // image cleared, so the row can't keep or later receive another post's avatar.
        if (post.getCreatorPhoto() != null && !post.getCreatorPhoto().isEmpty())
            Picasso.with(context)
                    .load(post.getCreatorPhoto())
                    .transform(new PicassoRoundedTransformation(PicassoRoundedTransformation.STROKE_WIDTH))
                    .into(postHolder.postAuthorPhoto);
        else {
            Picasso.with(context).cancelRequest(postHolder.postAuthorPhoto);
            postHolder.postAuthorPhoto.setImageDrawable(null);
        }

        // This listener is called without a null check, so the constructor needs a non-null
        // IProfileClickListener.
        postHolder.postAuthorPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iProfileClickListener.onProfileClick(post.getCreatorId());
            }
        });

        // Appending "" turns a null message into the text "null" instead of throwing.
        postHolder.postText.setText(post.getMessage() + "");
        // Matches http, https, ftp and file URLs, case-insensitively, and Linkify turns each match
        // into a clickable span inside the text.
        final String urlPattern = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]\\b";
        Pattern pattern = Pattern.compile(urlPattern, Pattern.CASE_INSENSITIVE);
        Linkify.addLinks(postHolder.postText, pattern, "");
        // A tap on the text outside a link opens the card, the same as a tap on the card itself.
        postHolder.postText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iCardClickListener != null)
                    iCardClickListener.onCardClick(post);
            }
        });

        postHolder.postAuthorName.setText(post.getCreatorFirstName() + " " + post.getCreatorLastName());
        postHolder.postAuthorName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                iProfileClickListener.onProfileClick(post.getCreatorId());
            }
        });

        // The creation time is narrowed with intValue() before RelativeDateBuilder formats it.
        postHolder.postTime.setText(RelativeDateBuilder.getTimeAgo(context, post.getCreated().intValue(), true));

        // This adapter never shows the jump-to-parent button.
        postHolder.btnViewParent.setVisibility(View.GONE);

        postHolder.btnLike.setText(post.getLikes() + "");
        postHolder.btnDislike.setText(post.getDislikes() + "");

        // Both buttons follow one per-post flag, so disabling voting on a post disables like and
        // dislike together.
        postHolder.btnLike.setEnabled(post.isLikeBtnsEnabled());
        postHolder.btnDislike.setEnabled(post.isLikeBtnsEnabled());

        // yourLike 1 activates like and -1 activates dislike; the null check guards the equals
        // call on the boxed value.
        postHolder.btnLike.setActivated(post.getYourLike() != null && post.getYourLike().equals(BTN_ID_LIKE));
        postHolder.btnDislike.setActivated(post.getYourLike() != null && post.getYourLike().equals(BTN_ID_DISLIKE));

        postHolder.btnLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iLikeClickListener != null)
                    iLikeClickListener.onLikeClick(post.getId(), BTN_ID_LIKE, v.isActivated());
            }
        });

        postHolder.btnDislike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iLikeClickListener != null)
                    iLikeClickListener.onLikeClick(post.getId(), BTN_ID_DISLIKE, v.isActivated());
            }
        });

        // A selected card gets the pressed background and elevation 0, so it looks flat; otherwise
        // it gets the ripple background and elevation 4. setBackground exists only from API 16, so
        // older devices keep the layout's background and only the elevation changes.
        if (post.isCardSelected()) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                postHolder.cardViewContainer.setBackground(context.getResources()
                        .getDrawable(R.drawable.background_card_pressed));
            postHolder.cardView.setCardElevation(0);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                postHolder.cardViewContainer.setBackground(context.getResources()
                        .getDrawable(R.drawable.ripple_background_black));
            postHolder.cardView.setCardElevation(4);
        }

        postHolder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (iCardClickListener != null)
                    iCardClickListener.onCardClick(post);
            }
        });
    }

    @Override
    public int getItemCount() {
        return postsList.size();
    }

    /**
     * Writes the counts and the user's vote and re-enables both buttons; an unknown id is ignored.
     * For post 42 at position 3, updatePostLikes(42, 5, 1, 1) shows "5" and "1", activates like
     * and rebinds row 3.
     */
    public void updatePostLikes(int postId, int likes, int dislikes, int yourLike) {
        int position = findPositionById(postId);
        if (position < 0)
            return;
        postsList.get(position).setLikes(likes);
        postsList.get(position).setDislikes(dislikes);
        postsList.get(position).setYourLike(yourLike);
        postsList.get(position).setLikeBtnsEnabled(true);
        notifyItemChanged(position);
    }

    /**
     * Sets the shared enabled flag of both vote buttons on one post and rebinds its row; an
     * unknown id does nothing.
     */
    public void enablePostLikesBtns(int postId, boolean isEnabled) {
        int position = findPositionById(postId);
        if (position < 0)
            return;
        postsList.get(position).setLikeBtnsEnabled(isEnabled);
        notifyItemChanged(position);
    }

    /**
     * Marks one post as selected or not, which onBindViewHolder draws as flat versus raised; an
     * unknown id does nothing.
     */
    public void setSelectedPost(int postId, boolean isSelected) {
        int position = findPositionById(postId);
        if (position < 0)
            return;
        postsList.get(position).setCardSelected(isSelected);
        notifyItemChanged(position);
    }

    /**
     * Linear scan that compares the boxed id with equals, so the int argument is autoboxed;
     * returns the first matching index or -1.
     */
    private int findPositionById(int postId) {
        for (int i=0; i<postsList.size(); i++)
            if (postsList.get(i).getId().equals(postId))
                return i;
        return -1;
    }
}
