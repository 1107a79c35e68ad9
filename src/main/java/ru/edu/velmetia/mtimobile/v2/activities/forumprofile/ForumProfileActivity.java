/*
 * Shows a forum user's profile: a header with photo, name and position, and two tabs for that
 * user's comments and topics. onCreate reads the profile id from the launching intent, subscribes
 * to three LiveData streams of ForumProfileViewModel, and only then calls init(profileId) to start
 * loading. The discussions and posts observers each set a ready flag, and the LoadingView is
 * replaced by the content only once both flags are true. An error in either list hides the content
 * again and offers a retry that reloads both lists. When the profile is the signed-in user's own,
 * the toolbar gets a settings item and every resume reloads the account photo.
 */
package ru.edu.velmetia.mtimobile.v2.activities.forumprofile;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import ru.edu.velmetia.mtimobile.AccountManager;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.other.PicassoRoundedTransformation;
import ru.edu.velmetia.mtimobile.v2.ApiErrorHandler;
import ru.edu.velmetia.mtimobile.v2.BaseActivity;
import ru.edu.velmetia.mtimobile.v2.activities.profilesettings.ProfileSettingsActivity;
import ru.edu.velmetia.mtimobile.v2.arch.DataHolder;
import ru.edu.velmetia.mtimobile.v2.customviews.LoadingView;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userlastdiscussions.UserLastDiscussions;
import ru.edu.velmetia.mtimobile.v2.model.pojo.userlastposts.UserLastPosts;

