/*
 * ListView subclass that adds no behaviour, only the two-argument constructor that layout
 * inflation calls.
 */
package ru.edu.velmetia.mtimobile.customviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * ListView of the learnbooks list. LearnbooksListAdapter passes it as the parent when it rebinds
 * a row.
 */
public class LoaderListView extends ListView {

    public LoaderListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
