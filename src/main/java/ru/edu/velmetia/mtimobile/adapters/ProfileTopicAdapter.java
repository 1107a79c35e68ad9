/*
 * Shows a user's recent forum discussions in a RecyclerView: one row per LastDiscussion, then an
 * optional "load more" footer row. getItemViewType splits positions at discussionList.size(), so
 * lower positions bind a discussion and the next position binds the footer, while getItemCount
 * adds footerCount (0 or 1, set by showFooter). Whenever a list is installed, each discussion's
 * commentators are sorted by descending weight, so the four avatar slots show the heaviest
 * commentators first. Clicks go to the two listener interfaces: a topic row passes the discussion
 * id, and the footer button passes nothing. The creator avatar URL is shared by every row and
 * replaced through setNewAvatar.
 */
package ru.edu.velmetia.mtimobile.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.other.PicassoRoundedWhiteTransformation;
import ru.edu.velmetia.mtimobile.utils.RelativeDateBuilder;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userlastdiscussions.Commentator;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userlastdiscussions.LastDiscussion;

public class ProfileTopicAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type ids returned by getItemViewType and switched on in onCreateViewHolder to pick the
     * layout and holder class.
     */
    private static final int TYPE_TOPIC = 0;
    private static final int TYPE_FOOTER = 1;

    /**
     * Holds the caller's list by reference; sortCommentators reorders the commentator lists inside
     * these objects in place.
     */
    private List<LastDiscussion> discussionList;
    /**
     * One avatar used as the starter photo on every topic row; null or empty hides that photo.
     */
    private String creatorAvatarUrl;
    /**
     * When true, the footer shows its progress bar, and its button is hidden and disabled.
     */
    private boolean footerLoading = false;

    private ILoadMoreClickListener iLoadMoreClickListener;
    private ITopicClickListener iTopicClickListener;

    private Context context;

    /**
     * Either 0 or 1; it is the number of rows added after the discussions.
     */
    private int footerCount;

    // Constructors, setters and some other small stuff
    public ProfileTopicAdapter(Context context, List<LastDiscussion> discussionList,
                               String creatorAvatarUrl,
                               ILoadMoreClickListener iLoadMoreClickListener,
                               ITopicClickListener iTopicClickListener) {
        this.context = context;
        this.discussionList = discussionList;
        this.creatorAvatarUrl = creatorAvatarUrl;
        this.iLoadMoreClickListener = iLoadMoreClickListener;
        this.iTopicClickListener = iTopicClickListener;
        // Sorts each discussion's commentators in place, heaviest first, on the caller's objects;
        // updateTopicsData does the same for the lists passed later.
        sortCommentators();
    }

    /**
     * Every row draws this same avatar, so a full refresh is needed rather than a single-item
     * change.
     */
    public void setNewAvatar(String newAvatarUrl) {
        this.creatorAvatarUrl = newAvatarUrl;
        notifyDataSetChanged();
    }

    //
    // Adapter interface
    //   ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
    //   void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
    //   int getItemCount()
    //   int getItemViewType(int position)
    //
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;

        switch (viewType) {

            case TYPE_TOPIC:
                view = LayoutInflater
                        .from(parent.getContext())
                        .inflate(R.layout.list_item_forum_profile_topic, parent, false);

                return new DiscussionViewHolder(view);

            case TYPE_FOOTER:
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.recycler_posts_bound_view, parent, false);

                return new FooterViewHolder(view);

            // getItemViewType returns only the two constants above, so it never leads here.
            default:
                return null;
        }

    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        // Every view is set explicitly in both branches, because a recycled holder may still carry
        // the state of a different row.
        if (getItemViewType(position) == TYPE_TOPIC) {

            final DiscussionViewHolder discussionHolder = (DiscussionViewHolder) holder;

            final LastDiscussion discussion = getDiscussion(position);

            // Fill in data
            discussionHolder.title.setText(discussion.getName());

            // Counters of zero or less are hidden instead of showing "0"; the VISIBLE call is
            // needed because a recycled row may have been hidden earlier.
            if (discussion.getLikes() > 0) {
                discussionHolder.ratingUp.setVisibility(View.VISIBLE);
                discussionHolder.ratingUp.setText(String.valueOf(discussion.getLikes()));
            } else {
                discussionHolder.ratingUp.setVisibility(View.GONE);
            }

            if (discussion.getDislikes() > 0) {
                discussionHolder.ratingDown.setVisibility(View.VISIBLE);
                discussionHolder.ratingDown.setText(String.valueOf(discussion.getDislikes()));
            } else {
                discussionHolder.ratingDown.setVisibility(View.GONE);
            }

            if (discussion.getAnswersCount() > 0) {
                discussionHolder.messagesCount.setVisibility(View.VISIBLE);
                discussionHolder.messagesCount.setText(
                        String.valueOf(discussion.getAnswersCount()));
            } else {
                discussionHolder.messagesCount.setVisibility(View.GONE);
            }

            discussionHolder.time.setText(
                    RelativeDateBuilder.getTimeAgo(context, discussion.getLastPostTime(), true));
            // The list order maps commentator index 0..3 to slots photo2..photo5.
            List<ImageView> images = new ArrayList<>();
            images.add(discussionHolder.photo2);
            images.add(discussionHolder.photo3);
            images.add(discussionHolder.photo4);
            images.add(discussionHolder.photo5);

            // Fill in creator and commentators photos
            if (!(creatorAvatarUrl == null || creatorAvatarUrl.isEmpty())) {
                discussionHolder.photoStarter.setVisibility(View.VISIBLE);
                // The cache key is the URL plus a fixed suffix, so this rounded, transformed image
                // is cached under its own key.
                Picasso.with(context)
                        .load(creatorAvatarUrl)
                        .stableKey(creatorAvatarUrl + "whiteKey")
                        .transform(new PicassoRoundedWhiteTransformation())
                        .into(discussionHolder.photoStarter);
            } else {
                discussionHolder.photoStarter.setVisibility(View.GONE);
            }

            if (discussion.getCommentators() != null) {
                // Fills four slots from the sorted commentators: with 2 commentators, slots 0 and
                // 1 show and slots 2 and 3 are GONE; with 6, only the four heaviest appear.
                for (int i = 0; i < 4; i++) {
                    if (i < discussion.getCommentators().size()) {
                        images.get(i).setVisibility(View.VISIBLE);
                        // Loading images using picasso
                        if (!(discussion.getCommentators().get(i).getPhotoUrl() == null ||
                                discussion.getCommentators().get(i).getPhotoUrl().isEmpty())) {
                            Picasso.with(context)
                                    .load(discussion.getCommentators().get(i).getPhotoUrl())
                                    .stableKey(discussion.getCommentators().get(i)
                                            .getPhotoUrl() + "whiteKey")
                                    .transform(new PicassoRoundedWhiteTransformation())
                                    .into(images.get(i));
                        } else {
                            // A recycled ImageView may still have a load pending from its previous
                            // row; cancelling it keeps that image from arriving after the slot is
                            // cleared.
                            Picasso.with(context).cancelRequest(images.get(i));
                            images.get(i).setImageDrawable(null);
                        }
                    } else {
                        images.get(i).setVisibility(View.GONE);
                    }
                }
            } else {
                // No commentator list at all hides every commentator slot; the starter photo is
                // handled separately above.
                for (ImageView image : images) {
                    image.setVisibility(View.GONE);
                }
            }

            // Setting click listener on topic-container
            discussionHolder.topicContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (iTopicClickListener != null) {
                        iTopicClickListener.onTopicClick(discussion.getId());
                    }
                }
            });

        } else if (getItemViewType(position) == TYPE_FOOTER) {

            FooterViewHolder footerView = (FooterViewHolder) holder;

            // Button and progress bar are mutually exclusive, driven only by footerLoading.
            if (footerLoading) {
                footerView.button.setVisibility(View.GONE);
                footerView.progressBar.setVisibility(View.VISIBLE);
            } else {
                footerView.button.setVisibility(View.VISIBLE);
                footerView.progressBar.setVisibility(View.GONE);

            }

            footerView.button.setEnabled(!footerLoading);
            // The label and click handler are reset on every bind; the handler does nothing when
            // no load-more listener was given.
            footerView.button.setText(context.getText(R.string.load_more));
            footerView.button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (iLoadMoreClickListener != null) {
                        iLoadMoreClickListener.onLoadMoreClick();
                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        // For example, 5 discussions with the footer shown give 6 rows, and the footer is at
        // position 5.
        return discussionList.size() + footerCount;
    }

    /**
     * Any position at or beyond the discussion count is the footer; with footerCount 0 there is no
     * such position.
     */
    @Override
    public int getItemViewType(int position) {
        // First showing topics, then footer
        return (position < discussionList.size()) ? TYPE_TOPIC : TYPE_FOOTER;
    }

    /**
     * Valid only for topic positions; a footer position would be past the end of the list.
     */
    public LastDiscussion getDiscussion(int position) {
        return discussionList.get(position);
    }

    /**
     * Only sets the footer's contribution to getItemCount: 1 when visible, 0 otherwise.
     */
    public void showFooter(boolean visible) {
        footerCount = visible ? 1 : 0;
    }

    /**
     * Acts only when the footer exists, and it is always the last row. notifyItemChanged only
     * requests a rebind on a later layout pass, and by then footerLoading already holds the new
     * value.
     */
    public void showFooterLoading(boolean showLoading) {
        if (footerCount == 1) {
            notifyItemChanged(getItemCount() - 1);
        }
        footerLoading = showLoading;
    }

    /**
     * Replaces the list reference, re-sorts its commentators in place, and then refreshes all
     * rows, footer included.
     */
    public void updateTopicsData(List<LastDiscussion> lastDiscussions) {
        discussionList = lastDiscussions;
        sortCommentators();
        notifyDataSetChanged();
    }

    /**
     * Linear scan; if ids repeat, the first match wins.
     */
    private int findPositionById(int id) {
        /* Finds topic's position in discussions list by given id.
        * Returns -1 if nothing found. */
        for (int i = 0; i < discussionList.size(); i++) {
            if (discussionList.get(i).getId() == id)
                return i;
        }
        return -1;
    }

    /**
     * Discussions with a null commentator list are skipped. Collections.sort is stable, so
     * commentators of equal weight keep their original order.
     */
    private void sortCommentators() {
        // Sorting commentators by their weight
        for (LastDiscussion discussion : discussionList) {
            if (discussion.getCommentators() != null) {
                Collections.sort(discussion.getCommentators(), new DiscussionCommentatorsComparator());
            }
        }
    }

    /**
     * Receives the id of the tapped discussion.
     */
    public interface ITopicClickListener {
        void onTopicClick(int topicId);
    }

    /**
     * Called on each tap of the footer's load-more button.
     */
    public interface ILoadMoreClickListener {
        void onLoadMoreClick();
    }


    //
    // Associated classes
    //
    static class DiscussionViewHolder extends RecyclerView.ViewHolder {

        LinearLayout topicContainer;
        TextView title;
        TextView ratingUp;
        TextView ratingDown;
        TextView time;
        TextView messagesCount;
        RelativeLayout imagesContainer;
        /**
         * photoStarter shows the creator avatar; photo2 to photo5 are the four commentator slots
         * filled in order.
         */
        ImageView photoStarter;
        ImageView photo2;
        ImageView photo3;
        ImageView photo4;
        ImageView photo5;

        /**
         * Looks up the views once per inflated row, so binding never searches the view tree.
         */
        public DiscussionViewHolder(View itemView) {

            super(itemView);

            topicContainer = (LinearLayout) itemView.findViewById(R.id.topic_container);
            title = (TextView) itemView.findViewById(R.id.topic_title);
            ratingUp = (TextView) itemView.findViewById(R.id.topic_rating_up);
            ratingDown = (TextView) itemView.findViewById(R.id.topic_rating_down);
            time = (TextView) itemView.findViewById(R.id.topic_time);
            messagesCount = (TextView) itemView.findViewById(R.id.topic_messages_count);
            imagesContainer = (RelativeLayout) itemView.findViewById(R.id.topic_photos_container);
            photoStarter = (ImageView) itemView.findViewById(R.id.photo_starter);
            photo2 = (ImageView) itemView.findViewById(R.id.photo_2);
            photo3 = (ImageView) itemView.findViewById(R.id.photo_3);
            photo4 = (ImageView) itemView.findViewById(R.id.photo_4);
            photo5 = (ImageView) itemView.findViewById(R.id.photo_5);

        }
    }

    /**
     * Holds the footer layout's button and progress bar, toggled by footerLoading on bind.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        Button button;
        ProgressBar progressBar;

        public FooterViewHolder(View itemView) {

            super(itemView);

            button = (Button) itemView.findViewById(R.id.button);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress_bar);

        }
    }

    /**
     * Orders commentators by descending weight.
     */
    private class DiscussionCommentatorsComparator implements Comparator<Commentator> {

        @Override
        public int compare(Commentator o1, Commentator o2) {

            // For weights 3 and 7, compare(3, 7) returns 7 - 3 = 4, which is positive, so the
            // weight-7 commentator sorts first.
            return o2.getWeight() - o1.getWeight();
        }
    }
}
