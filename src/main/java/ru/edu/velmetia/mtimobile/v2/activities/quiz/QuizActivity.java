/*
 * Hosts a quiz attempt. QuizViewModel loads the quiz into a folder under the app's external files
 * directory while a loading view shows progress or errors, and the questions are then paged with
 * one QuestionFragment per tab. LiveData in the view model drives the screen: progress chooses
 * between loading, content and error; the completion check opens the send dialog; and the finish
 * result reports the outcome of sending. After a successful send, the response JSON goes back to
 * the caller through setResult. While a send runs, the finish menu item shows an action view and
 * question fragments refuse bookmark changes.
 */
package ru.edu.velmetia.mtimobile.v2.activities.quiz;

import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.gson.Gson;

import java.io.File;
import java.util.List;

import ru.edu.velmetia.mtimobile.MtiApplication;
import ru.edu.velmetia.mtimobile.PreferenceManager;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.customviews.SlidingTabLayout;
import ru.edu.velmetia.mtimobile.other.MtiVars;
import ru.edu.velmetia.mtimobile.v2.ApiErrorHandler;
import ru.edu.velmetia.mtimobile.v2.BaseActivity;
import ru.edu.velmetia.mtimobile.v2.arch.DataHolder;
import ru.edu.velmetia.mtimobile.v2.customviews.LoadingView;
import ru.edu.velmetia.mtimobile.v2.dialogs.QuizExitDialogFragment;
import ru.edu.velmetia.mtimobile.v2.dialogs.QuizGuideDialogFragment;
import ru.edu.velmetia.mtimobile.v2.dialogs.QuizResultSentDialogFragment;
import ru.edu.velmetia.mtimobile.v2.dialogs.QuizSendDialogFragment;
import ru.edu.velmetia.mtimobile.v2.model.pojo.quiz.Question;
import ru.edu.velmetia.mtimobile.v2.model.pojo.quizattemptslist.AttemptsList;

public class QuizActivity extends BaseActivity {
    private static final String ARG_QUIZ_ID = "arg_quiz_id";
    /**
     * -1 means no quiz id was passed.
     */
    private int quizId = -1;

    private LoadingView loadingView;

    private LinearLayout contentLayout;
    private ViewPager viewPager;
    private SlidingTabLayout tabLayout;

    private QuizViewModel quizViewModel;
    private MenuItem finishMenuItem;

    /**
     * The context must be an AppCompatActivity, because the quiz is started for a result; any
     * other context fails the cast.
     */
    public static void start(Context context, int quizId) {
        Intent intent = new Intent(context, QuizActivity.class);
        intent.putExtra(ARG_QUIZ_ID, quizId);
        ((AppCompatActivity) context).startActivityForResult(intent, MtiVars.SAFR_TEST_ACTIVITY);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quiz);

        Intent intent = getIntent();

        if (intent != null) {
            quizId = intent.getIntExtra(ARG_QUIZ_ID, -1);
        } else {
            finish();
        }

        quizViewModel = ViewModelProviders.of(this).get(QuizViewModel.class);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        toolbar.setTitle("Тестирование");

