/*
 * A RelativeLayout that takes every touch event for itself, so none of its child views ever
 * receives one.
 */
package ru.edu.velmetia.mtimobile.customviews.testview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class RelativeLayoutIgonresWebVIew extends RelativeLayout {
    public RelativeLayoutIgonresWebVIew(Context context) {
        super(context);
    }

    public RelativeLayoutIgonresWebVIew(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returning true from the first down event on sends each gesture to this layout's own
     * onTouchEvent instead of dispatching it to a child.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // Игнорируем события нажатия, которые попадают на View расположенные под данным RelativeLayout
        return true;
    }
}
