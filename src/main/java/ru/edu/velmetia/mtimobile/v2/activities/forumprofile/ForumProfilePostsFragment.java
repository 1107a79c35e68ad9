/*
 * Shows a user's recent forum posts in a swipe-refreshable list, with data held by a
 * ForumProfileViewModel shared across the host activity. Views are bound in onCreateView, and the
 * view model is fetched in onActivityCreated, which observes two streams. The main post stream
 * rebuilds the adapter through initRecyclerView; the load-more stream updates the adapter's
 * footer, appends each page to the main list and redraws the whole list. The adapter reports
 * clicks on a post, its topic, the profile and the load-more footer back here. Posts and topics
 * open discussion screens, while a profile click only plays a shake animation.
 */
package ru.edu.velmetia.mtimobile.v2.activities.forumprofile;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;
import android.widget.Toast;

import java.util.List;

import ru.edu.velmetia.mtimobile.DiscussionActivity;
import ru.edu.velmetia.mtimobile.DiscussionInfoActivity;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.adapters.ProfilePostAdapter;
import ru.edu.velmetia.mtimobile.mvp.presenter.DiscussionPresenter;
import ru.edu.velmetia.mtimobile.v2.ApiErrorHandler;
import ru.edu.velmetia.mtimobile.v2.arch.DataHolder;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userlastposts.LastPost;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userlastposts.UserLastPosts;

