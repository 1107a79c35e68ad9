/*
 * Drives one quiz attempt for the quiz screen: init starts the attempt on the server, swaps in any
 * locally saved copy for the same user, quiz and attempt, then downloads the attempt's images one
 * at a time into the images directory. The in-memory result is shared state, so answer edits,
 * local saving, completeness checks, question rendering and submission only make sense after init
 * has loaded it. Progress carries loading with the number of images written so far, an error, or
 * success with the total image count.
 */
package ru.edu.velmetia.mtimobile.v2.activities.quiz;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModel;
import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.google.gson.Gson;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.edu.velmetia.mtimobile.AccountManager;
import ru.edu.velmetia.mtimobile.utils.FileUtils;
import ru.edu.velmetia.mtimobile.v2.arch.ApiFactory;
import ru.edu.velmetia.mtimobile.v2.arch.DataHolder;
import ru.edu.velmetia.mtimobile.v2.arch.LmsRepository;
import ru.edu.velmetia.mtimobile.v2.database.MtiDatabaseRepository;
import ru.edu.velmetia.mtimobile.v2.database.entities.QuizAnswers;
import ru.edu.velmetia.mtimobile.v2.model.pojo.quiz.Answer;
import ru.edu.velmetia.mtimobile.v2.model.pojo.quiz.Question;
import ru.edu.velmetia.mtimobile.v2.model.pojo.quiz.QuizAttemptStart;
import ru.edu.velmetia.mtimobile.v2.model.pojo.quiz.Resource;
import ru.edu.velmetia.mtimobile.v2.model.pojo.quizattemptslist.AttemptsList;

/**
 * Acts as the Retrofit callback for every image download, so onResponse and onFailure either
 * continue or stop the chain that loadImages starts.
 */
public class QuizViewModel extends ViewModel implements Callback<ResponseBody> {
    /**
     * Guards init so a repeated call, for example after the screen is recreated, does not start a
     * second attempt; only reset clears it.
     */
    private boolean proceed = false;
    /**
     * Index of the next image to download; it advances only after the previous file is written,
     * which keeps downloads strictly sequential.
     */
    private int currentImageIndex = 0;
    private MutableLiveData<Boolean> quizComplete = new MutableLiveData<>();
    private MutableLiveData<DataHolder<Integer>> progress = new MutableLiveData<>();
    private LiveData<DataHolder<AttemptsList>> attemptFinishResult;
    private ru.edu.velmetia.mtimobile.v2.model.pojo.quiz.Result result;
    private int quizId;
    private int imagesCount;
    private String imagesDir;
    private boolean quizFinishing;

    public void init(final Context context, String dir, int quizId) {
        this.quizId = quizId;
        this.imagesDir = dir;
        if (!proceed) {
            DataHolder<Integer> progressData = DataHolder.loading(null);
            progress.setValue(progressData);
            proceed = true;
            // The ViewModel has no lifecycle owner, so it observes forever and the observer
            // detaches itself only on ERROR or on SUCCESS with data.
            final LiveData<DataHolder<QuizAttemptStart>> liveData = LmsRepository.getInstance(AccountManager.getClientInfo())
                    .startQuizAttempt(AccountManager.getInstance().getToken(), quizId);
            liveData.observeForever(new Observer<DataHolder<QuizAttemptStart>>() {
                @Override
                public void onChanged(@Nullable DataHolder<QuizAttemptStart> quizAttemptStartDataHolder) {
                    if (quizAttemptStartDataHolder == null ||
                            quizAttemptStartDataHolder.data == null ||
                            quizAttemptStartDataHolder.status != DataHolder.Status.SUCCESS) {
                        // Only ERROR stops observing and reports; LOADING and other non-success
                        // updates leave the observer waiting for a later value.
                        if (quizAttemptStartDataHolder.status == DataHolder.Status.ERROR) {
                            liveData.removeObserver(this);
                            DataHolder<Integer> errorData = DataHolder.error(quizAttemptStartDataHolder.error, null);
                            progress.setValue(errorData);
                        }
                    } else {
                        liveData.removeObserver(this);
                        result = quizAttemptStartDataHolder.data.getResult();
                        // The image count comes from the server's result, before the local copy
                        // may replace it.
                        imagesCount = result.getImages().size();
                        loadAttemptFromDatabase(context);
                    }
                }
            });
        }
    }

    /**
     * Stores the whole result, including selected answers, as JSON keyed by user, quiz and attempt
     * id, which loadAttemptFromDatabase reads back; the account id must parse as an int.
     */
    public void saveAttemptLocally(Context context) {
        Gson gson = new Gson();
        String json = gson.toJson(result);
        int userId = Integer.parseInt(AccountManager.getInstance().getId());
        MtiDatabaseRepository.getInstance(context).saveQuizAnswers(userId, result.getQuizid(), result.getAttemptid(), json);
    }