        loadingView = findViewById(R.id.loading_view);
        contentLayout = findViewById(R.id.content_layout);

        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tabs);

        loadingView.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        // Null when external storage is unavailable; this is reported as an I/O error instead of
        // loading.
        File externalDir = getExternalFilesDir(null);

        if (externalDir != null) {
            // Each quiz gets its own folder, e.g. quiz 42 uses .../mti-mobile/tests/test_42.
            String path = externalDir.getAbsolutePath() + "/mti-mobile/tests/test_" + quizId;
            quizViewModel.init(this, path, quizId);
        } else {
            initError(DataHolder.Error.IO_EXCEPTION);
        }

        // While loading, the data is a count of loaded images. A null or 0 count shows the
        // server-connection message, and a positive count is shown against the total, e.g. 3/10.
        quizViewModel.getProgress().observe(this, dataHolder -> {
            if (dataHolder != null) {
                if (dataHolder.status == DataHolder.Status.LOADING) {
                    if (dataHolder.data == null || (dataHolder.data != null && dataHolder.data == 0)) {
                        loadingView.showLoading("Соединение с сервером");
                    } else if (dataHolder.data != null && dataHolder.data > 0) {
                        loadingView.showLoading("Загрузка изображений: " + String.valueOf(dataHolder.data) + "/" + quizViewModel.getImagesCount());
                    }
                } else if (dataHolder.status == DataHolder.Status.SUCCESS) {
                    // Success builds the pager from the questions now held in the view model.
                    initContent(quizViewModel.getResult().getQuestions());
                } else if (dataHolder.status == DataHolder.Status.ERROR) {
                    initError(dataHolder.error);
                }
            }
        });

        // A non-null value opens the send dialog, passing true when the check reported the quiz as
        // not complete. resetCompleteStatus nulls the value, so an observer attached after
        // recreation does not reopen the dialog.
        quizViewModel.getQuizComplete().observe(this, complete -> {
            if (complete != null) {
                showConfirmSendAlert(!complete);
            }
        });

        // The finish result exists only once a send has started. If the view model outlived a
        // recreation of this activity, reattaching the observer still shows the outcome.
        if (quizViewModel.getAttemptFinishResult() != null) {
            quizViewModel.getAttemptFinishResult().observe(this, finishingObserver);
        }

        Tracker tracker = ((MtiApplication) getApplication()).getTracker();
        tracker.setScreenName(getClass().getSimpleName());
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }

    /**
     * Reflects the send in progress. LOADING marks the quiz as finishing, success removes the
     * local attempt and returns the response, and any other status restores the menu and shows the
     * error.
     */
    private Observer<DataHolder<AttemptsList>> finishingObserver = new Observer<DataHolder<AttemptsList>>() {
        @Override
        public void onChanged(@Nullable DataHolder<AttemptsList> dataHolder) {
            if (dataHolder != null) {
                if (dataHolder.status == DataHolder.Status.LOADING) {
                    // The flag is read by onCreateOptionsMenu here and by QuestionFragment to
                    // block bookmarking.
                    quizViewModel.setQuizFinishing(true);
                    showLoading(true);
                } else if (dataHolder.status == DataHolder.Status.SUCCESS) {
                    quizViewModel.removeAttemptFromDatabase(QuizActivity.this);

                    Gson gson = new Gson();
                    String json = null;
                    // A null response leaves the attemptsResponse extra null.
                    if (dataHolder.data != null) {
                        json = gson.toJson(dataHolder.data);
                    }

                    Intent result = new Intent();
                    result.putExtra("attemptsResponse", json);
                    setResult(RESULT_OK, result);

                    // On success the dialog gets no message and true, versus the error message and
                    // false in the error branch.
                    QuizResultSentDialogFragment dialogFragment =
                            QuizResultSentDialogFragment.newInstance(null, true);
                    dialogFragment.show(getSupportFragmentManager(), "QuizResultSentDialogFragment");
                } else {
                    // The flag must be cleared before showLoading(false): the menu rebuild it
                    // triggers reads the flag, and a true value would put the action view back.
                    quizViewModel.setQuizFinishing(false);
                    showLoading(false);
                    ApiErrorHandler.setAuthRedirect(QuizActivity.this, dataHolder.error);
                    QuizResultSentDialogFragment dialogFragment =
                            QuizResultSentDialogFragment.newInstance(
                                    ApiErrorHandler.getMessageForError(QuizActivity.this, dataHolder.error),
                                    false);
                    dialogFragment.show(getSupportFragmentManager(), "QuizResultSentDialogFragment");
                }
            }
        }
    };

    /**
     * Back does not leave directly; the exit dialog is shown instead.
     */
    @Override
    public void onBackPressed() {
        QuizExitDialogFragment dialogFragment = QuizExitDialogFragment.newInstance();
        dialogFragment.show(getSupportFragmentManager(), "QuizExitDialogFragment");
    }

    /**
     * Shows the error with a retry button. Retry resets the view model and repeats the init from
     * onCreate, and it lands here again if storage is still unavailable.
     */
    private void initError(DataHolder.Error error) {
        loadingView.setVisibility(View.VISIBLE);
        contentLayout.setVisibility(View.GONE);

        ApiErrorHandler.setAuthRedirect(this, error);
        loadingView.showError(ApiErrorHandler.getMessageForError(this, error));

        loadingView.setOnButtonClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                quizViewModel.reset();

                File externalDir = getExternalFilesDir(null);

                if (externalDir != null) {
                    String path = externalDir.getAbsolutePath() + "/mti-mobile/tests/test_" + quizId;
                    quizViewModel.init(QuizActivity.this, path, quizId);
                } else {
                    initError(DataHolder.Error.IO_EXCEPTION);
                }
            }
        });

    }

    /**
     * Swaps the loading view for the pager and tabs, uses the quiz name as the title when there is
     * one, and shows the guide dialog while the preference reports it as not yet shown.
     */
    private void initContent(List<Question> questions) {
        loadingView.setVisibility(View.GONE);
        contentLayout.setVisibility(View.VISIBLE);

        QuestionPagerAdapter questionPagerAdapter = new QuestionPagerAdapter(getSupportFragmentManager(), questions);
        viewPager.setAdapter(questionPagerAdapter);

        tabLayout.setCustomTabView(R.layout.tab_question, R.id.title);
        tabLayout.setViewPager(viewPager);

        String quizname = quizViewModel.getResult().getQuizname();
        if (quizname != null) {
            getSupportActionBar().setTitle(quizname);
        }

        if (!PreferenceManager.getInstance().getQuizCheckGuideShown(this)) {
            QuizGuideDialogFragment dialogFragment = QuizGuideDialogFragment.newInstance();
            dialogFragment.show(getSupportFragmentManager(), "QuizGuideDialogFragment");
        }
    }

    /**
     * Called by QuestionFragment after each answer tap to set or clear the mark on the tab at that
     * page index.
     */
    public void markQuestionAnswered(int position, boolean isAnswered) {
        tabLayout.setTabQuestionAnswered(position, isAnswered);
    }

    private void showConfirmSendAlert(boolean confirmCheckLeft) {
        QuizSendDialogFragment dialogFragment = QuizSendDialogFragment.newInstance(confirmCheckLeft);
        dialogFragment.show(getSupportFragmentManager(), "QuizSendDialogFragment");
    }

    /**
     * Nulls the completion flag so its observer does not reopen the send dialog.
     */
    public void resetCompleteStatus() {
        quizViewModel.getQuizComplete().setValue(null);
    }

    /**
     * The finish result is observed only after the send starts, since getAttemptFinishResult can
     * be null before then, as the check in onCreate shows.
     */
    public void sendTestResult() {

        resetCompleteStatus();

        quizViewModel.sendTestResult();

        quizViewModel.getAttemptFinishResult().observe(this, finishingObserver);
    }

    /**
     * Rebuilt on every invalidateOptionsMenu. While finishing, the complete item gets the action
     * view layout in place of its normal look.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.clear();
        getMenuInflater().inflate(R.menu.toolbar_quiz, menu);

        finishMenuItem = menu.findItem(R.id.action_complete);

        if (quizViewModel.isQuizFinishing()) {
            finishMenuItem.setActionView(R.layout.toolbar_action_view_new_topic);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                QuizExitDialogFragment dialogFragment = QuizExitDialogFragment.newInstance();
                dialogFragment.show(getSupportFragmentManager(), "QuizExitDialogFragment");
                break;
            // Completion is checked only once the pager has an adapter, that is, after the content
            // loaded; the answer arrives through getQuizComplete.
            case R.id.action_complete:
                if (viewPager != null && viewPager.getAdapter() != null) {
                    quizViewModel.checkQuizComplete();
                    return true;
                }
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Does nothing until the menu has been created. Turning loading off removes the action view
     * and rebuilds the menu.
     */
    public void showLoading(boolean isLoading) {
        if (finishMenuItem != null) {
            if (isLoading) {
                finishMenuItem.setActionView(R.layout.toolbar_action_view_new_topic);
            } else {
                finishMenuItem.collapseActionView();
                finishMenuItem.setActionView(null);
                invalidateOptionsMenu();
            }
        }
    }
}
