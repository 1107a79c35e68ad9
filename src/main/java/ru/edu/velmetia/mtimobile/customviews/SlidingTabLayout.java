/*
 * Builds one tab per page of a QuestionPagerAdapter in a LinearLayout inside this scroll view, and
 * keeps the selected tab and the pager's page in step both ways. setCustomTabView must come before
 * setViewPager, which inflates the tabs at once from the stored ids. The pager must already have
 * its adapter. A tab click moves the pager, and the page change listener then selects and centres
 * the tab.
 */
package ru.edu.velmetia.mtimobile.customviews;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.edu.velmetia.mtimobile.v2.activities.quiz.QuestionPagerAdapter;

/**
 * Horizontally scrolling strip of tabs over a ViewPager, one tab per page, titled from the
 * adapter's getPageTitle. The tab of the current page is selected; a tab of an answered question
 * is activated.
 */
public class SlidingTabLayout extends HorizontalScrollView {
    /**
     * Both ids are 0 until setCustomTabView is called; inflating layout 0 throws.
     */
    private int tabViewLayoutId;
    private int tabViewTextViewId;

    private ViewPager viewPager;
    private final LinearLayout tabStrip;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);

        tabStrip = new LinearLayout(context);
        // The strip is the only child, as a HorizontalScrollView holds just one.
        addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    /**
     * Each tab is inflated from layoutResId, and its title goes into the TextView textViewId.
     */
    public void setCustomTabView(int layoutResId, int textViewId) {
        tabViewLayoutId = layoutResId;
        tabViewTextViewId = textViewId;
    }

    public void setViewPager(ViewPager viewPager) {
        this.viewPager = viewPager;
        viewPager.addOnPageChangeListener(pageChangeListener);
        populateTabStrip();
    }

    public void setTabQuestionAnswered(int position, boolean answered) {
        // position is both the page index and the tab index; a position with no tab makes
        // getChildAt return null and this call throw.
        tabStrip.getChildAt(position).setActivated(answered);
    }

    private void populateTabStrip() {
        // Any other adapter type fails this cast with ClassCastException.
        QuestionPagerAdapter adapter = (QuestionPagerAdapter) viewPager.getAdapter();
        LayoutInflater inflater = LayoutInflater.from(getContext());

        for (int i = 0; i < adapter.getCount(); i++) {
            // Passing the strip with attach false gives the tab the strip's layout params; addView
            // below attaches it.
            View tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
            TextView tabTitleView = tabView.findViewById(tabViewTextViewId);
            tabTitleView.setText(adapter.getPageTitle(i));

            // Answers restored from a saved attempt mark their tabs from the start.
            tabView.setActivated(adapter.isAnswered(i));

            tabView.setOnClickListener(tabClickListener);
            tabStrip.addView(tabView);
        }

        selectTab(viewPager.getCurrentItem());
    }

    private void selectTab(int position) {
        for (int i = 0; i < tabStrip.getChildCount(); i++) {
            tabStrip.getChildAt(i).setSelected(i == position);
        }

        // Keeps the selected tab in the middle of the strip where the strip is wider than the view.
        View selectedTab = tabStrip.getChildAt(position);
        if (selectedTab != null) {
            // Example: a 400 wide view and a tab at left 600, width 100, scroll to 600 - 150 =
            // 450, so the tab sits from 150 to 250 in the view; the scroll view keeps the target
            // inside its scroll range.
            smoothScrollTo(selectedTab.getLeft() - (getWidth() - selectedTab.getWidth()) / 2, 0);
        }
    }

    private final OnClickListener tabClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // The clicked tab's index is its page; setCurrentItem fires onPageSelected, which
            // selects the tab, unless that page is already current.
            viewPager.setCurrentItem(tabStrip.indexOfChild(v));
        }
    };

    private final ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            selectTab(position);
        }
    };
}