    public void removeAttemptFromDatabase(Context context) {
        MtiDatabaseRepository.getInstance(context).deleteQuizAnswers(result.getAttemptid());
    }

    /**
     * Replaces result only when a SUCCESS holder with data arrives; any non-LOADING update,
     * whether a copy was found or not, detaches the observer and starts image loading exactly once
     * per lookup.
     */
    public void loadAttemptFromDatabase(Context context) {
        int userId = Integer.parseInt(AccountManager.getInstance().getId());
        final LiveData<DataHolder<QuizAnswers>> liveData = MtiDatabaseRepository.getInstance(context)
                .getQuizAnswers(userId, result.getQuizid(), result.getAttemptid());
        liveData.observeForever(new Observer<DataHolder<QuizAnswers>>() {
            @Override
            public void onChanged(@Nullable DataHolder<QuizAnswers> quizAnswersDataHolder) {
                if (quizAnswersDataHolder != null && quizAnswersDataHolder.data != null &&
                        quizAnswersDataHolder.status == DataHolder.Status.SUCCESS) {
                    Gson gson = new Gson();
                    QuizViewModel.this.result = gson.fromJson(quizAnswersDataHolder.data.getJson(),
                            ru.edu.velmetia.mtimobile.v2.model.pojo.quiz.Result.class);
                }
                if (quizAnswersDataHolder.status != DataHolder.Status.LOADING) {
                    liveData.removeObserver(this);
                    loadImages();
                }
            }
        });
    }

    /**
     * For a single-answer question (single == 1) every answer is cleared first, so checking answer
     * 2 of four leaves only answer 2 selected; the answer at list position answerOrder is also set
     * afterwards, treating position and ordernum alike.
     */
    public void setAnswerChecked(int questionOrder, int answerOrder, boolean checked) {
        Question question = result.getQuestions().get(questionOrder);
        for (Answer answer : question.getAnswers()) {
            if (question.getSingle() == 1) {
                answer.setSelected(false);
            }
            if (answer.getOrdernum() == answerOrder) {
                answer.setSelected(checked);
            }
        }
        question.getAnswers().get(answerOrder).setSelected(checked);
    }

    /**
     * attemptFinishResult is assigned only here, so getAttemptFinishResult returns null until this
     * has been called.
     */
    public void sendTestResult() {
        Gson gson = new Gson();

        // отправка результата на сервер
        this.result.setFinished(true);
        String s = gson.toJson(result);

        attemptFinishResult = LmsRepository.getInstance(AccountManager.getClientInfo())
                .finishQuizAttempt(AccountManager.getInstance().getToken(), s);
    }

    /**
     * Fetches the image at currentImageIndex with a "wstoken=" prefixed token; once the index
     * reaches the list end, or the list is empty, it posts success with the total count.
     */
    private void loadImages() {
        if (result.getImages().size() > 0 && currentImageIndex < result.getImages().size()) {
            String token = "wstoken=" + AccountManager.getInstance().getToken();
            String url = result.getImages().get(currentImageIndex);
            ApiFactory.getLmsService(AccountManager.getClientInfo())
                    .downloadFileWithDynamicUrlAsync(token, url).enqueue(this);
        } else {
            progress.setValue(DataHolder.<Integer>success(result.getImages().size()));

        }
    }

    @Override
    public void onResponse(final Call<ResponseBody> call, final Response<ResponseBody> response) {
        if (response.isSuccessful()) {
            // The file write runs on a background thread; onPostExecute runs on the main thread,
            // where setValue is allowed.
            new AsyncTask<Void, Void, Boolean>() {
                @Override
                protected Boolean doInBackground(Void... params) {
                    // The saved file is named by the request URL's last path segment, the same
                    // name replaceImagesPath uses to point the HTML at the local copy.
                    return FileUtils.writeResponseBodyToDisk(response.body(), imagesDir,
                            getFileNameFromUrl(call.request().url().toString()));
                }

                @Override
                protected void onPostExecute(Boolean aBoolean) {
                    super.onPostExecute(aBoolean);
                    if (aBoolean) {
                        currentImageIndex++;
                        // With three images, after the first is written progress becomes
                        // loading(1) and loadImages then requests index 1.
                        progress.setValue(DataHolder.<Integer>loading(currentImageIndex));
                        loadImages();
                    } else {
                        DataHolder<Integer> errorData =
                                DataHolder.error(DataHolder.Error.IO_EXCEPTION, null);
                        progress.setValue(errorData);
                    }
                }
            }.execute();
        } else {
            // A non-2xx response ends the chain with an error while currentImageIndex keeps
            // pointing at the failed image.
            DataHolder<Integer> errorData =
                    DataHolder.error(DataHolder.Error.API_CANT_LOAD_QUIZ_IMAGES, null);
            progress.setValue(errorData);
        }
    }

