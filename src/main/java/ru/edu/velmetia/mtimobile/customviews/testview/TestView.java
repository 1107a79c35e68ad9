/*
 * A vertical view that renders a quiz question and its answer choices as HTML in WebViews, with a
 * tappable radio or checkbox icon for each answer. setData stores the data, hides the view and
 * rebuilds the rows through updateView. Each WebView reports its first finished load to a shared
 * TestViewLoadCallback whose count is one question plus one per answer, and when that count is
 * reached the view fades back in. Taps edit _answersChecksArrayList, which is kept index-aligned
 * with the answer rows, and updateAnswersChecks repaints every icon from it.
 */
package ru.edu.velmetia.mtimobile.customviews.testview;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;

import ru.edu.velmetia.mtimobile.R;

public class TestView extends LinearLayout {
    private String _questionString;
    private ArrayList<String> _answersArrayList;
    /**
     * One flag per answer, in the same order as _answersArrayList and the rows in
     * _answersContainer; updateAnswersChecks indexes it by row position.
     */
    private ArrayList<Boolean> _answersChecksArrayList;
    private boolean _isMultiSelectable = false;
    private LinearLayout _answersContainer;
    private WebView _questionWebView;

    /**
     * Created anew whenever answers are given, and handed to every CustomWebViewClient made in
     * updateView.
     */
    private TestViewLoadCallback _loadCallback;
    private LayoutInflater inflater;

    public TestView(Context context) {
        super(context);
        _questionString = "";

        initView();
    }

    public TestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _questionString = "";

