/*
 * Keeps a forum user's recent discussions and posts for a profile screen, each as a first page
 * plus further pages loaded on demand. Every request goes through LmsRepository with the current
 * account token, and its LiveData stays attached to a MediatorLiveData until it reports a status
 * other than LOADING. Page 0 of each list flows into the main LiveData, while later pages flow
 * into separate "more" LiveData that reach the main list only through addDiscussionsToMainList or
 * addPostsToMainList. The callbacks update the page counters, the totals and one shared
 * ProfileInfo, and init must run before any load or refresh because it sets the user id.
 */
package ru.edu.velmetia.mtimobile.v2.activities.forumprofile;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.support.annotation.Nullable;

import java.util.List;

import ru.edu.velmetia.mtimobile.AccountManager;
import ru.edu.velmetia.mtimobile.v2.arch.DataHolder;
import ru.edu.velmetia.mtimobile.v2.arch.LmsRepository;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userlastdiscussions.LastDiscussion;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userlastdiscussions.UserLastDiscussions;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userlastposts.LastPost;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userlastposts.UserLastPosts;

public class ForumProfileViewModel extends ViewModel {
    /**
     * Set by init and read by every later request; a load or refresh made before init queries user
     * 0, the int default.
     */
    private int userId;

    private final int ITEMS_PER_PAGE = 10;

    private MediatorLiveData<DataHolder<UserLastDiscussions>> lastDiscussionsLiveData = new MediatorLiveData<>();
    private MediatorLiveData<DataHolder<UserLastPosts>> lastPostsLiveData = new MediatorLiveData<>();

    private MediatorLiveData<DataHolder<UserLastDiscussions>> moreLastDiscussionsLiveData = new MediatorLiveData<>();
    private MediatorLiveData<DataHolder<UserLastPosts>> moreLastPostsLiveData = new MediatorLiveData<>();

    private MutableLiveData<ProfileInfo> profileInfoLiveData = new MutableLiveData<>();
    /**
     * A single instance filled from the discussions response and re-published as is, so profile
     * observers receive the same object each time, changed in place.
     */
    private ProfileInfo profileInfo = new ProfileInfo();
    /**
     * Null until the first successful page-0 response for its list; profile publishing checks
     * these for null.
     */
    private Integer totalDiscussionsCount;
    private Integer totalPostsCount;

    /**
     * Index of the page a "more" request asks for. It stays 0 until page 0 succeeds, then each
     * success adds one: page 0 gives 1, loadMoreDiscussions then asks for page 1, and its success
     * makes the counter 2.
     */
    private int nextDiscussionsPage = 0;
    private int nextPostsPage = 0;

    /**
     * The source of the last "more" request, dropped when a refresh replaces the list it was for.
     */
    private LiveData<DataHolder<UserLastDiscussions>> moreDiscussionsSource;
    private LiveData<DataHolder<UserLastPosts>> morePostsSource;

    public void init(int userId) {
        this.userId = userId;
        // Requests page 0 only while nothing has been published yet, so a repeated init after the
        // first emission keeps the loaded list and counters.
        if(lastDiscussionsLiveData.getValue() == null) {
            final LiveData<DataHolder<UserLastDiscussions>> dLiveData = LmsRepository.getInstance(AccountManager.getClientInfo()).getUserLastDiscussions(AccountManager.getInstance().getToken(), userId, 0);
            lastDiscussionsLiveData.addSource(dLiveData, new Observer<DataHolder<UserLastDiscussions>>() {
                @Override
                public void onChanged(@Nullable DataHolder<UserLastDiscussions> holder) {
                    // The observer stays attached through LOADING emissions and detaches on the
                    // first other status, so each request is handled up to one final outcome.
                    if (holder.status != DataHolder.Status.LOADING)
                        lastDiscussionsLiveData.removeSource(dLiveData);

                    if (holder.status == DataHolder.Status.SUCCESS) {
                        nextDiscussionsPage++;

                        // Profile details come only from the discussions response; the posts
                        // response contributes just its total.
                        profileInfo.id = holder.data.getResult().getId();
                        profileInfo.firstName = holder.data.getResult().getFirstname();
                        profileInfo.lastName = holder.data.getResult().getLastname();
                        profileInfo.position = holder.data.getResult().getPosition();
                        profileInfo.avatar = holder.data.getResult().getImage();
                        totalDiscussionsCount = holder.data.getResult().getDiscussionsCount();
                    }

                    // profile info is published only once both counters are known
                    if(totalPostsCount != null && totalDiscussionsCount != null)
                        profileInfoLiveData.setValue(profileInfo);

                    // Every emission, LOADING and ERROR included, is forwarded unchanged, which
                    // also makes the value non-null for the guard in init.
                    lastDiscussionsLiveData.setValue(holder);
                }
            });
        }

        if(lastPostsLiveData.getValue() == null) {
            final LiveData<DataHolder<UserLastPosts>> pLiveData = LmsRepository.getInstance(AccountManager.getClientInfo()).getUserLastPosts(AccountManager.getInstance().getToken(), userId, 0);
            lastPostsLiveData.addSource(pLiveData, new Observer<DataHolder<UserLastPosts>>() {
                @Override
                public void onChanged(@Nullable DataHolder<UserLastPosts> holder) {
                    if (holder.status != DataHolder.Status.LOADING)
                        lastPostsLiveData.removeSource(pLiveData);

                    if (holder.status == DataHolder.Status.SUCCESS) {
                        nextPostsPage++;

                        totalPostsCount = holder.data.getResult().getPostsCount();
                    }

                    // Publishes once the discussions total is known; on success the posts total
                    // was set just above.
                    if(totalDiscussionsCount != null)
                        profileInfoLiveData.setValue(profileInfo);

                    lastPostsLiveData.setValue(holder);
                }
            });
        }

    }

