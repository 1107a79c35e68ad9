/*
 * Turns the body of an HTTP-successful response into an application error, or null when it is
 * accepted. A missing login state is checked first, then a server error code is mapped to a
 * specific error, and anything else falls through to the base class. It runs only through
 * ResponseValidator.validate, which calls checkJson after the HTTP status has already passed.
 */
package ru.edu.velmetia.mtimobile.v2.arch;

import retrofit2.Response;

import ru.edu.velmetia.mtimobile.v2.model.pojo.MtiResponseInterface;

/**
 * Bound to MtiResponseInterface, whose params and jsonException accessors carry the login state
 * and the server-reported error read below.
 */
public class MtiResponseValidator extends ResponseValidator<MtiResponseInterface> {

    @Override
    protected DataHolder.Error checkJson(Response<MtiResponseInterface> response) {
        // Checked before the exception block, so a body with a zero user id or a zero
        // requestTokenActive reports VALIDATION_AUTH_REQUIRED even if it also carries an error
        // code. A body without params skips this test entirely.
        if ((response.body().getParams() != null)
                && ((response.body().getParams().getUserId() == 0) || (response.body().getParams().getRequestTokenActive() == 0))) {
            return DataHolder.Error.VALIDATION_AUTH_REQUIRED;
        }
        // A present exception object always ends validation here with some error, so success is
        // reached only when jsonException is null.
        if (response.body().getJsonException() != null) {
            // Codes are compared in order with exact, case-sensitive equals. For example
            // "invalidquizid" returns API_QUIZ_INVALID_QUIZ_ID, while "InvalidQuizId" matches no
            // branch and falls to the default below.
            if (response.body().getJsonException().getErrorcode().equals("invalidforumid")) {
                return DataHolder.Error.API_INVALID_FORUM_ID;
            } else if (response.body().getJsonException().getErrorcode().equals("invaliddiscussionid")) {
                return DataHolder.Error.API_INVALID_DISCUSSION_ID;
            } else if (response.body().getJsonException().getErrorcode().equals("invalidpostid")) {
                return DataHolder.Error.API_INVALID_POST_ID;
            } else if (response.body().getJsonException().getErrorcode().equals("cannotcreatediscussion")) {
                return DataHolder.Error.API_CANNOT_CREATE_DISCUSSION;
            } else if (response.body().getJsonException().getErrorcode().equals("invalidparentpostid")) {
                return DataHolder.Error.API_INVALID_PARENT_POST_ID;
            } else if (response.body().getJsonException().getErrorcode().equals("notpartofdiscussion")) {
                return DataHolder.Error.API_NOT_PART_OF_DISCUSSION;
            } else if (response.body().getJsonException().getErrorcode().equals("couldnotadd")) {
                return DataHolder.Error.API_COULD_NOT_ADD;
            } else if (response.body().getJsonException().getErrorcode().equals("incorrectlike")) {
                return DataHolder.Error.API_INCORRECT_LIKE;
            } else if (response.body().getJsonException().getErrorcode().equals("no_user")) {
                return DataHolder.Error.API_USER_NOT_FOUND;
            } else if (response.body().getJsonException().getErrorcode().equals("htmlexception")) {
                return DataHolder.Error.API_CUSTOM_HTML_EXCEPTION;
            } else if (response.body().getJsonException().getErrorcode().equals("final_not_enabled")) {
                return DataHolder.Error.API_QUIZ_FINAL_TEST_NOT_ENABLED;
            } else if (response.body().getJsonException().getErrorcode().equals("invalidquizid")) {
                return DataHolder.Error.API_QUIZ_INVALID_QUIZ_ID;
            } else if (response.body().getJsonException().getErrorcode().equals("nopermissions")) {
                return DataHolder.Error.API_QUIZ_NO_PERMISSIONS;
            } else if (response.body().getJsonException().getErrorcode().equals("timeexpireerror")) {
                return DataHolder.Error.API_QUIZ_TIME_EXPIRE_ERROR;
            } else if (response.body().getJsonException().getErrorcode().equals("timeoffserror")) {
                return DataHolder.Error.API_QUIZ_TIME_OFFS_ERROR;
            } else if (response.body().getJsonException().getErrorcode().equals("attemptalreadyclosed")) {
                return DataHolder.Error.API_QUIZ_ATTEMPT_ALREADY_CLOSED;
            } else if (response.body().getJsonException().getErrorcode().equals("attempt_overdued")) {
                return DataHolder.Error.API_QUIZ_ATTEMPT_OVERDUED;
            } else if (response.body().getJsonException().getErrorcode().equals("notyourattempt")) {
                return DataHolder.Error.API_QUIZ_NOT_YOUR_ATTEMPT;
            } else if (response.body().getJsonException().getErrorcode().equals("submissionoutofsequence")) {
                return DataHolder.Error.API_QUIZ_SUBMISSION_OUT_OF_SEQUENCE;
            } else if (response.body().getJsonException().getErrorcode().equals("errorprocessingresponses")) {
                return DataHolder.Error.API_QUIZ_ERROR_PROCESSING_RESPONSES;
            } else if (response.body().getJsonException().getErrorcode().equals("notsupportedqtype")) {
                return DataHolder.Error.API_QUIZ_NOT_SUPPORTED_TYPE;
            }
            // Catch-all for codes not listed above, so a new server code reaches callers as
            // UNSUPPORTED_EXCEPTION until a branch is added for it.
            return DataHolder.Error.UNSUPPORTED_EXCEPTION;
        }
        // Neither an auth problem nor an exception: the base implementation returns null, which
        // NetworkBoundDataHolder treats as success.
        return super.checkJson(response);
    }

}