    @Override
    public void onFailure(Call<ResponseBody> call, Throwable t) {
        DataHolder<Integer> errorData =
                DataHolder.error(DataHolder.Error.API_CANT_LOAD_QUIZ_IMAGES, null);
        progress.setValue(errorData);
    }

    /**
     * Posts true only if each question has at least one answer whose selected flag is TRUE; a null
     * flag counts as unselected, and an empty question list yields true.
     */
    public void checkQuizComplete() {
        boolean allAnswered = true;
        for (int i = 0; i < result.getQuestions().size(); i++) {
            Question q = result.getQuestions().get(i);
            int selectedAnswers = 0;
            for (Answer a : q.getAnswers()) {
                if (Boolean.TRUE.equals(a.isSelected())) {
                    selectedAnswers++;
                }
            }
            if (selectedAnswers < 1) {
                allAnswered = false;
            }
        }
        quizComplete.setValue(allAnswered);
    }

    /**
     * Clears only the init guard, so the next init requests a new attempt; result, image index and
     * progress keep their values.
     */
    public void reset() {
        this.proceed = false;
    }

    /**
     * Returns null when parsing throws, which makes replaceImagesPath skip that image.
     */
    private static String getFileNameFromUrl(String url) {
        try {
            return Uri.parse(url).getLastPathSegment();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Builds a separate copy of the question with resource placeholders and image URLs rewritten,
     * so display changes never touch result; selection state is copied at call time, so edits must
     * go through setAnswerChecked.
     */
    public Question prepareQuestionForFragment(int questionPosition) {
        Question sourceQuestion = result.getQuestions().get(questionPosition);
        String questionText = replaceResources(sourceQuestion.getText(), result.getResources());
        questionText = replaceImagesPath(questionText, result.getImages(), imagesDir);

        Question question = new Question();
        ArrayList<Answer> answers = new ArrayList<>();
        for (int j = 0; j < sourceQuestion.getAnswers().size(); j++) {
            String answerText = replaceResources(sourceQuestion.getAnswers().get(j).getText(), result.getResources());
            answerText = replaceImagesPath(answerText, result.getImages(), imagesDir);
            Answer answer = new Answer();
            answer.setOrdernum(sourceQuestion.getAnswers().get(j).getOrdernum());
            answer.setSelected(sourceQuestion.getAnswers().get(j).isSelected());
            answer.setText(answerText);
            answers.add(answer);
        }

        question.setUsageid(sourceQuestion.getUsageid());
        question.setSlotid(sourceQuestion.getSlotid());
        question.setSteps(sourceQuestion.getSteps());
        question.setSingle(sourceQuestion.getSingle());
        question.setBookmarked(sourceQuestion.isBookmarked());
        question.setText(questionText);
        question.setAnswers(answers);

        return question;
    }

    /**
     * Each placeholder is replaced by its source; the body-tag rewrite sits inside the loop, so
     * with zero resources the text is returned unchanged, and repeated passes find no plain
     * "<body>" left to rewrite.
     */
    private static String replaceResources(String questionText, List<Resource> resources) {
        for (int i = 0; i < resources.size(); i++) {
            String placeholder = resources.get(i).getPlaceholder();
            String source = resources.get(i).getSource();
            questionText = questionText.replace("<body>", "<body style=\"margin: 0 !important; padding: 0 !important;\"><style type='text/css'>p{margin: 0 !important}</style>");
            questionText = questionText.replace(placeholder, source);
        }
        return questionText;
    }

    private static String replaceImagesPath(String htmlText, List<String> images, String quizFullTargetDirectoryPath) {
        for (int i = 0; i < images.size(); i++) {
            String image = images.get(i);
            String fileName = getFileNameFromUrl(image);
            if (fileName != null) {
                htmlText = htmlText.replace(image, "file://" + quizFullTargetDirectoryPath + File.separator + fileName);
            }
        }
        return htmlText;
    }

    public static boolean hasSingleAnswer(Question currentQuestion) {
        return currentQuestion.getSingle() == 1;
    }

    public int getImagesCount() {
        return imagesCount;
    }

    public ru.edu.velmetia.mtimobile.v2.model.pojo.quiz.Result getResult() {
        return result;
    }

    public MutableLiveData<DataHolder<Integer>> getProgress() {
        return progress;
    }

    public MutableLiveData<Boolean> getQuizComplete() {
        return quizComplete;
    }

    public LiveData<DataHolder<AttemptsList>> getAttemptFinishResult() {
        return attemptFinishResult;
    }

    /**
     * Only stored and returned here; nothing in this class reads it.
     */
    public boolean isQuizFinishing() {
        return quizFinishing;
    }

    public void setQuizFinishing(boolean quizFinishing) {
        this.quizFinishing = quizFinishing;
    }
}