    public void loadMoreDiscussions() {
        // Asks for whatever page the counter holds now; two calls before the first reply both
        // request the same page, because the counter moves only on success.
        final LiveData<DataHolder<UserLastDiscussions>> dLiveData = LmsRepository.getInstance(AccountManager.getClientInfo()).getUserLastDiscussions(AccountManager.getInstance().getToken(), userId, nextDiscussionsPage);
        moreDiscussionsSource = dLiveData;
        moreLastDiscussionsLiveData.addSource(dLiveData, new Observer<DataHolder<UserLastDiscussions>>() {
            @Override
            public void onChanged(@Nullable DataHolder<UserLastDiscussions> holder) {
                if (holder.status != DataHolder.Status.LOADING)
                    moreLastDiscussionsLiveData.removeSource(dLiveData);

                if (holder.status == DataHolder.Status.SUCCESS) {
                    nextDiscussionsPage++;
                }

                // Pages loaded here go to the separate more LiveData, never straight into the main
                // list.
                moreLastDiscussionsLiveData.setValue(holder);
            }
        });
    }

    public void loadMorePosts() {
        final LiveData<DataHolder<UserLastPosts>> pLiveData = LmsRepository.getInstance(AccountManager.getClientInfo()).getUserLastPosts(AccountManager.getInstance().getToken(), userId, nextPostsPage);
        morePostsSource = pLiveData;
        moreLastPostsLiveData.addSource(pLiveData, new Observer<DataHolder<UserLastPosts>>() {
            @Override
            public void onChanged(@Nullable DataHolder<UserLastPosts> holder) {
                if (holder.status != DataHolder.Status.LOADING)
                    moreLastPostsLiveData.removeSource(pLiveData);

                if (holder.status == DataHolder.Status.SUCCESS) {
                    nextPostsPage++;
                }

                moreLastPostsLiveData.setValue(holder);
            }
        });
    }

    public void refreshDiscussions(final boolean init) {
        // Clearing the extra page first means observers of the more LiveData see null for the
        // whole refresh.
        moreLastDiscussionsLiveData.setValue(null);

        final LiveData<DataHolder<UserLastDiscussions>> dLiveData = LmsRepository.getInstance(AccountManager.getClientInfo()).getUserLastDiscussions(AccountManager.getInstance().getToken(), userId, 0);
        lastDiscussionsLiveData.addSource(dLiveData, new Observer<DataHolder<UserLastDiscussions>>() {
            @Override
            public void onChanged(@Nullable DataHolder<UserLastDiscussions> holder) {
                DataHolder<UserLastDiscussions> result;
                // Unlike init, the value is rebuilt per status so the list already shown stays in
                // the holder while loading or after a failure.
                switch (holder.status) {
                    case SUCCESS:
                        profileInfo.id = holder.data.getResult().getId();
                        profileInfo.firstName = holder.data.getResult().getFirstname();
                        profileInfo.lastName = holder.data.getResult().getLastname();
                        profileInfo.position = holder.data.getResult().getPosition();
                        profileInfo.avatar = holder.data.getResult().getImage();
                        totalDiscussionsCount = holder.data.getResult().getDiscussionsCount();

                        lastDiscussionsLiveData.setValue(holder);
                        lastDiscussionsLiveData.removeSource(dLiveData);

                        // A refresh replaces the list with page 0, so the next page to request is
                        // reset to 1 rather than incremented, and a page still on its way for the
                        // old list is dropped.
                        nextDiscussionsPage = 1;
                        if (moreDiscussionsSource != null)
                            moreLastDiscussionsLiveData.removeSource(moreDiscussionsSource);
                        // The init flag decides whether this refresh may publish the profile, and
                        // then only once the posts total is known.
                        if(init && totalPostsCount != null)
                            profileInfoLiveData.setValue(profileInfo);
                        break;
                    case LOADING:
                        // Wraps the previous list in a LOADING holder; getValue() must be non-null
                        // here, so a refresh is valid only after init has published at least one
                        // value.
                        result = DataHolder.loading(lastDiscussionsLiveData.getValue().data);
                        lastDiscussionsLiveData.setValue(result);
                        break;
                    case ERROR:
                        // A failed refresh keeps the old list alongside the error and detaches the
                        // source; counters and totals stay as they were.
                        result = DataHolder.error(holder.error, lastDiscussionsLiveData.getValue().data);
                        lastDiscussionsLiveData.setValue(result);
                        lastDiscussionsLiveData.removeSource(dLiveData);
                        break;
                }
            }
        });
    }

