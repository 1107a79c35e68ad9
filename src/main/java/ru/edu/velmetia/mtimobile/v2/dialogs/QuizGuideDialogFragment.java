package ru.edu.velmetia.mtimobile.v2.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import ru.edu.velmetia.mtimobile.PreferenceManager;
import ru.edu.velmetia.mtimobile.R;

/**
 * Explains how to answer, bookmark and finish. Once shown it is recorded in the preferences, so
 * the quiz does not show it again.
 */
public class QuizGuideDialogFragment extends DialogFragment {

    public QuizGuideDialogFragment() {
    }

    public static QuizGuideDialogFragment newInstance() {
        return new QuizGuideDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        PreferenceManager.getInstance().setQuizCheckGuideShown(getActivity());

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.quiz_guide_title)
                .setMessage(R.string.quiz_guide_message)
                .setPositiveButton(R.string.quiz_guide_positive, null)
                .create();
    }
}
