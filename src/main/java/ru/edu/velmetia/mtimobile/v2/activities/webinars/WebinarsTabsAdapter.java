package ru.edu.velmetia.mtimobile.v2.activities.webinars;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.HashMap;

/**
 * Вкладки вебинаров: ключ 0 - расписание, 1 - избранное (фрагменты из WebinarsViewModel).
 */
public class WebinarsTabsAdapter extends FragmentPagerAdapter {

    private HashMap<Integer, Fragment> fragments;
    private String[] titles;

    public WebinarsTabsAdapter(FragmentManager fm, HashMap<Integer, Fragment> fragments, String[] titles) {
        super(fm);
        this.fragments = fragments;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