public class ForumProfileActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra key written by start() and read in onCreate; a missing extra reads as profile
     * id 0.
     */
    private static final String ARG_PROFILE_ID = "arg_profile_id";

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private LinearLayout appBarContent;
    private LinearLayout contentLayout;
    private LoadingView loadingView;
    private ImageView profilePhoto;
    private TextView profilePosition;
    private TextView profileName;
    private AppBarLayout appBarLayout;

    private ForumProfileViewModel forumProfileViewModel;
    /**
     * Set only by the two list observers. initInterface shows the content when both flags are
     * true, because the two lists load independently and either may arrive first.
     */
    private boolean discussionsReady = false;
    private boolean postsReady = false;

    /**
     * Stays 0 when the extra was absent. onResume and onCreateOptionsMenu treat 0 as never being
     * the signed-in user's profile.
     */
    private int profileId;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forum_profile);

        Intent intent = getIntent();
        if (intent == null) {
            finish();
        }

        profileId = intent.getIntExtra(ARG_PROFILE_ID, 0);

        setSupportActionBar(((Toolbar) findViewById(R.id.toolbar)));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("");

        contentLayout = findViewById(R.id.content);
        loadingView = findViewById(R.id.loading_view);
        profilePhoto = findViewById(R.id.photo);
        profileName = findViewById(R.id.profile_name);
        profilePosition = findViewById(R.id.profile_position);
        tabLayout = findViewById(R.id.tabs);
        appBarContent = findViewById(R.id.app_bar_content);
        appBarLayout = findViewById(R.id.appbar);
        viewPager = findViewById(R.id.view_pager);

        // ViewModelProviders returns the same ForumProfileViewModel to a recreated activity after
        // rotation. Its LiveData then re-delivers the last value to the new observers registered
        // below.
        forumProfileViewModel = ViewModelProviders.of(this).get(ForumProfileViewModel.class);

        // Header content and tabs stay hidden until initInterface finds both lists ready.
        appBarContent.setVisibility(View.GONE);
        tabLayout.setVisibility(View.GONE);

        // The LoadingView button serves as the retry action after an error and is routed to
        // onClick.
        loadingView.setOnButtonClickListener(this);

        forumProfileViewModel.getLastDiscussionsLiveData().observe(this, new Observer<DataHolder<UserLastDiscussions>>() {
            @Override
            public void onChanged(@Nullable DataHolder<UserLastDiscussions> userLastDiscussionsDataHolder) {
                // Если данные еще не загружены
                if (userLastDiscussionsDataHolder.data == null) {
                    // Status is checked only when no data is present. A holder that already
                    // carries data counts as ready whatever its status. For example, a LOADING
                    // holder that still holds the previous list keeps the content visible.
                    switch (userLastDiscussionsDataHolder.status) {
                        case LOADING:
                            // Clearing the flag stops a SUCCESS from the posts observer alone from
                            // showing the content while discussions are still loading.
                            discussionsReady = false;
                            contentLayout.setVisibility(View.GONE);
                            loadingView.setVisibility(View.VISIBLE);
                            loadingView.showLoading();
                            break;

                        case ERROR:
                            discussionsReady = false;
                            contentLayout.setVisibility(View.GONE);
                            loadingView.setVisibility(View.VISIBLE);
                            loadingView.showError(ApiErrorHandler.getMessageForError(ForumProfileActivity.this, userLastDiscussionsDataHolder.error));
                            // The error message is shown first. For VALIDATION_AUTH_REQUIRED the
                            // auth screen is then started and the task cleared; for any other
                            // error this call does nothing.
                            ApiErrorHandler.setAuthRedirect(ForumProfileActivity.this, userLastDiscussionsDataHolder.error);
                            break;

                        case SUCCESS:
                            discussionsReady = true;
                            // Passes both flags. If posts are still loading, this call changes
                            // nothing, and the posts observer's own SUCCESS later shows the
                            // screen.
                            initInterface(discussionsReady, postsReady);
                            break;
                    }
                // Иначе
                } else {
                    discussionsReady = true;
                    initInterface(discussionsReady, postsReady);
                }
            }
        });

        forumProfileViewModel.getLastPostsLiveData().observe(this, new Observer<DataHolder<UserLastPosts>>() {
            @Override
            public void onChanged(@Nullable DataHolder<UserLastPosts> userLastPostsDataHolder) {
// Если данные еще не загружены
                if (userLastPostsDataHolder.data == null) {
                    // Mirrors the discussions observer, using postsReady. A LOADING or ERROR from
                    // either observer hides the content even when the other list is already ready.
                    switch (userLastPostsDataHolder.status) {
                        case LOADING:
                            postsReady = false;
                            contentLayout.setVisibility(View.GONE);
                            loadingView.setVisibility(View.VISIBLE);
                            loadingView.showLoading();
                            break;

                        case ERROR:
                            postsReady = false;
                            contentLayout.setVisibility(View.GONE);
                            loadingView.setVisibility(View.VISIBLE);
                            loadingView.showError(ApiErrorHandler.getMessageForError(ForumProfileActivity.this, userLastPostsDataHolder.error));
                            ApiErrorHandler.setAuthRedirect(ForumProfileActivity.this, userLastPostsDataHolder.error);
                            break;

                        case SUCCESS:
                            postsReady = true;
                            initInterface(discussionsReady, postsReady);
                            break;
                    }
                    // Иначе
                } else {
                    postsReady = true;
                    initInterface(discussionsReady, postsReady);
                }
            }
        });

        forumProfileViewModel.getProfileInfoLiveData().observe(this, new Observer<ForumProfileViewModel.ProfileInfo>() {
            @Override
            public void onChanged(@Nullable ForumProfileViewModel.ProfileInfo profileInfo) {

                // The avatar URL decides both the image and whether the photo view is shown at
                // all. A null or empty URL hides the view.
                if (profileInfo.avatar != null && !profileInfo.avatar.isEmpty()) {
                    profilePhoto.setVisibility(View.VISIBLE);
                    Picasso.with(ForumProfileActivity.this)
                            .load(profileInfo.avatar)
                            .stableKey(profileInfo.avatar + "ProfileWhiteKey")
                            .transform(new PicassoRoundedTransformation("#ffffff", PicassoRoundedTransformation.STROKE_WIDTH))
                            .into(profilePhoto);
                } else {
                    profilePhoto.setVisibility(View.GONE);
                }

                profileName.setText(profileInfo.firstName + " " + profileInfo.lastName);

                if (profileInfo.position != null && !profileInfo.position.isEmpty()) {
                    profilePosition.setVisibility(View.VISIBLE);
                    profilePosition.setText(profileInfo.position);
                } else {
                    profilePosition.setVisibility(View.GONE);
                }

            }
        });

        forumProfileViewModel.init(profileId);
    }

    /**
     * Runs on every ready transition of either list. Everything outside the adapter check may
     * therefore run several times, such as after a retry.
     */
    private void initInterface(boolean discussionsReady, boolean postsReady) {
        // Когда все необходимые данные получены - отображаем экран
        if (discussionsReady && postsReady) {
            contentLayout.setVisibility(View.VISIBLE);
            loadingView.setVisibility(View.GONE);
            appBarContent.setVisibility(View.VISIBLE);
            tabLayout.setVisibility(View.VISIBLE);

            // Rebuilds the options menu once content is shown. onCreateOptionsMenu then runs again
            // and can add the settings item for one's own profile.
            invalidateOptionsMenu();

            // Если пока еще не установлен адаптер ViewPager
            if (viewPager.getAdapter() == null) {
                ForumProfileViewPagerAdapter adapter = new ForumProfileViewPagerAdapter(getSupportFragmentManager());
                // Insertion order fixes tab order: comments at index 0 and topics at index 1,
                // which the getTabAt calls below rely on.
                adapter.addFragment(new ForumProfilePostsFragment(), getString(R.string.comments));
                adapter.addFragment(new ForumProfileDiscussionsFragment(), getString(R.string.topics));
                viewPager.setAdapter(adapter);

                // setupWithViewPager creates one tab per adapter page. It has to come before
                // getTabAt(0) and getTabAt(1), which would otherwise find no tabs.
                tabLayout.setupWithViewPager(viewPager);
                // Вставляем кастомный Tab Layout вместо стандартного
                // На каждом табе есть название таба и его счетчик из API
                View tabPosts = LayoutInflater.from(this).inflate(R.layout.tab_forum_profile, null);
                TextView tabPostsTitle = tabPosts.findViewById(R.id.tab_title);
                TextView tabPostsCounter = tabPosts.findViewById(R.id.tab_counter);
                tabPostsTitle.setText(getString(R.string.comments));
                // A null total is shown as zero. For example, getTotalPostsCount() returning null
                // gives "(0)", and 12 gives "(12)".
                tabPostsCounter.setText("(" + (forumProfileViewModel.getTotalPostsCount() != null ? forumProfileViewModel.getTotalPostsCount() : 0) + ")");

                View tabDiscussions = LayoutInflater.from(this).inflate(R.layout.tab_forum_profile, null);
                TextView tabDiscussionsTitle = tabDiscussions.findViewById(R.id.tab_title);
                TextView tabDiscussionsCounter = tabDiscussions.findViewById(R.id.tab_counter);
                tabDiscussionsTitle.setText(getString(R.string.topics));
                tabDiscussionsCounter.setText("(" + (forumProfileViewModel.getTotalDiscussionsCount() != null ? forumProfileViewModel.getTotalDiscussionsCount() : 0) + ")");

                tabLayout.getTabAt(0).setCustomView(tabPosts);
                tabLayout.getTabAt(1).setCustomView(tabDiscussions);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Another user's profile keeps their own photo.
        if (profileId == 0 || profileId != Integer.parseInt(AccountManager.getInstance().getId())) {
            return;
        }
        // On every resume of the user's own profile, including a return from
        // ProfileSettingsActivity, loads the account's image into the header photo and passes it
        // to the tab fragments.
        Picasso.with(this)
                .load(AccountManager.getInstance().getImageUri())
                .stableKey(AccountManager.getInstance().getImageUri() + "ProfileWhiteKey")
                .transform(new PicassoRoundedTransformation("#ffffff", PicassoRoundedTransformation.STROKE_WIDTH))
                .into(profilePhoto);
        // The adapter exists only after initInterface has run with both lists ready. Before that
        // there are no fragments to pass the avatar to.
        if (viewPager.getAdapter() != null) {
            ((ForumProfileViewPagerAdapter) viewPager.getAdapter()).refreshUserAvatar(AccountManager.getInstance().getImageUri());
        }
    }

    @Override
    public void onClick(View view) {
        // Повторная загрузка данных после ошибки
        forumProfileViewModel.refreshDiscussions(true);
        // Both lists are reloaded even when only one of them failed, so each observer goes through
        // its flag logic again.
        forumProfileViewModel.refreshPosts(true);
    }

    /**
     * Public entry point that scrolls the collapsing header fully back into view, with animation.
     */
    public void expandAppBarLayout() {
        appBarLayout.setExpanded(true, true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Id 0 is excluded first because it means the extra was missing; the comparison parses the
        // signed-in account id as an int. Both branches return true, so the menu is still
        // displayed on others' profiles, just without the settings item.
        if (profileId != 0 && profileId == Integer.parseInt(AccountManager.getInstance().getId())) {
            getMenuInflater().inflate(R.menu.toolbar_forum_profile, menu);
            return true;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                onBackPressed();
                break;
            }
            case R.id.action_profile_settings: {
                startActivity(new Intent(this, ProfileSettingsActivity.class));
                break;
            }
        }
        return false;
    }

    /**
     * Stores profileId under the same key onCreate reads, so this is the entry point that sets up
     * the screen correctly.
     */
    public static void start(Context context, int profileId) {
        Intent intent = new Intent(context, ForumProfileActivity.class);
        intent.putExtra(ARG_PROFILE_ID, profileId);
        context.startActivity(intent);
    }
}
