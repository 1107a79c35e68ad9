/*
 * Creates the view for the slide_5 layout and sets its fonts. The bold asset font goes on the
 * title and the regular one on the body text.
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

public class PresentationFragment5 extends Fragment {
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable final Bundle savedInstanceState) {
        // The layout's parameters come from the container, but with false the view is not attached
        // to it, since the fragment manager adds the returned view itself.
        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.fragment_presentation_slide_5, container, false);

        // The fonts are not cached, so each view recreation, for example after a configuration
        // change, loads both font files again.
        final Typeface tfRegular = Typeface.createFromAsset(this.getActivity().getAssets(), "gotham_pro_regular.ttf");

        final Typeface tfBold = Typeface.createFromAsset(this.getActivity().getAssets(), "gotham_pro_bold.ttf");

        // findViewById returns null when the layout has no such id, which would make setTypeface
        // throw.
        final TextView slideTitle = (TextView) view.findViewById(R.id.slide_title);
        slideTitle.setTypeface(tfBold);

        final TextView slideText = (TextView) view.findViewById(R.id.slide_text);
        slideText.setTypeface(tfRegular);

        return view;
    }
}
