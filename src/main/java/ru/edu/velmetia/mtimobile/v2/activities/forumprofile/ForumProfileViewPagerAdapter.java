package ru.edu.velmetia.mtimobile.v2.activities.forumprofile;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Tabs of the forum profile, in the order they are added: posts, then discussions.
 */
public class ForumProfileViewPagerAdapter extends FragmentPagerAdapter {

    private final List<Fragment> fragmentList = new ArrayList<>();
    private final List<String> titleList = new ArrayList<>();

    public ForumProfileViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return fragmentList.get(position);
    }

    @Override
    public int getCount() {
        return fragmentList.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titleList.get(position);
    }

    public void addFragment(Fragment fragment, String title) {
        fragmentList.add(fragment);
        titleList.add(title);
    }

    /**
     * Passes the new avatar on to both tab fragments.
     */
    public void refreshUserAvatar(String avatarUrl) {
        for (Fragment fragment : fragmentList) {
            if (fragment instanceof ForumProfilePostsFragment) {
                ((ForumProfilePostsFragment) fragment).refreshUserAvatar(avatarUrl);
            } else if (fragment instanceof ForumProfileDiscussionsFragment) {
                ((ForumProfileDiscussionsFragment) fragment).refreshUserAvatar(avatarUrl);
            }
        }
    }
}
