/*
 * Inflates the first intro slide, giving its title the bold font and its body the regular font
 * with four bold character ranges.
 */
package ru.edu.velmetia.mtimobile;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ru.edu.velmetia.mtimobile.other.CustomTypefaceSpan;

public class PresentationFragment1 extends Fragment {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_presentation_slide_1, container, false);

        // Both fonts are loaded from asset files each time the view is created.
        Typeface gothamProRegular = Typeface.createFromAsset(getActivity().getAssets(), "gotham_pro_regular.ttf");
        Typeface gothamProBold = Typeface.createFromAsset(getActivity().getAssets(), "gotham_pro_bold.ttf");

        TextView title = (TextView) rootView.findViewById(R.id.slide_title);
        title.setTypeface(gothamProBold);

        TextView text = (TextView) rootView.findViewById(R.id.slide_text);

        // The ranges 0–6, 23–38, 56–62 and 109–115 count characters in the layout's body text, so
        // editing that text moves the bold words; a text shorter than 115 characters makes setSpan
        // throw.
        SpannableStringBuilder builder = new SpannableStringBuilder(text.getText());
        builder.setSpan(new CustomTypefaceSpan("Gotham Pro", gothamProBold), 0, 6, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new CustomTypefaceSpan("Gotham Pro", gothamProBold), 23, 38, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new CustomTypefaceSpan("Gotham Pro", gothamProBold), 56, 62, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        builder.setSpan(new CustomTypefaceSpan("Gotham Pro", gothamProBold), 109, 115, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        text.setText(builder);

        // The regular font is the base for the whole text; the bold spans override it only inside
        // their ranges.
        text.setTypeface(gothamProRegular);

        return rootView;
    }
}
