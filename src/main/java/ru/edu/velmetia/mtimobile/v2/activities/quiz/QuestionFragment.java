/*
 * Shows one quiz question as a page: the question and each answer are HTML rendered in their own
 * web views, and the page fades in only after all of them report that rendering finished. The
 * question is looked up by page index in the activity-scoped QuizViewModel that QuizActivity also
 * uses, so the arguments carry only the index. A tap on an answer row toggles its radio or
 * checkbox icon, writes the choice to the view model, updates the answered mark on the activity's
 * tab and saves the attempt locally. The toolbar bookmark shows and toggles the question's
 * bookmark flag in the same view model.
 */
package ru.edu.velmetia.mtimobile.v2.activities.quiz;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.NestedScrollView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.utils.FirebaseAnalyticsUtils;
import ru.edu.velmetia.mtimobile.v2.model.pojo.quiz.Answer;
import ru.edu.velmetia.mtimobile.v2.model.pojo.quiz.Question;

public class QuestionFragment extends Fragment implements View.OnLongClickListener, QuizWebView.WebViewRenderObserver, View.OnClickListener {

    /**
     * Key for the page index in the arguments bundle.
     */
    private static final String ARG_QUESTION_NUMBER = "arg_question_number";
    /**
     * Zero-based page index; it selects the question in the view model and the tab in
     * QuizActivity.
     */
    private int position;

    private QuizWebView questionWebView;
    private LinearLayout answersLayout;
    private QuizViewModel quizViewModel;

    /**
     * True when the question allows one choice; this switches the icons to radio buttons and makes
     * a tap on the selected answer do nothing.
     */
    private boolean hasSingleAnswer;
    /**
     * One icon per answer, in display order. Each icon's tag holds its Boolean checked state, and
     * onClick reads these tags rather than asking the view model.
     */
    private List<ImageView> checkImages = new ArrayList<>();

    private NestedScrollView contentLayout;

    /**
     * Number of web views expected to render: the answers plus one for the question, set in
     * onActivityCreated.
     */
    private int webViewsCount = 0;
    /**
     * Counts onRenderFinished calls; the content is revealed when this equals webViewsCount.
     */
    private int webViewsRenderedCount = 0;

    public QuestionFragment() {
    }


