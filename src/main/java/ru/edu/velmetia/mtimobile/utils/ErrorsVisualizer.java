/*
 * Turns a RequestExecutor.Status into something the user sees: getErrorMessage maps each status to
 * a string resource, and setTextViewErrorText and showErrorToast show that text in a TextView or a
 * long Toast. enableAuthRedirect restarts the app at AuthActivity when the status says
 * authentication is required. The three display and redirect methods return without doing anything
 * on a null context, while getErrorMessage reads context and status directly.
 */
package ru.edu.velmetia.mtimobile.utils;

import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;
import android.widget.Toast;

import ru.edu.velmetia.mtimobile.AuthActivity;
import ru.edu.velmetia.mtimobile.R;
import ru.edu.velmetia.mtimobile.rest.RequestExecutor;

@SuppressWarnings("unused")
public class ErrorsVisualizer {
    public static void enableAuthRedirect(Context context, RequestExecutor.Status status) {
        if (context == null) {
            return;
        }

        // Only VALIDATION_AUTH_REQUIRED redirects; any other status leaves the current screen
        // alone.
        if (status == RequestExecutor.Status.VALIDATION_AUTH_REQUIRED) {
            Intent intent = new Intent(context, AuthActivity.class);
            intent.setAction("mti_mobile_re_login");
            // NEW_TASK together with CLEAR_TASK empties the existing back stack, so AuthActivity
            // becomes the only screen and Back cannot return to the screens that were open.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // The cast is a precondition: passing any Context that is not an AppCompatActivity,
            // such as an application context, throws ClassCastException here.
            AppCompatActivity activity = (AppCompatActivity) context;
            activity.startActivity(intent);
        }
    }

    public static void setTextViewErrorText(Context context, TextView textView, RequestExecutor.Status status) {
        if (context == null) {
            return;
        }

        // Once context is non-null, textView must be non-null too.
        textView.setText(getErrorMessage(context, status));

        // The empty-comments status gets light grey text, and every other status gets black.
        if (status == RequestExecutor.Status.EMPTY_POST_COMMENTS_LIST) {
            textView.setTextColor(context.getResources().getColor(R.color.color_grey_light));
        } else {
            textView.setTextColor(context.getResources().getColor(android.R.color.black));
        }
    }

    public static void showErrorToast(Context context, RequestExecutor.Status status) {
        if (context == null) {
            return;
        }

        Toast.makeText(context, getErrorMessage(context, status), Toast.LENGTH_LONG).show();
    }

    /**
     * Both arguments must be non-null, because a switch on a null enum throws
     * NullPointerException.
     */
    public static String getErrorMessage(Context context, RequestExecutor.Status status) {
        String result;

        // Several statuses share text. API_INCORRECT_LIKE, HTTP_NOT_FOUND and HTTP_BAD_REQUEST all
        // use http_bad_request. VALIDATION_UNSUPPORTED_EXCEPTION, HTTP_UNKNOWN and the default
        // case all use dialog_unexpected_error, so a status added later without its own case falls
        // back to that generic text.
        switch (status) {
            case VALIDATION_BAD_FORMAT:
                result = context.getString(R.string.dialog_wrong_server_response_text);
                break;
            case VALIDATION_AUTH_REQUIRED:
                result = context.getString(R.string.validation_auth_required);
                break;
            case VALIDATION_UNSUPPORTED_EXCEPTION:
                result = context.getString(R.string.dialog_unexpected_error);
                break;
            case API_INVALID_DISCUSSION_ID:
                result = context.getString(R.string.api_invalid_discussion_id);
                break;
            case API_INVALID_POST_ID:
                result = context.getString(R.string.api_invalid_post_id);
                break;
            case API_INCORRECT_LIKE:
                result = context.getString(R.string.http_bad_request);
                break;
            case API_CANNOT_CREATE_DISCUSSION:
                result = context.getString(R.string.cannot_create_discussion);
                break;
            case API_NOT_PART_OF_DISCUSSION:
                result = context.getString(R.string.not_part_of_discussion);
                break;
            case API_INVALID_FORUM_ID:
                result = context.getString(R.string.api_invalid_forum_id);
                break;
            case API_INVALID_PARENT_POST_ID:
                result = context.getString(R.string.invalid_parent_post_id);
                break;
            case API_COULD_NOT_ADD:
                result = context.getString(R.string.could_not_add_post);
                break;
            case HTTP_CONNECTION_PROBLEM:
                result = context.getString(R.string.http_connection_error);
                break;
            case HTTP_SERVER_ERROR:
                result = context.getString(R.string.http_server_error);
                break;
            case HTTP_NOT_FOUND:
            case HTTP_BAD_REQUEST:
                result = context.getString(R.string.http_bad_request);
                break;
            case HTTP_UNKNOWN:
                result = context.getString(R.string.dialog_unexpected_error);
                break;
            case EMPTY_POST_COMMENTS_LIST:
                result = context.getString(R.string.empty_comments_list);
                break;
            default:
                result = context.getString(R.string.dialog_unexpected_error);
                break;
        }
        return result;
    }
}
