/*
 * Builds a slide view from the slide_4 layout. It inflates the layout, loads a regular and a bold
 * font from the app's assets, and styles the title in bold and the body text in regular.
 */
package ru.edu.velmetia.mtimobile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PresentationFragment4 extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // Passing false lets the fragment host attach the view, while the container still supplies
        // its layout parameters. The cast requires the layout root to be a ViewGroup.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_presentation_slide_4, container, false);

        // getActivity() is non-null here because onCreateView runs while the fragment is attached.
        // Both fonts are read from assets each time the view is created.
        final Typeface tfRegular = Typeface.createFromAsset(this.getActivity().getAssets(), "gotham_pro_regular.ttf");

        final Typeface tfBold = Typeface.createFromAsset(this.getActivity().getAssets(), "gotham_pro_bold.ttf");

        final TextView slideTitle = (TextView) view.findViewById(R.id.slide_title);
        slideTitle.setTypeface(tfBold);

        final TextView slideText = (TextView) view.findViewById(R.id.slide_text);
        slideText.setTypeface(tfRegular);

        return view;
    }
}