    /**
     * QuestionPagerAdapter creates pages through this factory. The position goes into the
     * arguments, so it survives when the system recreates the fragment.
     */
    public static Fragment createFragment(int position) {
        Fragment fragment = new QuestionFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_QUESTION_NUMBER, position);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key falls back to the first question.
            position = getArguments().getInt(ARG_QUESTION_NUMBER, 0);
        }
        setRetainInstance(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_quiz_question, container, false);

        questionWebView = view.findViewById(R.id.question_content);
        answersLayout = view.findViewById(R.id.answers_layout);
        contentLayout = view.findViewById(R.id.question_layout);

        // Content stays hidden until all web views have rendered
        contentLayout.setAlpha(0);

        // A recreated view starts with no answer rows, icons or counted renders. Stale icons would
        // otherwise enter the anyChecked scan, and a leftover render count could never equal
        // webViewsCount again.
        answersLayout.removeAllViews();

        checkImages.clear();
        webViewsRenderedCount = 0;

        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Scoped to the activity, so every page and QuizActivity share one view model and its
        // loaded result.
        quizViewModel = ViewModelProviders.of(getActivity()).get(QuizViewModel.class);
        LayoutInflater inflater =
                (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // With no result, the error is logged and the whole quiz screen closes instead of showing
        // an empty page.
        if (quizViewModel.getResult() != null) {
            Question question = quizViewModel.prepareQuestionForFragment(position);
            // One web view for the question plus one per answer
            webViewsCount = question.getAnswers().size() + 1;
            // Example: three answers give four web views, so the page appears on the fourth render
            // callback.
            hasSingleAnswer = QuizViewModel.hasSingleAnswer(question);

            // A missing or empty question text is replaced by a fallback message, so the web view
            // still has something to render and report.
            if (question.getText() == null || question.getText().isEmpty()) {
                question.setText("Не удалось загрузить вопрос");
            }

            questionWebView.getSettings().setSupportZoom(false);
            questionWebView.getSettings().setJavaScriptEnabled(true);
            questionWebView.setBackgroundColor(Color.TRANSPARENT);
            // The HTML is loaded directly as a string, with no base URL.
            questionWebView.loadDataWithBaseURL(
                    null,
                    question.getText(),
                    "text/html",
                    "UTF-8",
                    null
            );
            questionWebView.setWebChromeClient(new WebChromeClient());
            questionWebView.setOnLongClickListener(this);
            // Registers this fragment so the question's render counts towards webViewsCount.
            questionWebView.setWebViewRenderObserver(this);

            for (Answer answer : question.getAnswers()) {
                View answerView = inflater.inflate(R.layout.list_item_quiz_answer, answersLayout, false);
                // The row tag is the answer's order number; onClick casts it back to int to tell
                // the view model which answer changed.
                answerView.setTag(answer.getOrdernum());

                ImageView checkImage = answerView.findViewById(R.id.answer_image_view);
                // A null selection flag counts as unchecked. From here on, the Boolean tag is the
                // row's live checked state.
                checkImage.setTag(answer.isSelected() != null && answer.isSelected());
                if (hasSingleAnswer) {
                    checkImage.setImageResource((boolean) checkImage.getTag() ? R.drawable.ic_radio_button_checked_black_24dp
                            : R.drawable.ic_radio_button_unchecked_black_24dp);
                } else {
                    checkImage.setImageResource((boolean) checkImage.getTag() ? R.drawable.ic_check_box_black_24dp
                            : R.drawable.ic_check_box_outline_blank_black_24dp);
                }

                QuizWebView answerWebView = answerView.findViewById(R.id.answer_web_view);
                answerWebView.getSettings().setSupportZoom(false);
                answerWebView.getSettings().setJavaScriptEnabled(true);
                answerWebView.setBackgroundColor(Color.TRANSPARENT);
                answerWebView.loadDataWithBaseURL(
                        null,
                        answer.getText(),
                        "text/html",
                        "UTF-8",
                        null
                );
                answerWebView.setWebChromeClient(new WebChromeClient());
                answerWebView.setWebViewRenderObserver(this);

                // The listener is on the whole row, so onClick finds the icon inside the clicked
                // view.
                answerView.setOnClickListener(this);

                checkImages.add(checkImage);
                answersLayout.addView(answerView);

                setHasOptionsMenu(true);
            }
        } else {
            FirebaseAnalyticsUtils.logEventError(getContext(), "result was null");
            getActivity().finish();
        }
    }

    /**
     * Handles a tap on an answer row using the tags set in onActivityCreated. In single-choice
     * mode a tap on the checked answer does nothing, and a tap on another answer clears every icon
     * before checking the tapped one. In multiple-choice mode the tap flips the checkbox. Each
     * change goes to the view model and the tab mark before the attempt is saved.
     */
    @Override
    public void onClick(View v) {
        int answerOrderNum = (int) v.getTag();
        ImageView checkImage = v.findViewById(R.id.answer_image_view);
        boolean isSelected = (boolean) checkImage.getTag();
        if (isSelected) {
            if (hasSingleAnswer) {
                return;
            } else {
                checkImage.setTag(false);
                checkImage.setImageResource(R.drawable.ic_check_box_outline_blank_black_24dp);
                quizViewModel.setAnswerChecked(position, answerOrderNum, false);
                // The tab stays marked only while another answer is still checked.
                boolean anyChecked = false;
                // Example: with answers one and three checked, unchecking three leaves one's tag
                // true, so anyChecked stays true. The tapped icon's tag was already set to false
                // above, so it adds nothing.
                for (ImageView image : checkImages) {
                    anyChecked |= (boolean) image.getTag();
                }
                ((QuizActivity) getActivity()).markQuestionAnswered(position, anyChecked);
            }

        } else {
            if (hasSingleAnswer) {
                // Every icon is cleared, including the tapped one, and then only the tapped one is
                // drawn checked.
                for (ImageView image : checkImages) {
                    image.setTag(false);
                    image.setImageResource(R.drawable.ic_radio_button_unchecked_black_24dp);
                }
                checkImage.setImageResource(R.drawable.ic_radio_button_checked_black_24dp);

            } else {
                checkImage.setImageResource(R.drawable.ic_check_box_black_24dp);
            }

            ((QuizActivity) getActivity()).markQuestionAnswered(position, true);
            // The tag is set after the clearing loop, which would otherwise reset it to false.
            checkImage.setTag(true);
            quizViewModel.setAnswerChecked(position, answerOrderNum, true);
        }

        // Runs after every change, so the saved attempt follows each tap.
        quizViewModel.saveAttemptLocally(getContext());

    }

    /**
     * The bookmark icon mirrors the question's current flag and is redrawn whenever the menu is
     * invalidated.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.toolbar_quiz_question, menu);

        MenuItem bookmarkMenuItem = menu.findItem(R.id.action_bookmark);
        Question question = quizViewModel.getResult().getQuestions().get(position);

        bookmarkMenuItem.setIcon(question.isBookmarked() ? R.drawable.ic_bookmark_black_24dp : R.drawable.ic_bookmark_border_black_24dp);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Bookmark taps are ignored while the quiz is being sent.
        if (item.getItemId() == R.id.action_bookmark && !quizViewModel.isQuizFinishing()) {
            boolean isBookmarked = quizViewModel.getResult().getQuestions().get(position).isBookmarked();
            isBookmarked = !isBookmarked;
            quizViewModel.getResult().getQuestions().get(position).setBookmarked(isBookmarked);

            // Invalidating the menu reruns onCreateOptionsMenu, which redraws the icon from the
            // flag just flipped.
            getActivity().invalidateOptionsMenu();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fades the content from the alpha of 0 set in onCreateView up to fully visible.
     */
    private void showContent() {
        contentLayout.animate().alpha(1);
    }

    /**
     * The observer is cleared first, so a later render of the same web view is not counted again.
     * With two answers, webViewsCount is 3 and the third call shows the content.
     */
    @Override
    public void onRenderFinished(QuizWebView wv) {
        wv.clearWevViewRenderObserver();

        webViewsRenderedCount++;
        if (webViewsCount == webViewsRenderedCount) {
            showContent();
        }

    }

    /**
     * Returns false so the long click is not consumed and default handling still applies.
     */
    @Override
    public boolean onLongClick(View v) {
        return false;
    }
}
