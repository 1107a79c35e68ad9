/*
 * Runs a six-slide intro whose pages come from a fragment pager adapter, with a row of indicator
 * dots, skip, next and finish controls. onCreate builds the dots, attaches the adapter and the
 * page listener, then restores the saved slide. Each page change goes through pageChangeListener,
 * which repaints the dots and swaps skip and next for finish on the last slide. Skip and finish
 * both close the activity, and back steps one slide at a time until slide 0.
 */
package ru.edu.velmetia.mtimobile;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.edu.velmetia.mtimobile.other.ParallaxPagerTransformer;

public class PresentationActivity extends AppCompatActivity {

    /**
     * Bundle key that keeps the visible slide index across recreation.
     */
    private final String CURRENT_SLIDE = "CURRENT_SLIDE";

    /**
     * The adapter's page count; onPageSelected also uses it to find the last slide, index 5.
     */
    private final int SLIDES_COUNT = 6;
    private int currentSlide = 0;

    private ViewPager pager;
    private ScreenSlidePagerAdapter pagerAdapter;
    private LinearLayout pagination;
    private ImageView nextBtn;
    private TextView skipBtn, finishBtn;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentation);

        if (getResources().getBoolean(R.bool.portrait_only)){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        //Restoring state
        if (savedInstanceState != null) {
            // A missing key gives -1, which the check below treats as "don't move the pager".
            currentSlide = savedInstanceState.getInt(CURRENT_SLIDE, -1);
        }

        pager = (ViewPager) findViewById(R.id.pager);
        pagination = (LinearLayout) findViewById(R.id.pager_pagination);
        skipBtn = (TextView) findViewById(R.id.skip);
        finishBtn = (TextView) findViewById(R.id.finish);
        nextBtn = (ImageView) findViewById(R.id.next);

        // Slide 0 is shown first, so finish starts hidden until onPageSelected reaches the last
        // slide.
        finishBtn.setVisibility(View.GONE);
        skipBtn.setOnClickListener(closeClickListener);
        finishBtn.setOnClickListener(closeClickListener);
        nextBtn.setOnClickListener(nextClickListener);

        pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        // The dots are built before the adapter is attached, because onPageSelected looks each one
        // up by child index.
        fillPagination(pagination, pagerAdapter.getCount());
        pager.setAdapter(pagerAdapter);
        // Set before the restoring setCurrentItem, so a restored non-zero slide fires
        // onPageSelected and the dots and buttons match it.
        pager.setOnPageChangeListener(pageChangeListener);
        if (currentSlide >= 0){
            pager.setCurrentItem(currentSlide);
        }
        ParallaxPagerTransformer pt = new ParallaxPagerTransformer(R.id.slide_background, R.id.slide_foreground, R.id.slide_background_helper);
        pt.setSpeed(0.7f);
        // false keeps normal drawing order; the transformer gets the background, foreground and
        // helper view ids of each slide, moving at 0.7.
        pager.setPageTransformer(false, pt);
    }

    @Override
    public void onBackPressed() {
        // On slide 0 back closes the activity; otherwise it animates one slide back, e.g. from 3
        // to 2.
        if (pager.getCurrentItem() == 0) {
            super.onBackPressed();
        } else {
            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
        }
    }

    private View.OnClickListener nextClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // ViewPager limits the index to the adapter range, so on the last slide this doesn't
            // advance.
            pager.setCurrentItem(pager.getCurrentItem() + 1, true);
        }
    };

    private View.OnClickListener closeClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            finish();
        }
    };

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            // Every dot is reset first, so only the current one stays highlighted.
            for (int i = 0; i < pagerAdapter.getCount(); i++) {
                ((ImageView) pagination.getChildAt(i)).setImageResource(R.drawable.background_pager_indicator);
            }

            ((ImageView) pagination.getChildAt(pager.getCurrentItem())).setImageResource(R.drawable.background_pager_indicator_active);

            // Only on the last slide (index 5) are skip and next replaced by finish; other slides
            // show skip and next again.
            if (pager.getCurrentItem() == (SLIDES_COUNT - 1)) {
                skipBtn.setVisibility(View.GONE);
                nextBtn.setVisibility(View.GONE);
                finishBtn.setVisibility(View.VISIBLE);
            } else {
                skipBtn.setVisibility(View.VISIBLE);
                nextBtn.setVisibility(View.VISIBLE);
                finishBtn.setVisibility(View.GONE);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    private void fillPagination(LinearLayout pagination, int slidesCount) {
        ImageView paginationItem;

        for (int i = 0; i < slidesCount; i++) {
            paginationItem = (ImageView) getLayoutInflater().inflate(R.layout.pagination_item, pagination, false);
            // Each dot is tagged with its slide index, and only dot 0 starts active, matching the
            // initial page.
            paginationItem.setTag(i);
            if (i == 0) {
                paginationItem.setImageResource(R.drawable.background_pager_indicator_active);
            }
            pagination.addView(paginationItem);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Read back in onCreate to return to the same slide.
        outState.putInt(CURRENT_SLIDE, pager.getCurrentItem());
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return new PresentationFragment1();
                case 1:
                    return new PresentationFragment2();
                case 2:
                    return new PresentationFragment3();
                case 3:
                    return new PresentationFragment4();
                case 4:
                    return new PresentationFragment5();
                case 5:
                    return new PresentationFragment6();
            }

            // Positions outside 0 to 5 fall back to the sixth slide.
            return new PresentationFragment6();
        }

        @Override
        public int getCount() {
            return SLIDES_COUNT;
        }
    }
}
