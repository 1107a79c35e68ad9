/*
 * Shows one user's recent forum posts, followed by an optional single "load more" footer row.
 * Every post row uses the same avatar URL and full name given to the adapter. The row type depends
 * only on position: indexes below the list size are posts, and the one extra index counted by
 * footerCount is the footer. The host switches the footer on with showFooter, its spinner with
 * showFooterLoading, and replaces the whole list with updatePostsData. Taps on posts, topic
 * titles, avatar or name and the footer button go to four listener interfaces.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.Context;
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
import ru.edu.velmetia.mtimobile.other.PicassoRoundedTransformation;
import ru.edu.velmetia.mtimobile.utils.RelativeDateBuilder;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userlastposts.LastPost;

public class ProfilePostAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View types returned by getItemViewType and switched on when creating and binding holders.
     */
    private final static int TYPE_POST = 0;
    private final static int TYPE_FOOTER = 1;

    private Context context;
    private List<LastPost> postsList;
    /**
     * Shared by every post row, since all posts belong to the one profile being shown.
     */
    private String avatarUrl;
    private String fullName;
    /**
     * Either 0 or 1, set by showFooter, and added to the post count in getItemCount.
     */
    private int footerCount;
    /**
     * While true, the footer shows its progress bar instead of an enabled button.
     */
    private boolean footerLoading = false;

    private ILoadMoreClickListener iLoadMoreClickListener;
    private ITopicClickListener iTopicClickListener;
    private IPostClickListener iPostClickListener;
    private IProfileClickListener iProfileClickListener;

    public ProfilePostAdapter(Context context, List<LastPost> postsList, String avatarUrl, String fullName,
                              ILoadMoreClickListener iLoadMoreClickListener, ITopicClickListener iTopicClickListener,
                              IPostClickListener iPostClickListener, IProfileClickListener iProfileClickListener) {
        this.context = context;
        this.postsList = postsList;
        this.avatarUrl = avatarUrl;
        this.fullName = fullName;

        this.iLoadMoreClickListener = iLoadMoreClickListener;
        this.iTopicClickListener = iTopicClickListener;
        this.iPostClickListener = iPostClickListener;
        this.iProfileClickListener = iProfileClickListener;
    }

    /**
     * Every post row draws the avatar, so the whole list is rebound rather than one item.
     */
    public void setNewAvatar(String url) {
        avatarUrl = url;
        notifyDataSetChanged();
    }

    public interface ILoadMoreClickListener {
        public void onLoadMoreClick();
    }

    public interface ITopicClickListener {
        public void onPostTopicClick(int id);
    }

    public interface IPostClickListener {
        public void onPostClick(LastPost post);
    }

    /**
     * Takes no argument because the only profile is the one this adapter was built for.
     */
    public interface IProfileClickListener {
        public void onProfileClick();
    }

    public static class PostViewHolder extends RecyclerView.ViewHolder {

        LinearLayout postContainer;
        ImageView postAuthorPhoto;
        TextView postAuthorName;
        TextView postTime;
        TextView postText;
        TextView topicTitle;
        TextView like;
        TextView dislike;

        public PostViewHolder(View v) {
            super(v);
            postContainer = v.findViewById(R.id.post_container);
            postAuthorPhoto = v.findViewById(R.id.post_author_photo);
            postAuthorName = v.findViewById(R.id.post_author_name);
            postTime = v.findViewById(R.id.post_time);

            postText = v.findViewById(R.id.post_text);

            topicTitle = v.findViewById(R.id.topic_title);

            like = v.findViewById(R.id.like);
            dislike = v.findViewById(R.id.dislike);
        }
    }

    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        Button button;
        ProgressBar progressBar;

        public FooterViewHolder(View v) {
            super(v);
            button = v.findViewById(R.id.button);
            progressBar = v.findViewById(R.id.progress_bar);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Each view type gets its own layout and holder; a type other than these two returns null.
        switch (viewType) {
            case TYPE_POST:
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.list_item_forum_profile_post, parent, false);
                return new PostViewHolder(view);
            case TYPE_FOOTER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_posts_bound_view, parent, false);
                return new FooterViewHolder(view);
            default:
                return null;
        }
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {

        if (getItemViewType(position) == TYPE_POST) {
            PostViewHolder postHolder = (PostViewHolder) holder;
            final LastPost post = getPost(position);

            // With a null or empty avatarUrl the image view is left as it was.
            if (avatarUrl != null && !avatarUrl.isEmpty())
                Picasso.with(context)
                        .load(avatarUrl)
                        .transform(new PicassoRoundedTransformation(PicassoRoundedTransformation.STROKE_WIDTH))
                        .into(postHolder.postAuthorPhoto);

            postHolder.postAuthorPhoto.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (iProfileClickListener != null)
                        iProfileClickListener.onProfileClick();
                }
            });

            // Tapping the post area or its text both open the same post.
            postHolder.postContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (iPostClickListener != null)
                        iPostClickListener.onPostClick(post);
                }
            });

            // Appending "" turns a null message into the text "null" instead of throwing.
            postHolder.postText.setText(post.getMessage() + "");
            // Matches http, https, ftp and file URLs, case-insensitively, and Linkify makes each
            // match a clickable span.
            final String urlPattern = "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]\\b";
            Pattern pattern = Pattern.compile(urlPattern, Pattern.CASE_INSENSITIVE);
            Linkify.addLinks(postHolder.postText, pattern, "");
            postHolder.postText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (iPostClickListener != null)
                        iPostClickListener.onPostClick(post);
                }
            });

            postHolder.postAuthorName.setText(fullName);
            postHolder.postAuthorName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (iProfileClickListener != null)
                        iProfileClickListener.onProfileClick();
                }
            });

            // Unlike getCreated in the chain adapter, this value is passed to RelativeDateBuilder
            // without conversion.
            postHolder.postTime.setText(RelativeDateBuilder.getTimeAgo(context, post.getCreated(), true));

            postHolder.topicTitle.setText(post.getSubject());

            // A topic tap reports the post's discussion id, not the post id.
            postHolder.topicTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (iTopicClickListener != null)
                        iTopicClickListener.onPostTopicClick(post.getDiscussionid());
                }
            });

            // A count appears only when positive; zero hides the view. VISIBLE is set again each
            // time because a recycled row may have been hidden for an earlier post.
            if (post.getLikes()>0) {
                postHolder.like.setVisibility(View.VISIBLE);
                postHolder.like.setText(post.getLikes()+"");
            } else postHolder.like.setVisibility(View.GONE);
            if (post.getDislikes()>0) {
                postHolder.dislike.setVisibility(View.VISIBLE);
                postHolder.dislike.setText(post.getDislikes()+"");
            } else postHolder.dislike.setVisibility(View.GONE);

        } else if (getItemViewType(position) == TYPE_FOOTER) {
            FooterViewHolder footerHolder = (FooterViewHolder) holder;

            // While loading, the button is hidden and the spinner shown. The button is also
            // disabled, so a tap can't fire onLoadMoreClick again.
            if (footerLoading) {
                footerHolder.button.setVisibility(View.GONE);
                footerHolder.progressBar.setVisibility(View.VISIBLE);
            } else {
                footerHolder.button.setVisibility(View.VISIBLE);
                footerHolder.progressBar.setVisibility(View.GONE);
            }

            footerHolder.button.setEnabled(!footerLoading);
            footerHolder.button.setText(context.getText(R.string.load_more));
            footerHolder.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (iLoadMoreClickListener != null)
                        iLoadMoreClickListener.onLoadMoreClick();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        // With 10 posts and the footer on, this returns 11, and position 10 is the footer.
        return postsList.size() + footerCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Any position at or past the list size counts as the footer, which relies on footerCount
        // being at most 1.
        return position < postsList.size() ? TYPE_POST : TYPE_FOOTER;
    }

    public LastPost getPost(int position) {
        return postsList.get(position);
    }

    /**
     * Only changes the count; it doesn't notify the RecyclerView of the added or removed row
     * itself.
     */
    public void showFooter(boolean flag) {
        footerCount = flag ? 1 : 0;
    }

    /**
     * With the footer shown, asks for a rebind of the last position, which is the footer. With
     * footerCount 0, only the flag is stored.
     */
    public void showFooterLoading(boolean flag) {
        if (footerCount == 1)
            notifyItemChanged(getItemCount()-1);
        footerLoading = flag;
    }

    /**
     * Swaps in the new list; later binds and lookups read only this list, and all rows are
     * rebound.
     */
    public void updatePostsData(List<LastPost> postsList) {
        this.postsList = postsList;
        notifyDataSetChanged();
    }

    /**
     * Compares ids with ==, so getId() must give a value comparable to an int; returns the first
     * matching index or -1.
     */
    private int findPositionById(int postId) {
        for (int i=0; i<postsList.size(); i++)
            if (postsList.get(i).getId()==postId)
                return i;
        return -1;
    }
}
