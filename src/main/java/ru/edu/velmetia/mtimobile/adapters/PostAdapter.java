/*
 * Feeds a RecyclerView with forum posts, framed by an optional header and footer; each of these is
 * a button with a progress bar for loading older or further posts. Adapter positions run header,
 * then posts, then footer, and headerCount shifts every post position by one while the header is
 * shown. Binding a post wires its photo, name, text, parent, like and card clicks to optional
 * listener interfaces supplied by the caller. The caller then reports results back through methods
 * such as updatePostLikes and setSelectedPost, which find a post by id, change its model fields
 * and ask for a rebind of its adapter position. Loading flags and item counts take effect only
 * when the bound views are rebound.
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
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.regex.Pattern;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.model.pojo.forumposts.Post;
import ru.edu.velmetia.mtimobile.other.PicassoRoundedTransformation;
import ru.edu.velmetia.mtimobile.utils.RelativeDateBuilder;

public class PostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * These are the values of a post's yourLike that mark a like or a dislike; they are also
     * passed as btnId to ILikeClickListener.
     */
    public static final int BTN_ID_LIKE = 1;
    public static final int BTN_ID_DISLIKE = -1;
    /**
     * View types returned by getItemViewType; the header and footer share one layout and one
     * holder class.
     */
    private static final int TYPE_POST = 0;
    private static final int TYPE_FOOTER = 1;
    private static final int TYPE_HEADER = 2;
    private Context context;

    private List<Post> postsList;
    private ILoadMoreClickListener iLoadMoreClickListener;
    private ILoadOldClickListener iLoadOldClickListener;
    private ILikeClickListener iLikeClickListener;
    private IParentClickListener iParentClickListener;
    private ICardClickListener iCardClickListener;
    private IProfileClickListener iProfileClickListener;
    /**
     * Each is 0 or 1, set by showFooter and showHeader, and added to the post count in
     * getItemCount.
     */
    private int footerCount;
    private int headerCount;
    /**
     * While either flag is set, both bound buttons are disabled, and the matching end also swaps
     * its button for the progress bar.
     */
    private boolean headerLoading = false;
    private boolean footerLoading = false;
    /**
     * Numbers shown on the footer and header buttons; when the footer's count is 0, it shows a
     * refresh label instead.
     */
    private int belowItemsCount = 0;
    private int aboveItemsCount = 0;

    /**
     * Any listener may be null; each click handler checks for null before calling it.
     */
    public PostAdapter(Context context, List<Post> postsList,
                       ILoadMoreClickListener iLoadMoreClickListener,
                       ILoadOldClickListener iLoadOldClickListener,
                       ILikeClickListener iLikeClickListener,
                       IParentClickListener iParentClickListener,
                       ICardClickListener iCardClickListener,
                       IProfileClickListener iProfileClickListener){
        this.context = context;
        this.postsList = postsList;
        this.iLoadMoreClickListener = iLoadMoreClickListener;
        this.iLoadOldClickListener = iLoadOldClickListener;
        this.iLikeClickListener = iLikeClickListener;
        this.iParentClickListener = iParentClickListener;
        this.iCardClickListener = iCardClickListener;
        this.iProfileClickListener = iProfileClickListener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // Only the three declared view types reach here, since getItemViewType returns nothing
        // else.
        switch (viewType){
            case TYPE_POST:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_forum_post, parent, false);

                return new PostViewHolder(v);

            case TYPE_FOOTER:
            case TYPE_HEADER:
                v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_posts_bound_view, parent, false);

                return new BoundViewHolder(v);
        }

        return null;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (getItemViewType(position) == TYPE_POST){
            PostViewHolder postViewHolder = (PostViewHolder) holder;
            final Post post = getPost(position);

            // With no photo URL, the else branch cancels any pending load, clears the image and
            // drops the click listener, because a recycled holder may still show another author's
            // photo.
            if(post.getCreatorPhoto()!=null && !post.getCreatorPhoto().isEmpty()) {
                Picasso.with(context)
                        .load(post.getCreatorPhoto())
                        .transform(new PicassoRoundedTransformation(PicassoRoundedTransformation.STROKE_WIDTH))
                        .into(postViewHolder.postAuthorPhoto);

                postViewHolder.postAuthorPhoto
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                if(iProfileClickListener !=null ){
                                    iProfileClickListener.onProfileClick(post.getCreatorId());
                                }
                            }
                        });
            } else {
                Picasso.with(context).cancelRequest(postViewHolder.postAuthorPhoto);
                postViewHolder.postAuthorPhoto.setImageDrawable(null);
                postViewHolder.postAuthorPhoto.setOnClickListener(null);
            }

            postViewHolder.postText.setText(post.getMessage() + "");

            // Matches http, https, ftp and file URLs case-insensitively; a match must end on a
            // letter, digit or one of the listed symbols, so a trailing period or comma stays
            // outside the link.
            String patternStr = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]\\b";
            Pattern pattern = Pattern.compile(patternStr, Pattern.CASE_INSENSITIVE);
            // The empty scheme prefix makes each link open its matched text unchanged.
            Linkify.addLinks(postViewHolder.postText, pattern, "");

            // Each listener captures the post bound now, and every bind replaces it, so a recycled
            // view reports its current post.
            postViewHolder.postText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(iCardClickListener !=null) {
                        iCardClickListener.onCardClick(post);
                    }
                }
            });

            postViewHolder.postAuthorName
                    .setText(post.getCreatorFirstName() +
                            " " + post.getCreatorLastName());
            postViewHolder.postAuthorName
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(iProfileClickListener !=null ){
                                iProfileClickListener.onProfileClick(post.getCreatorId());
                            }
                        }
                    });
            // The creation time is narrowed to int before it is formatted as relative time.
            postViewHolder.postTime
                    .setText(RelativeDateBuilder.getTimeAgo(context,
                            post.getCreated().intValue(), true));

            // When shown, the parent button sends iParentClickListener this post's own id, not the
            // parent's.
            if (post.getParentName()!=null) {
                postViewHolder.btnViewParent
                        .setText(post.getParentName());
                postViewHolder.btnViewParent
                        .setVisibility(View.VISIBLE);
                postViewHolder.btnViewParent
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if(iParentClickListener !=null ){
                                    iParentClickListener.onParentPostClick(post.getId());
                                }
                            }
                        });
            } else {
                postViewHolder.btnViewParent
                        .setVisibility(View.GONE);
                postViewHolder.btnViewParent
                        .setOnClickListener(null);
            }

            postViewHolder.btnLike
                    .setText(post.getLikes()+"");
            postViewHolder.btnDislike
                    .setText(post.getDislikes()+"");
            postViewHolder.btnLike
                    .setEnabled(post.isLikeBtnsEnabled());
            postViewHolder.btnDislike
                    .setEnabled(post.isLikeBtnsEnabled());
            // yourLike is compared by value with 1 or -1; a null or any other value leaves both
            // buttons unactivated.
            postViewHolder.btnLike
                    .setActivated(post.getYourLike()!=null && post.getYourLike().equals(BTN_ID_LIKE));
            postViewHolder.btnDislike
                    .setActivated(post.getYourLike()!=null && post.getYourLike().equals(BTN_ID_DISLIKE));

            postViewHolder.btnLike.
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(iLikeClickListener !=null ){
                                // The button's activated state at click time is passed, so the
                                // listener learns whether this button already held the user's
                                // vote.
                                iLikeClickListener.onLikeClick(post.getId(), BTN_ID_LIKE, view.isActivated());
                            }
                        }
                    });

            postViewHolder.btnDislike.
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(iLikeClickListener !=null ){
                                iLikeClickListener.onLikeClick(post.getId(), BTN_ID_DISLIKE, view.isActivated());
                            }
                        }
                    });

            // A selected card gets the pressed background and no elevation; otherwise it gets the
            // ripple background and elevation 4. View.setBackground exists only from API 16, so
            // older devices change only the elevation.
            if (post.isCardSelected()) {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    postViewHolder.cardViewContainer
                            .setBackground(context.getResources().getDrawable(R.drawable.background_card_pressed));
                }
                postViewHolder.cardView.setCardElevation(0);
            } else {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    postViewHolder.cardViewContainer
                            .setBackground(context.getResources().getDrawable(R.drawable.ripple_background_black));
                }
                postViewHolder.cardView.setCardElevation(4);
            }

            postViewHolder.cardView
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(iCardClickListener !=null) {
                                iCardClickListener.onCardClick(post);
                            }
                        }
                    });

        } else if (getItemViewType(position) == TYPE_HEADER) {
            // Header binding: while headerLoading is set, the button is hidden and the progress
            // bar is shown.
            BoundViewHolder boundViewHolder = (BoundViewHolder) holder;
            if (headerLoading) {
                boundViewHolder.button.setVisibility(View.GONE);
                boundViewHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                boundViewHolder.button.setVisibility(View.VISIBLE);
                boundViewHolder.progressBar.setVisibility(View.GONE);
            }

            // Disabled while either end loads, so neither bound button can start a second load.
            boundViewHolder.button.setEnabled(!(headerLoading || footerLoading));

            // For example, with aboveItemsCount 20 the text is the load_more string followed by "
            // 20".
            boundViewHolder.button.setText(context.getText(R.string.load_more) + " " + aboveItemsCount);

            boundViewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(iLoadOldClickListener !=null ){
                        iLoadOldClickListener.onLoadOldClick();
                    }
                }
            });
        } else {
            // Footer binding, like the header's but driven by footerLoading and belowItemsCount.
            BoundViewHolder boundViewHolder = (BoundViewHolder) holder;
            if (footerLoading) {
                boundViewHolder.button.setVisibility(View.GONE);
                boundViewHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                boundViewHolder.button.setVisibility(View.VISIBLE);
                boundViewHolder.progressBar.setVisibility(View.GONE);
            }

            boundViewHolder.button.setEnabled(!(headerLoading || footerLoading));

            if (belowItemsCount > 0) {
                boundViewHolder.button.setText(context.getText(R.string.load_more) + " " + belowItemsCount);
            } else {
                boundViewHolder.button.setText(R.string.resfresh);
            }

            boundViewHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if(iLoadMoreClickListener !=null ){
                        iLoadMoreClickListener.onLoadMoreClick();
                    }
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // For example, 3 posts with header and footer shown give 5 items: position 0 is the
        // header, 1 to 3 are posts and 4 is the footer.
        return postsList.size() + headerCount + footerCount;
    }

    @Override
    public int getItemViewType(int position) {
        if (position < headerCount) {
            return TYPE_HEADER;
        }

        if (position < postsList.size() + headerCount) {
            return TYPE_POST;
        }

        return TYPE_FOOTER;
    }

    /**
     * Takes an adapter position, not a list index; with the header shown, adapter position 1 maps
     * to list index 0. It is meant only for positions that getItemViewType reports as TYPE_POST.
     */
    public Post getPost(int position){
        return postsList.get(position-headerCount);
    }

    /**
     * Converts an adapter position to a list index by the same offset.
     */
    public int getPostPosition(int position){
        return position-headerCount;
    }

    /**
     * Only hiding sends a notification, as a removal at position 0; showing sends none, so the
     * header appears at the caller's next refresh.
     */
    public void showHeader(boolean show) {
        headerCount = show?1:0;
        if (!show) {
            notifyItemRemoved(0);
        }
    }

    /**
     * Sends no notification; the footer appears or disappears at the caller's next refresh.
     */
    public void showFooter(boolean show) {
        footerCount = show?1:0;
    }

    /**
     * notifyItemChanged only schedules a rebind, so the flag set after it is the value the next
     * onBindViewHolder reads. Both bounds are rebound, as either one's button is disabled while
     * either end loads.
     */
    public void showFooterLoading(boolean show) {
        if (footerCount == 1) {
            // While the footer is shown, it is the last adapter position.
            notifyItemChanged(getItemCount() - 1);
        }
        if (headerCount == 1) {
            notifyItemChanged(0);
        }
        footerLoading = show;
    }

    /**
     * Same order as showFooterLoading: the rebinds are scheduled first, and the flag they read is
     * set after.
     */
    public void showHeaderLoading(boolean show) {
        if (headerCount == 1) {
            notifyItemChanged(0);
        }
        if (footerCount == 1) {
            notifyItemChanged(getItemCount() - 1);
        }
        headerLoading = show;
    }

    /**
     * Swaps the list reference without notifying; the caller must notify for the view to change,
     * but id lookups use the new list at once.
     */
    public void updatePostsData(List<Post> postsList) {
        this.postsList = postsList;
    }

    /**
     * Read the next time the footer is bound.
     */
    public void setBelowItemsCount(int itemsCount) {
        this.belowItemsCount = itemsCount;
    }

    /**
     * Read the next time the header is bound.
     */
    public void setAboveItemsCount(int itemsCount) {
        this.aboveItemsCount = itemsCount;
    }

    /**
     * Unknown ids are ignored. Besides updating the counts and the user's vote, this re-enables
     * the post's like buttons.
     */
    public void updatePostLikes(int itemId, int likes, int dislikes, int yourLike) {
        int pos = findPositionById(itemId);
        if(pos<0){
            return;
        }
        postsList.get(pos).setLikes(likes);
        postsList.get(pos).setDislikes(dislikes);
        postsList.get(pos).setYourLike(yourLike);
        postsList.get(pos).setLikeBtnsEnabled(true);
        // Converts a list index to an adapter position: with the header shown, index 2 becomes
        // position 3.
        notifyItemChanged(headerCount>0?pos+1:pos);
    }

    /**
     * Sets the flag that onBindViewHolder passes to setEnabled on both like buttons, then rebinds
     * that post; unknown ids are ignored.
     */
    public void enablePostLikesBtns(int itemId, boolean enable) {
        int pos = findPositionById(itemId);
        if(pos<0){
            return;
        }
        postsList.get(pos).setLikeBtnsEnabled(enable);
        notifyItemChanged(headerCount>0?pos+1:pos);
    }

    /**
     * Marks a post's card as selected or not; the rebind switches its background and elevation.
     */
    public void setSelectedPost(int itemId, boolean selected) {
        int pos = findPositionById(itemId);
        if(pos<0){
            return;
        }
        postsList.get(pos).setCardSelected(selected);
        notifyItemChanged(headerCount>0?pos+1:pos);
    }

    /**
     * Returns -1 for an unknown id, because the header offset is added only to positions that were
     * found.
     */
    public int findRecyclerViewPositionById(int itemId) {
        int pos = findPositionById(itemId);
        return (headerCount>0 && pos>=0)?pos+1:pos;
    }

    /**
     * Linear scan that returns the first list index whose post id equals itemId, or -1 if none
     * does.
     */
    private int findPositionById(int itemId) {
        for(int i=0;i<postsList.size();i++){
            if(postsList.get(i).getId().equals(itemId)){
                return i;
            }
        }
        return -1;
    }

    public interface ILoadMoreClickListener {
        void onLoadMoreClick();
    }

    public interface ILoadOldClickListener {
        void onLoadOldClick();
    }

    /**
     * btnId is BTN_ID_LIKE or BTN_ID_DISLIKE, and activated is that button's state when it was
     * clicked.
     */
    public interface ILikeClickListener {
        void onLikeClick(int postId, int btnId, boolean activated);
    }

    public interface IParentClickListener {
        void onParentPostClick(int postId);
    }

    public interface ICardClickListener {
        void onCardClick(Post post);
    }

    public interface IProfileClickListener {
        /**
         * Receives the id of the post's creator, from either the photo or the name.
         */
        void onProfileClick(int userId);
    }

    /**
     * Holds the post row's views, looked up once when the holder is created.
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

        public PostViewHolder(View itemView) {
            super(itemView);

            cardView = (CardView)itemView.findViewById(R.id.card_view);
            cardViewContainer = (LinearLayout)itemView.findViewById(R.id.card_view_container);
            btnViewParent = (Button)itemView.findViewById(R.id.btn_view_parent);
            btnLike = (Button) itemView.findViewById(R.id.btn_like);
            btnDislike = (Button) itemView.findViewById(R.id.btn_dislike);
            postAuthorPhoto = (ImageView)itemView.findViewById(R.id.post_author_photo);
            postAuthorName = (TextView)itemView.findViewById(R.id.post_author_name);
            postTime = (TextView)itemView.findViewById(R.id.post_time);
            postText = (TextView)itemView.findViewById(R.id.post_text);
        }
    }

    /**
     * Holds the button and progress bar of a header or footer row.
     */
    public static class BoundViewHolder extends RecyclerView.ViewHolder {
        Button button;
        ProgressBar progressBar;

        public BoundViewHolder(View itemView) {
            super(itemView);

            button = (Button)itemView.findViewById(R.id.button);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);
        }
    }
}
