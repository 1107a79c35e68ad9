/*
 * ScrollView that keeps the child tagged sticky visible. When that child has scrolled above the
 * top edge, a copy is drawn pinned to the top; when it lies below the bottom edge, a copy is drawn
 * pinned to the bottom. onLayout and onScrollChanged decide which case holds, and dispatchDraw
 * paints the copy over the content. dispatchTouchEvent shifts touches that land on the copy so
 * they reach the matching point of the real view.
 */
package ru.edu.velmetia.mtimobile.other;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

public class StickyScrollView extends ScrollView {

    public static final String STICKY_TAG = "sticky";

    /**
     * Found by tag anywhere in the child hierarchy on each layout. Its top and bottom are used as
     * offsets in the scrolled content, which holds when it is a direct child of the content
     * layout.
     */
    private View stickyView;
    private boolean isStickingTop = false;
    private boolean isStickingBottom = false;
    private boolean redirectTouchesToStickyView;

    public StickyScrollView(Context context) {
        this(context, null);
    }

    public StickyScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.scrollViewStyle);
    }

    public StickyScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        stickyView = findViewWithTag(STICKY_TAG);
        if (stickyView != null) {
            final int stickyViewBottomOffset = stickyView.getBottom();

            // Computed after layout so the bottom copy shows before any scroll. For example,
            // height 800, scrollY 0 and a sticky bottom of 1200 give true.
            isStickingBottom = getHeight() + getScrollY() < stickyViewBottomOffset;
        }
    }

    /**
     * Walks to the next or previous sibling that is VISIBLE. It returns null past either end,
     * because getChildAt returns null for an out-of-range index.
     */
    private View getSiblingView(View view, boolean next) {
        ViewGroup parent = (ViewGroup) view.getParent();
        View result = parent.getChildAt(parent.indexOfChild(view) + (next ? 1 : -1));
        if (result != null && result.getVisibility() != VISIBLE) {
            result = getSiblingView(result, next);
        }
        return result;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (stickyView != null) {
            final int stickyViewTopOffset = stickyView.getTop();
            final int stickyViewBottomOffset = stickyView.getBottom();

            // Example: height 800 and a sticky view spanning 1100 to 1200. At t 0, 800 < 1200, so
            // the view is pinned to the bottom. At t 1150 it is pinned to the top.
            isStickingTop = t > stickyViewTopOffset;
            isStickingBottom = getHeight() + t < stickyViewBottomOffset;
        }

    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The copy is drawn after the children so it covers the content. The canvas is in content
        // coordinates, so translating by scrollY reaches the visible top, and by height + scrollY
        // - view height reaches the visible bottom.
        super.dispatchDraw(canvas);
        if (stickyView != null) {
            canvas.save();

            if (isStickingTop) {
                canvas.translate(0, getScrollY());
                stickyView.draw(canvas);
            } else if (isStickingBottom) {
                canvas.translate(0, getHeight() + getScrollY() - stickyView.getHeight());
                stickyView.draw(canvas);
            }

            canvas.restore();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // A touch qualifies only when it falls on the pinned copy: a strip of the sticky view's
        // height at the top or at the bottom of this view.
        final boolean correctAxis = stickyView != null && (isStickingTop ? ev.getY() < stickyView.getHeight()
                : (isStickingBottom && ev.getY() > getHeight() - stickyView.getHeight()));

        if (correctAxis) {
            if (isStickingTop) {
                int scrollY = getScrollY();
                int stickyTop = stickyView.getTop();
                // Offsetting by stickyTop - scrollY moves the touch onto the real view. After
                // ScrollView adds scrollY, a touch at y lands at stickyTop + y in the content.
                int deltaTop = scrollY - stickyTop;
                float x = 0;
                int times = -1;

                ev.offsetLocation(x, times * deltaTop);
            } else if (isStickingBottom) {
                int stickyTop = stickyView.getTop();
                int scrollY = getScrollY();
                int scrollMaxY = getHeight();
                int stickyHeight = stickyView.getHeight();

                // The same mapping for the bottom copy: a touch d pixels below the copy's top, at
                // height - stickyHeight + d, ends at stickyTop + d in the content.
                int deltaBottom = stickyTop - scrollMaxY + stickyHeight - scrollY;
                float x = 0;

                ev.offsetLocation(x, deltaBottom);
            }
        }

        return super.dispatchTouchEvent(ev);
    }
}
