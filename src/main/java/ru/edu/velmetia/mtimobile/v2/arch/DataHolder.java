package ru.edu.velmetia.mtimobile.v2.arch;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Result of one request. status is always set; data and error are both optional and may be present
 * together.
 */
public class DataHolder<T>
{
    public final @NonNull Status status;

    @Nullable
    public final T data;

    @Nullable
    public final Error error;

    private DataHolder(@NonNull Status status, @Nullable T data, @Nullable Error error)
    {
        this.status = status;
        this.data = data;
        this.error = error;
    }

    /**
     * The only factory that yields SUCCESS; error is always null here.
     */
    public static <T> DataHolder<T> success(@NonNull T data)
    {
        return new DataHolder<>(Status.SUCCESS, data, null);
    }

    /**
     * ERROR may still carry data, so a caller can keep showing a value it already has alongside
     * the error.
     */
    public static <T> DataHolder<T> error(@Nullable Error error, @Nullable T data)
    {
        return new DataHolder<>(Status.ERROR, data, error);
    }

    /**
     * LOADING with any data already at hand; it never carries an error.
     */
    public static <T> DataHolder<T> loading(@Nullable T data)
    {
        return new DataHolder<>(Status.LOADING, data, null);
    }

    public enum Status {LOADING, SUCCESS, ERROR}

    public enum Error {
        HTTP_BAD_REQUEST,                   // Bad request
        HTTP_SERVER_ERROR,                  // Internal server error
        HTTP_NOT_FOUND,                     // Error code 404
        HTTP_UNKNOWN,                       // Unknown HTTP error
        VALIDATION_BAD_FORMAT,
        VALIDATION_AUTH_REQUIRED,           // Authentication required
        API_INVALID_POST_ID,                // Can't find specified post
        API_INVALID_FORUM_ID,               // Can't find specified forum
        API_INVALID_DISCUSSION_ID,          // Can't find specified discussion
        API_CANNOT_CREATE_DISCUSSION,       // Cannot create new discussion
        API_INVALID_PARENT_POST_ID,         // Specified parent post isn't exists
        API_NOT_PART_OF_DISCUSSION,         // Specified parent post does not belong to a discussion
        API_COULD_NOT_ADD,                  // Post could not be stored
        API_INCORRECT_LIKE,                 // Post like error
        API_CUSTOM_HTML_EXCEPTION,
        API_USER_NOT_FOUND,
        API_QUIZ_FINAL_TEST_NOT_ENABLED,    // Final test isn't available
        API_QUIZ_INVALID_QUIZ_ID,           // Trying to start inexistent test
        API_QUIZ_NO_PERMISSIONS,            // User does not have permissions to attempt this test
        API_QUIZ_TIME_EXPIRE_ERROR,         // Time for test expired
        API_QUIZ_TIME_OFFS_ERROR,
        API_QUIZ_ATTEMPT_ALREADY_CLOSED,    // Test is completed, further attempts are not possible.
        API_QUIZ_ATTEMPT_OVERDUED,          // Test is overdue, you can not submit answers
        API_QUIZ_NOT_YOUR_ATTEMPT,          // Not your attempt
        API_QUIZ_SUBMISSION_OUT_OF_SEQUENCE,// Submitting answers out of sequence
        API_QUIZ_ERROR_PROCESSING_RESPONSES,// Error processing responses
        API_QUIZ_NOT_SUPPORTED_TYPE,
        API_CANT_LOAD_QUIZ_IMAGES,          // Can't load quiz images

        EMPTY_POST_COMMENTS_LIST,


        UNSUPPORTED_EXCEPTION,              // Operation not supported
        CONNECTION_PROBLEM,                 // Connection problem with server
        IO_EXCEPTION
    }
}
