/*
 * Makes a copy of a quiz question in which the question and answer texts have resource
 * placeholders replaced and remote image URLs pointed at files under the app's external files
 * directory. rebuild copies the question's own fields and each answer's order number and
 * selection. Every text goes through replaceResources first, then replaceImagesPath. The input
 * question is only read, never modified.
 */
package ru.edu.velmetia.mtimobile.other;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;

import ru.edu.velmetia.mtimobile.model.pojo.quiz.TestAnswer;
import ru.edu.velmetia.mtimobile.model.pojo.quiz.TestQuestion;
import ru.edu.velmetia.mtimobile.model.pojo.quiz.TestResource;

public class QuestionRebuilder {

    public static TestQuestion rebuild(Context context, int testId, TestQuestion question, ArrayList<String> images,
                                       ArrayList<TestResource> resources) {

        TestQuestion result = new TestQuestion();

        String questionText = question.getText();

        // Resources are substituted before image paths, so an image URL that a resource's source
        // brings into the text is also pointed at the local file.
        questionText = replaceResources(questionText, resources);
        questionText = replaceImagesPath(context, questionText, images, testId);

        ArrayList<TestAnswer> rebuildedAnswers = new ArrayList<>();

        // Answers keep their original order in the rebuilt list.
        for (int i = 0; i < question.getAnswers().size(); i++) {
            String tempAnswerText = question.getAnswers().get(i).getText();

            tempAnswerText = replaceResources(tempAnswerText, resources);
            tempAnswerText = replaceImagesPath(context, tempAnswerText, images, testId);

            TestAnswer answer = new TestAnswer();
            answer.setOrdernum(question.getAnswers().get(i).getOrdernum());
            answer.setSelected(question.getAnswers().get(i).getSelected());
            answer.setText(tempAnswerText);

            rebuildedAnswers.add(answer);
        }

        result.setUsageid(question.getUsageid());
        result.setSlotid(question.getSlotid());
        result.setSteps(question.getSteps());
        result.setSingle(question.getSingle());
        result.setBookmarked(question.isBookmarked());
        result.setText(questionText);
        result.setAnswers(rebuildedAnswers);

        return result;
    }

    /**
     * Replaces every occurrence of each placeholder, in list order. A later placeholder can
     * therefore match text inserted by an earlier source.
     */
    private static String replaceResources(String text, ArrayList<TestResource> resources) {

        for (int i = 0; i < resources.size(); i++) {
            text = text.replace(resources.get(i).getPlaceholder(), resources.get(i).getSource());
        }

        return text;
    }

    private static String replaceImagesPath(Context context, String text, ArrayList<String> images, int testId) {

        for (int i = 0; i < images.size(); i++) {
            String remoteSource = images.get(i);
            String filename = "";

            // If taking the last path segment throws, that URL is skipped and stays unchanged in
            // the text.
            try {
                filename = Uri.parse(remoteSource).getLastPathSegment();
            } catch (Exception e) {
                continue;
            }

            File filesDir = context.getExternalFilesDir(null);

            // When external storage is unavailable, the text is left unchanged.
            if (filesDir == null) {
                return text;
            }
            String localSource = "file://" + filesDir.getAbsolutePath()
                    + "/mti-mobile/tests/test_" + testId + "/" + filename;

            text = text.replace(remoteSource, localSource);
        }

        return text;
    }
}
