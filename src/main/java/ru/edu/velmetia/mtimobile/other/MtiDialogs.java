/*
 * Shows the app's modal alert dialogs from one DialogFragment class: the caller picks a dialog by
 * the tag it passes to one of the two show overloads, and onCreateDialog later reads getTag() back
 * to choose the title, text and buttons. The four-argument show stores a URI and a request object,
 * and the retry buttons hand that URI back to the request's execute. The three-argument show
 * stores the books remover that the two removal confirmations call. Because these values live only
 * in the instance, onCreate takes the remover from the host activity after recreation and closes
 * the dialogs that need a retry request. setCancelable(false) applies to every tag, so back
 * presses and outside touches do not close the dialog.
 */
package ru.edu.velmetia.mtimobile.other;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;

import ru.edu.velmetia.mtimobile.AuthActivity;
import ru.edu.velmetia.mtimobile.BaseActivity;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.interfaces.IBooksRemover;

/**
 * A DialogFragment whose title, text and buttons are picked in onCreateDialog by the tag passed to
 * show, matched against the DIALOG_* constants below. Each instance holds only the callbacks that
 * its show overload sets (see onCreate for a recreated one).
 */
public class MtiDialogs
        extends DialogFragment {

    /**
     * The positive button runs the stored request again, the negative one finishes the host
     * activity and the neutral one only dismisses. The _SKIP value below begins with this text,
     * which is why onCreate's startsWith check catches both.
     */
    public static final String DIALOG_CONNECTION_PROBLEM = "dialog_connection_problem";
    // retry, cancel and close buttons
    public static final String DIALOG_CONNECTION_PROBLEM_SKIP = "dialog_connection_problem_skip";
    // only retry and cancel buttons
    public static final String DIALOG_WRONG_SERVER_RESPONSE = "dialog_wrong_server_response";
    // only retry and cancel button
    public static final String DIALOG_ACCESS_DENIED = "dialog_access_denied";
    // have "sign in" and cancel button
    public static final String DIALOG_NOT_ENOUGH_SPACE = "not_enough_space";
    // only ok

    public static final String DIALOG_REMOVE_ALL_BOOKS_CONFIRM = "dialog_remove_all_books_confirm";
    /**
     * The positive buttons of these two confirmations call doRemoveAllBooks or doRemoveOtherBooks
     * on booksRemover. Their negative buttons only dismiss.
     */
    public static final String DIALOG_REMOVE_OTHER_BOOKS_CONFIRM = "dialog_remove_other_books_confirm";

    /**
     * Set by the three-argument show, and from the host screen when the framework recreates a
     * remove-books confirmation. Only the two remove-books confirmations use it.
     */
    private IBooksRemover booksRemover;
    /**
     * Set only by the four-argument show. It is read by the positive buttons of the two
     * connection-problem dialogs and the wrong-response dialog, which pass it to
     * mtiRequest.execute.
     */
    private String requestUri;
    /**
     * The request those positive buttons run again. It is null in an instance made by the
     * three-argument show or rebuilt by the framework, because neither path sets it.
     */
    private BaseActivity.MTIRequest mtiRequest;

    /**
     * The framework calls this public no-argument constructor when it rebuilds the fragment, which
     * is why every other value has to arrive through show or onCreate.
     */
    public MtiDialogs() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated by the framework (after a rotation, say), the fragment has lost what show set.
        // The books remover is the screen that showed the confirmation. A retry request is gone, so
        // that dialog is closed: the recreated screen loads again, or the user sends again.
        if (savedInstanceState != null) {
            // "dialog_connection_problem_skip" begins with "dialog_connection_problem", so both
            // connection tags pass the startsWith test two lines down. The access-denied and
            // not-enough-space dialogs use no stored fields, so they are rebuilt as they were.
            if (getTag().equals(DIALOG_REMOVE_ALL_BOOKS_CONFIRM) || getTag().equals(DIALOG_REMOVE_OTHER_BOOKS_CONFIRM)) {
                // This cast throws ClassCastException if the host activity does not implement
                // IBooksRemover, so any screen that shows these confirmations must implement it.
                booksRemover = (IBooksRemover) getActivity();
            } else if (getTag().startsWith(DIALOG_CONNECTION_PROBLEM) || getTag().equals(DIALOG_WRONG_SERVER_RESPONSE)) {
                dismiss();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This runs after show has committed the fragment, so getTag() holds the dialogTag that
        // was given to show. The builder uses the host activity as its context.
        AlertDialog.Builder builder =
                new AlertDialog.Builder(getActivity());
        // Each branch compares the whole tag. A tag that matches none of them leaves the builder
        // with no title, text or buttons.
        if (getTag().equals(DIALOG_CONNECTION_PROBLEM)) {
            builder
                    .setTitle(R.string.dialog_connection_problem_title)
                    .setPositiveButton(R.string.dialog_connection_problem_button_positive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // AlertDialog closes itself after a button listener returns,
                                    // so the request is started and the dialog goes away together.
                                    mtiRequest.execute(requestUri);
                                }
                            })
                    .setNegativeButton(R.string.dialog_connection_problem_button_negative,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Finishing the host activity ends the screen, and the dialog
                                    // goes with it.
                                    getActivity().finish();
                                }
                            })
                    .setNeutralButton(R.string.dialog_connection_problem_button_neutral,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Closes the dialog and leaves the screen as it is, without
                                    // retrying.
                                    dismiss();
                                }
                            })
                    .setMessage(R.string.dialog_connection_problem_text);
        } else if (getTag().equals(DIALOG_CONNECTION_PROBLEM_SKIP)) {
            // Without the neutral button, the user must either retry or leave the screen.
            builder
                    .setTitle(R.string.dialog_connection_problem_title)
                    .setPositiveButton(R.string.dialog_connection_problem_button_positive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mtiRequest.execute(requestUri);
                                }
                            })
                    .setNegativeButton(R.string.dialog_connection_problem_button_negative,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            })
                            // no neutral button here
                    .setMessage(R.string.dialog_connection_problem_text);
        } else if (getTag().equals(DIALOG_ACCESS_DENIED)) {
            builder
                    .setTitle(R.string.dialog_access_denied_title)
                    .setPositiveButton(R.string.dialog_access_denied_button_positive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The host activity is not finished here, unlike with the
                                    // negative button, so it stays below the sign-in screen.
                                    Intent intent =
                                            new Intent(getActivity(), AuthActivity.class);
                                    startActivity(intent);
                                }
                            })
                    .setNegativeButton(R.string.dialog_access_denied_button_negative,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            })
                    .setMessage(R.string.dialog_access_denied_text);
        } else if (getTag().equals(DIALOG_WRONG_SERVER_RESPONSE)) {
            builder
                    .setTitle(R.string.dialog_wrong_server_response_title)
                    .setPositiveButton(R.string.dialog_wrong_server_response_button_positive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mtiRequest.execute(requestUri);
                                }
                            })
                    .setNegativeButton(R.string.dialog_wrong_server_response_button_negative,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            })
                    .setMessage(R.string.dialog_wrong_server_response_text);
        } else if (getTag().equals(DIALOG_NOT_ENOUGH_SPACE)) {
            // This is the only button and it finishes the host activity, so, with cancelling
            // turned off, this dialog always ends the screen.
            builder
                    .setTitle(R.string.dialog_not_enough_space_title)
                    .setNeutralButton(R.string.dialog_not_enough_space_button_neutral,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    getActivity().finish();
                                }
                            })
                    .setMessage(R.string.dialog_not_enough_space_text);
        } else if (getTag().equals(DIALOG_REMOVE_ALL_BOOKS_CONFIRM)) {
            builder
                    .setTitle(R.string.dialog_remove_all_books_title)
                    .setPositiveButton(R.string.dialog_remove_all_books_positive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Needs booksRemover, set by the three-argument show or in onCreate.
                                    booksRemover.doRemoveAllBooks();
                                }
                            })
                    .setNegativeButton(R.string.dialog_remove_all_books_negative,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Leaves the books as they are.
                                    dismiss();
                                }
                            })
                    .setMessage(R.string.dialog_remove_all_books_text);
        } else if (getTag().equals(DIALOG_REMOVE_OTHER_BOOKS_CONFIRM)) {
            builder
                    .setTitle(R.string.dialog_remove_other_books_title)
                    .setPositiveButton(R.string.dialog_remove_other_books_positive,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    booksRemover.doRemoveOtherBooks();
                                }
                            })
                    .setNegativeButton(R.string.dialog_remove_other_books_negative,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dismiss();
                                }
                            })
                    .setMessage(R.string.dialog_remove_other_books_text);
        }
        // Set on the fragment rather than on the builder. The DialogFragment then keeps the dialog
        // from closing on a back press or an outside touch, whatever the tag.
        setCancelable(false);
        return builder.create();
    }

    /**
     * The retry target is stored before showing, because onCreateDialog and the button listeners
     * run later and read these fields.
     */
    public void show(FragmentManager fragmentManager, String dialogTag, String uri,
                     BaseActivity.MTIRequest mtiRequest) {
        this.requestUri = uri;
        this.mtiRequest = mtiRequest;
        try {
            // If a dialog with the same tag is already up, it is dismissed first so that the new
            // one replaces it rather than stacking on top. A fragment under that tag that is not a
            // DialogFragment throws ClassCastException here.
            DialogFragment fragment = (DialogFragment) fragmentManager.findFragmentByTag(dialogTag);
            if (fragment != null) {
                fragment.dismiss();
                // Both branches end in the same super.show call; they differ only in the earlier
                // dismiss.
                super.show(fragmentManager, dialogTag);
            } else {
                super.show(fragmentManager, dialogTag);
            }
        } catch (Throwable e) {
            // Any failure is only printed, for example the IllegalStateException that
            // FragmentManager throws when a commit comes after the activity has saved its state.
            // The dialog is then not shown and the caller is not told.
            e.printStackTrace();
        }
    }

    /**
     * Unlike the four-argument overload, this one does not look for an earlier dialog with the
     * same tag before showing.
     */
    public void show(FragmentManager fragmentManager, String dialogTag,
                     IBooksRemover iBooksRemover) {
        this.booksRemover = iBooksRemover;
        try {
            super.show(fragmentManager, dialogTag);
        } catch (Throwable e) {
            // Failures are printed the same way, and the dialog is then not shown.
            e.printStackTrace();
        }
    }
}