        initView();
    }

    /**
     * Hides the view, stores the data and rebuilds the rows. The view reappears showDelayInMillis
     * after the question and all answers have loaded. A null answer list leaves the previous
     * answers, selection and load callback in place; with none set before, it counts as empty.
     */
    public void setData(boolean isMultiSelectable, String questionString, ArrayList<String> answersArrayList, final long showDelayInMillis) {
        // Alpha is used from API 12 up so the view can later fade in with animate(); older
        // versions only toggle visibility.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
            this.setAlpha(0.0f);
        } else {
            this.setVisibility(View.INVISIBLE);
        }

        _isMultiSelectable = isMultiSelectable;
        _questionString = questionString;

        // Only the very first null call becomes an empty list, and it still runs the block below
        // so a callback exists for the question load.
        if (answersArrayList == null && _answersArrayList == null) {
            answersArrayList = new ArrayList<>();
        }
        if (answersArrayList != null) {
            _answersArrayList = new ArrayList<>(answersArrayList);
            _answersChecksArrayList = new ArrayList<>();
            for (int i = 0; i < _answersArrayList.size(); i++) {
                _answersChecksArrayList.add(false);
            }
            // One load is expected per WebView: with 3 answers the count is 4, so onLoad runs
            // after the question and all three answers finish.
            _loadCallback = new TestViewLoadCallback(answersArrayList.size() + 1) {
                @Override
                public void onLoad() {
                    // Reveals after the delay, using animate() from API 12 up to match how the
                    // view was hidden above.
                    TestView.this.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB_MR1) {
                                animate().alpha(1.0f);
                            } else {
                                TestView.this.setVisibility(View.VISIBLE);
                            }
                        }
                    }, showDelayInMillis);
                }

                @Override
                public void onError() {
                    // Errors are only logged and do not count towards the load total.
                    Log.e(getClass().getSimpleName(), "onError");
                }
            };
        }

        updateView();
    }

    public void setSelected(ArrayList<Boolean> selected) {
        // The copy must hold at least as many entries as there are answer rows, since
        // updateAnswersChecks reads one entry per row.
        _answersChecksArrayList = new ArrayList<>(selected);
        updateAnswersChecks();
    }

    public ArrayList<Boolean> getSelected() {
        // Returns the internal list itself, so the caller sees later taps and any change it makes
        // alters the stored selection.
        return _answersChecksArrayList;
    }

    private void initView() {
        inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with this as root attaches the layout as a child of this LinearLayout, so the
        // lookups below search within it.
        View testView = inflater.inflate(R.layout.test_view, this);

        _questionWebView = (WebView) testView.findViewById(R.id.question_web_view);
        _answersContainer = (LinearLayout) testView.findViewById(R.id.answers_linear_layout);
    }

    private void updateView() {
        _answersContainer.removeAllViews();

        _questionWebView.getSettings().setSupportZoom(false);
        _questionWebView.getSettings().setJavaScriptEnabled(true);
        _questionWebView.setBackgroundColor(Color.TRANSPARENT);
        _questionWebView.loadDataWithBaseURL(null, _questionString, "text/html", "UTF-8", null);
        // Each WebView gets its own client, so the once-only isFinished flag is tracked per
        // WebView while all of them share one counter.
        _questionWebView.setWebViewClient(new CustomWebViewClient(_loadCallback));
        _questionWebView.setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Consuming long clicks keeps the WebView from running its own long-press
                // handling.
                return true;
            }
        });

        for (int i = 0; i < _answersArrayList.size(); i++) {
            View linearLayoutAnswer = inflater.inflate(R.layout.test_list_item, _answersContainer, false);
            // The row position is stored as the tag and read back by the click listener to find
            // which answer was tapped.
            linearLayoutAnswer.setTag(i);

            ImageView answerImageView = (ImageView) linearLayoutAnswer.findViewById(R.id.answer_image_view);
            answerImageView.setTag(false);
            // Multi-select rows start with an empty checkbox; single-select rows keep the icon
            // from the item layout until updateAnswersChecks runs.
            if (_isMultiSelectable) {
                answerImageView.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
            }

            WebView answerWebView = (WebView) linearLayoutAnswer.findViewById(R.id.answer_web_view);
            answerWebView.getSettings().setSupportZoom(false);
            answerWebView.getSettings().setJavaScriptEnabled(true);
            answerWebView.setBackgroundColor(Color.TRANSPARENT);
            answerWebView.loadDataWithBaseURL(null, _answersArrayList.get(i), "text/html", "UTF-8", null);
            answerWebView.setWebViewClient(new CustomWebViewClient(_loadCallback));

            linearLayoutAnswer.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    int itemPosition = (int) v.getTag();

                    // Single-select: tapping the checked answer does nothing, so a radio choice
                    // can only change, never clear. Multi-select toggles the flag.
                    if (_answersChecksArrayList.get(itemPosition)) {
                        if (_isMultiSelectable) {
                            _answersChecksArrayList.set(itemPosition, false);
                        } else {
                            return;
                        }
                    } else {
                        if (_isMultiSelectable) {
                            _answersChecksArrayList.set(itemPosition, true);
                        } else {
                            // Clears every flag before checking the tapped one, e.g. [true, false,
                            // false] after tapping row 2 becomes [false, false, true].
                            for (int i = 0; i < _answersChecksArrayList.size(); i++) {
                                _answersChecksArrayList.set(i, false);
                            }
                            _answersChecksArrayList.set(itemPosition, true);
                        }
                    }

                    updateAnswersChecks();
                }
            });

            _answersContainer.addView(linearLayoutAnswer);
        }
    }

    private void updateAnswersChecks() {
        int count = _answersContainer.getChildCount();

        // Child index equals answer index because rows were added in list order.
        for (int i = 0; i < count; i++) {
            View linearLayoutAnswer = _answersContainer.getChildAt(i);
            ImageView answerImageView = (ImageView) linearLayoutAnswer.findViewById(R.id.answer_image_view);

            if (_answersChecksArrayList.get(i)) {
                answerImageView.setImageResource(_isMultiSelectable ? R.drawable.ic_check_box_black_24dp : R.drawable.ic_radio_button_checked_black_24dp);
            } else {
                answerImageView.setImageResource(_isMultiSelectable ? R.drawable.ic_check_box_outline_blank_black_24dp : R.drawable.ic_radio_button_unchecked_black_24dp);
            }
        }
    }

    private class CustomWebViewClient extends WebViewClient {
        private TestViewLoadCallback _innerLoadCallback;
        private boolean isFinished = false;

        public CustomWebViewClient(TestViewLoadCallback loadCallback) {
            this._innerLoadCallback = loadCallback;
        }


        @Override
        public void onPageFinished(WebView view, String url) {
            if (_innerLoadCallback != null && !isFinished) {
                // Each WebView counts as loaded only once
                isFinished = true;
                _innerLoadCallback.readySingle();
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Unlike onPageFinished, errors are not limited to one report, so a single WebView can
            // call onError several times.
            if (_innerLoadCallback != null) {
                _innerLoadCallback.onError();
            }
        }
    }
}
