/*
 * Inflates the third intro slide and sets its fonts from bundled assets: the title uses the bold
 * font and the body text the regular font.
 */
package ru.edu.velmetia.mtimobile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class PresentationFragment3 extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_presentation_slide_3, container, false);

        Typeface gothamProRegular = Typeface.createFromAsset(getActivity().getAssets(), "gotham_pro_regular.ttf");
        Typeface gothamProBold = Typeface.createFromAsset(getActivity().getAssets(), "gotham_pro_bold.ttf");

        TextView title = (TextView) rootView.findViewById(R.id.slide_title);
        title.setTypeface(gothamProBold);

        TextView text = (TextView) rootView.findViewById(R.id.slide_text);
        text.setTypeface(gothamProRegular);

        return rootView;
    }
}