public class ForumProfilePostsFragment extends Fragment implements
        SwipeRefreshLayout.OnRefreshListener,
        ProfilePostAdapter.IPostClickListener,
        ProfilePostAdapter.IProfileClickListener,
        ProfilePostAdapter.ITopicClickListener,
        ProfilePostAdapter.ILoadMoreClickListener {
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private NestedScrollView labelScrollView;
    private TextView emptyLabelTextView;

    private ForumProfileViewModel forumProfileViewModel;

    /**
     * Built on each SUCCESS from the first and last name joined by one space, so "A" and "B" give
     * "A B". Until then it is empty rather than null, so an adapter built before the first SUCCESS
     * gets an empty name.
     */
    private String fullName = "";
    /**
     * Set on SUCCESS alongside fullName and, like it, read only when initRecyclerView builds a new
     * adapter.
     */
    private String avatarUrl;

    /**
     * Animation shown when the profile is clicked
     */
    private Animation shakeAnim;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_forum_profile_list, container, false);
        // Loaded once per view; onProfileClick replays this same instance.
        shakeAnim = AnimationUtils.loadAnimation(getContext(), R.anim.shake);

        recyclerView = v.findViewById(R.id.recycler_view);
        swipeRefreshLayout = v.findViewById(R.id.refresh_layout);

        emptyLabelTextView = v.findViewById(R.id.empty_label);
        labelScrollView = v.findViewById(R.id.label_scroll_view);

        recyclerView.addOnScrollListener(recyclerViewScrollListener);

        return v;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        forumProfileViewModel = ViewModelProviders.of(getActivity()).get(ForumProfileViewModel.class);

        // Tied to the view lifecycle: a recreated view registers a fresh observer and receives the
        // current value, so the posts the view model holds are shown again.
        forumProfileViewModel.getLastPostsLiveData().observe(getViewLifecycleOwner(), new Observer<DataHolder<UserLastPosts>>() {
            @Override
            public void onChanged(@Nullable DataHolder<UserLastPosts> userLastPostsDataHolder) {
                // The holder is dereferenced without the null check that the load-more observer
                // makes, so this stream must not post null.
                switch (userLastPostsDataHolder.status) {
                    case LOADING:
                        /**
                         * Show already loaded data; the list is built only if it has no adapter yet
                         */
                        if (userLastPostsDataHolder.data != null) {
                            // On a refresh with posts already present, only the spinner starts,
                            // unless the view has just been recreated and needs those posts shown
                            // again. A LOADING holder without data is ignored.
                            swipeRefreshLayout.setRefreshing(true);
                            if (recyclerView.getAdapter() == null) {
                                initRecyclerView(userLastPostsDataHolder.data.getResult().getLastPosts());
                            }
                        }
                        break;
                    case SUCCESS:
                        swipeRefreshLayout.setRefreshing(false);
                        avatarUrl = userLastPostsDataHolder.data.getResult().getImage();
                        // Name and avatar are stored first because initRecyclerView passes both
                        // fields to the new adapter. Each SUCCESS with posts replaces the adapter
                        // and its layout manager, so the footer state and scroll position start
                        // over.
                        fullName = userLastPostsDataHolder.data.getResult().getFirstname() + " " + userLastPostsDataHolder.data.getResult().getLastname();
                        initRecyclerView(userLastPostsDataHolder.data.getResult().getLastPosts());
                        break;
                    case ERROR:
                        /**
                         * Show already loaded data; the list is built only if it has no adapter yet
                         */
                        if (userLastPostsDataHolder.data != null) {
                            swipeRefreshLayout.setRefreshing(false);
                            if (recyclerView.getAdapter() == null) {
                                initRecyclerView(userLastPostsDataHolder.data.getResult().getLastPosts());
                            }

                            Toast.makeText(getContext(),
                                    ApiErrorHandler.getMessageForError(getContext(),
                                            userLastPostsDataHolder.error),
                                    Toast.LENGTH_LONG).show();
                            ApiErrorHandler.setAuthRedirect(getContext(), userLastPostsDataHolder.error);
                        }
                        break;
                    default:
                        break;
                }
            }
        });

        forumProfileViewModel.getMoreLastPostsLiveData().observe(getViewLifecycleOwner(), new Observer<DataHolder<UserLastPosts>>() {
            @Override
            public void onChanged(@Nullable DataHolder<UserLastPosts> userLastPostsDataHolder) {
                if (userLastPostsDataHolder != null) {
                    switch (userLastPostsDataHolder.status) {
                        // The casts here assume the adapter is set, which holds because load-more
                        // starts only from the adapter's footer click.
                        case LOADING:
                            ((ProfilePostAdapter)recyclerView.getAdapter()).showFooterLoading(true);
                            break;
                        case ERROR:
                            ((ProfilePostAdapter)recyclerView.getAdapter()).showFooterLoading(false);
                            Toast.makeText(getContext(),
                                    ApiErrorHandler.getMessageForError(getContext(),
                                            userLastPostsDataHolder.error),
                                    Toast.LENGTH_LONG).show();
                            ApiErrorHandler.setAuthRedirect(getContext(), userLastPostsDataHolder.error);
                            break;
                        case SUCCESS:
                            ((ProfilePostAdapter)recyclerView.getAdapter()).showFooterLoading(false);

                            // A null or empty page ends paging by hiding the footer; otherwise the
                            // posts are appended to the view model's main list.
                            if (userLastPostsDataHolder.data != null && userLastPostsDataHolder.data.getResult().getLastPosts().size() > 0) {
                                forumProfileViewModel.addPostsToMainList(userLastPostsDataHolder.data.getResult().getLastPosts());
                            } else {
                                // Hide more items indicator if response is empty
                                ((ProfilePostAdapter)recyclerView.getAdapter()).showFooter(false);
                            }
                            // The main list is the one this adapter shows, so it is told either way.
                            recyclerView.getAdapter().notifyDataSetChanged();
                            break;
                        default:
                            break;
                    }
                }
            }
        });
    }

    /**
     * Each non-empty list gets a new adapter and layout manager; an empty list hides the list and
     * shows the no-comments label. The footer is on by default and turned off when
     * getTotalPostsCount equals the list size: 10 of 10 posts hides it, while 10 of 40 keeps it
     * for loading more.
     */
    private void initRecyclerView(List<LastPost> lastPosts) {
        if (lastPosts.size() > 0) {
            swipeRefreshLayout.setVisibility(View.VISIBLE);
            labelScrollView.setVisibility(View.GONE);

            // The refresh listener is attached only once posts exist, so swipe-to-refresh is
            // inactive before that.
            swipeRefreshLayout.setOnRefreshListener(this);

            // Create a new adapter
            ProfilePostAdapter profilePostAdapter = new ProfilePostAdapter(getContext(), lastPosts, avatarUrl, fullName, this, this, this, this);

            profilePostAdapter.showFooter(true);

            LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
            // Replacing the layout manager scrolls the rebuilt list back to the top.
            recyclerView.setLayoutManager(mLayoutManager);

            /**
             * Add the divider only once, before the first adapter is set
             */
            if (recyclerView.getAdapter() == null) {
                recyclerView.addItemDecoration(new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL));
            }

            // Set an adapter
            recyclerView.setAdapter(profilePostAdapter);

            // Hide more items indicator if all data is already in the adapter
            if (forumProfileViewModel.getTotalPostsCount() == lastPosts.size()) {
                ((ProfilePostAdapter)recyclerView.getAdapter()).showFooter(false);
            }
        } else {
            swipeRefreshLayout.setVisibility(View.GONE);
            labelScrollView.setVisibility(View.VISIBLE);
            emptyLabelTextView.setText(R.string.user_has_no_comments);
        }

    }

    /**
     * Updates only an adapter that already exists. The avatarUrl field keeps its old value until
     * the next SUCCESS, so a list rebuilt before then still uses the old URL.
     */
    public void refreshUserAvatar(String newAvatarUrl) {
        if (recyclerView != null && recyclerView.getAdapter() != null) {
            ((ProfilePostAdapter) recyclerView.getAdapter()).setNewAvatar(newAvatarUrl);
        }
    }

    /**
     * RecyclerView ScrollListener that expands the AppBarLayout when the list stops
     * scrolling at the top while not all items fit on screen
     */
    private RecyclerView.OnScrollListener recyclerViewScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            super.onScrollStateChanged(recyclerView, newState);

            // Expands the app bar only when scrolling stops with row 0 fully visible and not every
            // row fully visible. The last fully visible index plus one counts the rows shown from
            // the top: rows 0 to 5 of 12 items give 6, not 12, so the bar expands; 12 of 12 give
            // 12 and it stays. When no row is fully visible the first index is -1 and nothing
            // happens.
            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                int items = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                int itemsDown = ((LinearLayoutManager)recyclerView.getLayoutManager()).findLastCompletelyVisibleItemPosition();
                int itemsCount = recyclerView.getAdapter().getItemCount();

                // The host must be a ForumProfileActivity for the cast inside to succeed.
                if (items == 0 && ++itemsDown != itemsCount) {
                    ((ForumProfileActivity)getActivity()).expandAppBarLayout();
                }
            }
        }
    };

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        recyclerView.removeOnScrollListener(recyclerViewScrollListener);
    }

    @Override
    public void onRefresh() {
        // The refreshed posts arrive through the main post LiveData rather than as a return value.
        forumProfileViewModel.refreshPosts(false);
    }

    @Override
    public void onLoadMoreClick() {
        // The next page arrives on the load-more LiveData and is appended by its SUCCESS branch.
        forumProfileViewModel.loadMorePosts();
    }

    @Override
    public void onPostTopicClick(int topicId) {
        DiscussionInfoActivity.start(getContext(), topicId);
    }

    @Override
    public void onPostClick(LastPost post) {
        // A post click opens DiscussionActivity with the post's discussion id, first post and own
        // id; a topic click, above, opens DiscussionInfoActivity instead.
        DiscussionActivity.start(getContext(), post.getDiscussionid(), post.getFirstPost(), post.getId(), DiscussionPresenter.DIRECTION_MIDDLE);
    }

    @Override
    public void onProfileClick() {
        // Nothing is opened: the click only plays the shake animation loaded in onCreateView over
        // the whole list.
        recyclerView.startAnimation(shakeAnim);
    }
}
