package ru.edu.velmetia.mtimobile.v2.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.v2.activities.quiz.QuizActivity;

/**
 * Asks whether to send the attempt, warning first when some questions are unanswered. Sending
 * calls QuizActivity.sendTestResult(); cancelling clears the activity's complete status so the
 * dialog does not come back by itself.
 */
public class QuizSendDialogFragment extends DialogFragment {

    private static final String ARG_CONFIRM_CHECK_LEFT = "confirm_check_left";

    public QuizSendDialogFragment() {
    }

    /**
     * @param confirmCheckLeft true when some questions are left unanswered.
     */
    public static QuizSendDialogFragment newInstance(boolean confirmCheckLeft) {
        QuizSendDialogFragment fragment = new QuizSendDialogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_CONFIRM_CHECK_LEFT, confirmCheckLeft);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean confirmCheckLeft = getArguments().getBoolean(ARG_CONFIRM_CHECK_LEFT);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.quiz_send_title)
                .setMessage(confirmCheckLeft ? R.string.quiz_send_message_unanswered
                        : R.string.quiz_send_message)
                .setPositiveButton(R.string.quiz_send_positive, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((QuizActivity) getActivity()).sendTestResult();
                    }
                })
                .setNegativeButton(R.string.quiz_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        ((QuizActivity) getActivity()).resetCompleteStatus();
                    }
                })
                .create();
    }

    /**
     * Back or a tap outside the dialog counts as cancelling.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        ((QuizActivity) getActivity()).resetCompleteStatus();
    }
}
