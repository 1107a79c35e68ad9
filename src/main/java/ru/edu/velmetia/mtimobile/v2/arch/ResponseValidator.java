/*
 * Maps a Retrofit response to a DataHolder error or null. The HTTP status is checked first, then a
 * body check that subclasses override, reached only for successful statuses.
 */
package ru.edu.velmetia.mtimobile.v2.arch;

import java.net.HttpURLConnection;

import retrofit2.Response;

public class ResponseValidator<T extends ResponseInterface> {

    public DataHolder.Error validate(Response<T> response) {
        DataHolder.Error error = checkHttpStatus(response);
        if (error != null) {
            return error;
        }
        return checkJson(response);
    }

    private static DataHolder.Error checkHttpStatus(Response response) {
        if (response != null) {
            if (response.isSuccessful()) {
                return null;
            } else {
                // 404 is tested before the 4xx range, so 403 gives HTTP_BAD_REQUEST, 503 gives
                // HTTP_SERVER_ERROR and 302 gives HTTP_UNKNOWN.
                if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                    return DataHolder.Error.HTTP_NOT_FOUND;
                } else if (response.code() >= 400 && response.code() < 500) {
                    return DataHolder.Error.HTTP_BAD_REQUEST;
                } else if (response.code() >= 500 && response.code() < 600) {
                    return DataHolder.Error.HTTP_SERVER_ERROR;
                }
                return DataHolder.Error.HTTP_UNKNOWN;
            }
        }
        // Reached only for a null response.
        return DataHolder.Error.UNSUPPORTED_EXCEPTION;
    }

    /**
     * The default accepts every body; subclasses return an error to reject one.
     */
    protected DataHolder.Error checkJson(Response<T> response) {
        return null;
    }

}
