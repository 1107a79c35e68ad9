/*
 * Turns a DataHolder.Error into what the user sees. getMessageForError maps it to a localized
 * string from the app's resources. setAuthRedirect, for VALIDATION_AUTH_REQUIRED only, starts
 * AuthActivity in a fresh task. ForumProfileActivity calls both with the same error: it shows the
 * message first, then checks for the redirect. Both methods are static and keep no state of their
 * own.
 */
package ru.edu.velmetia.mtimobile.v2;

import android.content.Context;
import android.content.Intent;

import ru.edu.velmetia.mtimobile.AuthActivity;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.v2.arch.DataHolder;

public class ApiErrorHandler {

    /**
     * Does nothing when context is null or when the error is not VALIDATION_AUTH_REQUIRED, so
     * callers can pass every failure through it without checking the error first.
     */
    public static void setAuthRedirect(Context context, DataHolder.Error apiError) {
        if (context == null)
            return;
        // Check if auth required, then redirect user to AuthActivity
        if (apiError == DataHolder.Error.VALIDATION_AUTH_REQUIRED) {
            Intent intent = new Intent(context, AuthActivity.class);
            // Gives the intent a fixed action string, which the started activity can read with
            // getAction() to tell this launch apart from an ordinary one.
            intent.setAction("mti_mobile_re_login");
            // NEW_TASK together with CLEAR_TASK finishes every activity in the existing task
            // before AuthActivity starts, so Back cannot return to the screen that hit the error.
            // NEW_TASK is also what allows starting from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            context.startActivity(intent);
        }
    }

    /**
     * Maps each error constant to one string resource. context must not be null here, unlike in
     * setAuthRedirect, because every branch calls getResources() on it. apiError must not be null
     * either: a switch on a null enum throws NullPointerException.
     */
    public static String getMessageForError(Context context, DataHolder.Error apiError) {
        String message;

        switch (apiError) {
            case EMPTY_POST_COMMENTS_LIST:
                message = context.getResources().getString(R.string.empty_comments_list);
                break;
            case API_USER_NOT_FOUND:
                message = context.getResources().getString(R.string.user_not_found);
                break;
            case API_CANT_LOAD_QUIZ_IMAGES:
                message = context.getResources().getString(R.string.dialog_cantload_images_for_test);
                break;
            // HTTP_NOT_FOUND falls through to HTTP_BAD_REQUEST, so both show the same bad-request
            // text.
            case HTTP_NOT_FOUND:
            case HTTP_BAD_REQUEST:
                message = context.getResources().getString(R.string.http_bad_request);
                break;
            case HTTP_SERVER_ERROR:
                message = context.getResources().getString(R.string.http_server_error);
                break;
            case VALIDATION_AUTH_REQUIRED:
                message = context.getResources().getString(R.string.validation_auth_required);
                break;
            case API_INVALID_POST_ID:
                message = context.getResources().getString(R.string.api_invalid_post_id);
                break;
            case API_INVALID_FORUM_ID:
                message = context.getResources().getString(R.string.api_invalid_forum_id);
                break;
            case API_INVALID_DISCUSSION_ID:
                message = context.getResources().getString(R.string.api_invalid_discussion_id);
                break;
            case API_CANNOT_CREATE_DISCUSSION:
                message = context.getResources().getString(R.string.cannot_create_discussion);
                break;
            case API_INVALID_PARENT_POST_ID:
                message = context.getResources().getString(R.string.invalid_parent_post_id);
                break;
            case API_NOT_PART_OF_DISCUSSION:
                message = context.getResources().getString(R.string.not_part_of_discussion);
                break;
            case API_COULD_NOT_ADD:
                message = context.getResources().getString(R.string.could_not_add_post);
                break;
            case CONNECTION_PROBLEM:
                message = context.getResources().getString(R.string.http_connection_error);
                break;
            case API_QUIZ_INVALID_QUIZ_ID:
                message = context.getResources().getString(R.string.dialog_invalid_quiz_id);
                break;
            case API_QUIZ_ATTEMPT_ALREADY_CLOSED:
                message = context.getResources().getString(R.string.dialog_attempt_already_closed);
                break;
            case API_QUIZ_ATTEMPT_OVERDUED:
                message = context.getResources().getString(R.string.dialog_attempt_overdued);
                break;
            case API_QUIZ_ERROR_PROCESSING_RESPONSES:
                message = context.getResources().getString(R.string.dialog_error_processing_responses);
                break;
            case API_QUIZ_NO_PERMISSIONS:
                message = context.getResources().getString(R.string.dialog_no_permissions);
                break;
            case API_QUIZ_NOT_SUPPORTED_TYPE:
                message = context.getResources().getString(R.string.dialog_not_supported_qtype);
                break;
            case API_QUIZ_SUBMISSION_OUT_OF_SEQUENCE:
                message = context.getResources().getString(R.string.dialog_submission_out_of_sequence);
                break;
            case API_QUIZ_NOT_YOUR_ATTEMPT:
                message = context.getResources().getString(R.string.dialog_not_your_attempt);
                break;
            case API_QUIZ_FINAL_TEST_NOT_ENABLED:
                message = context.getResources().getString(R.string.dialog_final_not_enabled);
                break;
            case API_QUIZ_TIME_EXPIRE_ERROR:
                message = context.getResources().getString(R.string.dialog_time_expire_error);
                break;
            case API_QUIZ_TIME_OFFS_ERROR:
                message = context.getResources().getString(R.string.dialog_time_offs_error);
                break;
            // IO_EXCEPTION is reported with the memory_not_available text, not with the
            // connection-error text used for CONNECTION_PROBLEM.
            case IO_EXCEPTION:
                message = context.getResources().getString(R.string.memory_not_available);
                break;
            // Every constant without its own case gets the generic unexpected-error text, so each
            // path assigns message before it is returned.
            default:
                message = context.getResources().getString(R.string.dialog_unexpected_error);
                break;
        }
        return message;
    }
}
