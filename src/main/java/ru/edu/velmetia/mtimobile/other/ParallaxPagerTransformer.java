/*
 * Shifts up to three child views of each ViewPager page sideways by fractions of the page's own
 * swipe, which produces a parallax effect. The views are looked up by the ids given to the
 * constructor on every transformPage call. Any id not found in the page is skipped.
 */
package ru.edu.velmetia.mtimobile.other;

import android.annotation.TargetApi;
import android.os.Build;
import android.support.v4.view.ViewPager;
import android.view.View;

public class ParallaxPagerTransformer implements ViewPager.PageTransformer {

    private int background;
    private int backgroundHelper;
    private int foreground;
    /**
     * Fraction of its own width that a view moves per page of swipe. The foreground and helper
     * views move at speed / 1.3.
     */
    private float speed = 0.2f;

    public ParallaxPagerTransformer(int background, int foreground, int backgroundHelper) {
        this.background = background;
        this.foreground = foreground;
        this.backgroundHelper = backgroundHelper;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void transformPage(View view, float position) {

        View backgroundView = view.findViewById(background);
        View foregroundView = view.findViewById(foreground);
        View backgroundHelperView = view.findViewById(backgroundHelper);

        if (backgroundView != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            // Only pages partly on screen, with position strictly between -1 and 1, are shifted.
            // Example: width 1000, position 0.5 and speed 0.2 give translationX -100 for the
            // background and about -76.9 for the foreground.
            if (position > -1 && position < 1) {
                float width = backgroundView.getWidth();
                backgroundView.setTranslationX(-(width * position * speed));
            }
        }

        if (foregroundView != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            if (position > -1 && position < 1) {
                float width = foregroundView.getWidth();
                foregroundView.setTranslationX(-(width * position * (speed / 1.3f)));
            }
        }

        if (backgroundHelperView != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB) {
            if (position > -1 && position < 1) {
                float width = backgroundHelperView.getWidth();
                backgroundHelperView.setTranslationX(-(position * width * (speed / 1.3f)));
            }
        }
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }
}
