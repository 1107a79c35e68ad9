package ru.edu.velmetia.mtimobile.v2.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import ru.edu.velmetia.mtimobile.R;

/**
 * Asks whether to leave the quiz. Leaving closes the quiz screen; the answers are already saved
 * locally.
 */
public class QuizExitDialogFragment extends DialogFragment {

    public QuizExitDialogFragment() {
    }

    public static QuizExitDialogFragment newInstance() {
        return new QuizExitDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.quiz_exit_title)
                .setMessage(R.string.quiz_exit_message)
                .setPositiveButton(R.string.quiz_exit_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getActivity().finish();
                    }
                })
                .setNegativeButton(R.string.quiz_cancel, null)
                .create();
    }
}