    public void refreshPosts(final boolean init) {
        moreLastPostsLiveData.setValue(null);

        final LiveData<DataHolder<UserLastPosts>> pLiveData = LmsRepository.getInstance(AccountManager.getClientInfo()).getUserLastPosts(AccountManager.getInstance().getToken(), userId, 0);
        lastPostsLiveData.addSource(pLiveData, new Observer<DataHolder<UserLastPosts>>() {
            @Override
            public void onChanged(@Nullable DataHolder<UserLastPosts> holder) {
                DataHolder<UserLastPosts> result;
                switch (holder.status) {
                    case SUCCESS:
                        // Only the posts total changes; profile details stay as the discussions
                        // response left them.
                        totalPostsCount = holder.data.getResult().getPostsCount();

                        lastPostsLiveData.setValue(holder);
                        lastPostsLiveData.removeSource(pLiveData);

                        // Page 0 was just loaded, so the next page is 1, and detaching the pending
                        // extra page also keeps its reply from moving this counter past 1.
                        nextPostsPage = 1;
                        if (morePostsSource != null)
                            moreLastPostsLiveData.removeSource(morePostsSource);
                        if(init && totalDiscussionsCount != null)
                            profileInfoLiveData.setValue(profileInfo);
                        break;
                    case LOADING:
                        // Keeps the current posts in the LOADING holder; as with discussions, a
                        // value must already be published.
                        result = DataHolder.loading(lastPostsLiveData.getValue().data);
                        lastPostsLiveData.setValue(result);
                        break;
                    case ERROR:
                        result = DataHolder.error(holder.error, lastPostsLiveData.getValue().data);
                        lastPostsLiveData.setValue(result);
                        lastPostsLiveData.removeSource(pLiveData);
                        break;
                }
            }
        });
    }

    public void addDiscussionsToMainList(List<LastDiscussion> data) {
        // Appends in place to the list inside the current main value without calling setValue, so
        // observers of the main LiveData are not notified; it needs a successful main value with
        // data. Resetting the more LiveData to null means an observer attaching later receives
        // null instead of the page already merged.
        lastDiscussionsLiveData.getValue().data.getResult().getLastDiscussions().addAll(data);
        moreLastDiscussionsLiveData.setValue(null);
    }

    public void addPostsToMainList(List<LastPost> data) {
        // Same in-place append for posts, with the same precondition on the main value and the
        // same reset of the more LiveData.
        lastPostsLiveData.getValue().data.getResult().getLastPosts().addAll(data);
        moreLastPostsLiveData.setValue(null);
    }

    public MediatorLiveData<DataHolder<UserLastDiscussions>> getLastDiscussionsLiveData() {
        return lastDiscussionsLiveData;
    }

    public MediatorLiveData<DataHolder<UserLastPosts>> getLastPostsLiveData() {
        return lastPostsLiveData;
    }

    public MediatorLiveData<DataHolder<UserLastDiscussions>> getMoreLastDiscussionsLiveData() {
        return moreLastDiscussionsLiveData;
    }

    public MediatorLiveData<DataHolder<UserLastPosts>> getMoreLastPostsLiveData() {
        return moreLastPostsLiveData;
    }

    public MutableLiveData<ProfileInfo> getProfileInfoLiveData() {
        return profileInfoLiveData;
    }

    /**
     * Null until page 0 of discussions has loaded successfully.
     */
    public Integer getTotalDiscussionsCount() {
        return totalDiscussionsCount;
    }

    public Integer getTotalPostsCount() {
        return totalPostsCount;
    }

    /**
     * Fields copied from the discussions response; the posts response never writes to them.
     */
    public static class ProfileInfo {
        public int id;
        public String firstName;
        public String lastName;
        public String position;
        public String avatar;
    }
}
