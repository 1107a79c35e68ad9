package ru.edu.velmetia.mtimobile.v2.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import ru.edu.velmetia.mtimobile.R;

/**
 * Tells how sending the attempt ended. After a successful send OK closes the quiz, whose result is
 * already set; after a failure the dialog shows the error and only closes itself, so the user can
 * send again.
 */
public class QuizResultSentDialogFragment extends DialogFragment {

    private static final String ARG_ERROR_MESSAGE = "error_message";
    private static final String ARG_SUCCESS = "success";

    public QuizResultSentDialogFragment() {
    }

    /**
     * @param errorMessage null on success.
     */
    public static QuizResultSentDialogFragment newInstance(String errorMessage, boolean success) {
        QuizResultSentDialogFragment fragment = new QuizResultSentDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putString(ARG_ERROR_MESSAGE, errorMessage);
        bundle.putBoolean(ARG_SUCCESS, success);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean success = getArguments().getBoolean(ARG_SUCCESS);

        if (success) {
            // The attempt is closed on the server, so the dialog can only be left through OK.
            setCancelable(false);

            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.quiz_result_sent_title)
                    .setMessage(R.string.quiz_result_sent_message)
                    .setPositiveButton(R.string.quiz_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            getActivity().finish();
                        }
                    })
                    .create();
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.quiz_result_not_sent_title)
                .setMessage(getArguments().getString(ARG_ERROR_MESSAGE))
                .setPositiveButton(R.string.quiz_ok, null)
                .create();
    }
}
