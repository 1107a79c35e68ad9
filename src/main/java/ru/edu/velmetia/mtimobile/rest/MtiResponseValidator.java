/*
 * Turns the server's JSON envelope into a RequestExecutor.Status. getValidationStatus checks in a
 * fixed order: first the shape of the envelope, then the authorization fields inside params, then
 * the exception's error code. validate accepts only OK, so every other status reaches the caller
 * as a validation error.
 */
package ru.edu.velmetia.mtimobile.rest;

import com.google.gson.Gson;

import org.json.JSONObject;

import ru.edu.velmetia.mtimobile.v2.model.pojo.JsonException;
import ru.edu.velmetia.mtimobile.model.pojo.Params;
import ru.edu.velmetia.mtimobile.utils.Logger;

public class MtiResponseValidator implements ResponseValidator {

    @Override
    public boolean validate (Enum status) {
        return status == RequestExecutor.Status.OK;
    }

    @Override
    public Enum getValidationStatus(String response) {
        Logger.log (getClass().getSimpleName (), response);

        try {
            JSONObject objResponse = new JSONObject(response);

            String result = objResponse.optString("result", null);
            String params = objResponse.optString("params", null);
            String exception = objResponse.optString("exception", null);

            // A body needs params plus at least one of result or exception; for example, a body
            // with result but no params returns VALIDATION_BAD_FORMAT.
            if ((result == null && exception == null) || params == null) {
                return RequestExecutor.Status.VALIDATION_BAD_FORMAT;
            }

            Params ResultParams = new Gson().fromJson(params, Params.class);

            // Authorization is checked before the exception, so a zero user id or inactive token
            // wins even when the server also reported an error code.
            if (ResultParams.getUserId() == 0 || ResultParams.getRequestTokenActive() == 0) {
                return RequestExecutor.Status.VALIDATION_AUTH_REQUIRED;
            }

            if (exception != null) {
                JsonException resultException = new Gson().fromJson(exception, JsonException.class);

                // Known error codes map one-to-one onto API_* statuses, so errorcode invalidpostid
                // gives API_INVALID_POST_ID; any other code yields
                // VALIDATION_UNSUPPORTED_EXCEPTION.
                if (resultException.getErrorcode().equals("invalidforumid")) {
                    return RequestExecutor.Status.API_INVALID_FORUM_ID;
                } else if (resultException.getErrorcode().equals("invaliddiscussionid")) {
                    return RequestExecutor.Status.API_INVALID_DISCUSSION_ID;
                } else if (resultException.getErrorcode().equals("invalidpostid")) {
                    return RequestExecutor.Status.API_INVALID_POST_ID;
                } else if (resultException.getErrorcode().equals("cannotcreatediscussion")) {
                    return RequestExecutor.Status.API_CANNOT_CREATE_DISCUSSION;
                } else if (resultException.getErrorcode().equals("invalidparentpostid")) {
                    return RequestExecutor.Status.API_INVALID_PARENT_POST_ID;
                } else if (resultException.getErrorcode().equals("notpartofdiscussion")) {
                    return RequestExecutor.Status.API_NOT_PART_OF_DISCUSSION;
                } else if (resultException.getErrorcode().equals("couldnotadd")) {
                    return RequestExecutor.Status.API_COULD_NOT_ADD;
                } else if (resultException.getErrorcode().equals("incorrectlike")) {
                    return RequestExecutor.Status.API_INCORRECT_LIKE;
                } else {
                    return RequestExecutor.Status.VALIDATION_UNSUPPORTED_EXCEPTION;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return RequestExecutor.Status.VALIDATION_BAD_FORMAT;
        }

        return RequestExecutor.Status.OK;
    }
}
