/*
 * Runs Retrofit calls and routes each outcome to one ResponseCallback method together with a
 * Status. The executor is configured first through the setters, and then executeAsync or
 * executeSync is called. With no validator set, every successful HTTP response goes straight to
 * onResponse. The async path can also hand back a cached body before the request and store a fresh
 * one afterwards, but only when both a cache and a cache callback were set.
 */
package ru.edu.velmetia.mtimobile.rest;

import android.support.annotation.NonNull;

import java.io.IOException;
import java.net.HttpURLConnection;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RequestExecutor {

    /**
     * HTTP_* statuses describe transport and status-code outcomes, while the VALIDATION_* and
     * API_* statuses come from MtiResponseValidator reading the body.
     */
    public enum Status {
        OK,
        HTTP_BAD_REQUEST,
        HTTP_SERVER_ERROR,
        HTTP_NOT_FOUND,
        HTTP_UNKNOWN,
        HTTP_CONNECTION_PROBLEM,
        VALIDATION_BAD_FORMAT,
        VALIDATION_AUTH_REQUIRED,
        VALIDATION_UNSUPPORTED_EXCEPTION,
        API_INVALID_POST_ID,
        API_INVALID_FORUM_ID,
        API_INVALID_DISCUSSION_ID,
        API_CANNOT_CREATE_DISCUSSION,
        API_INVALID_PARENT_POST_ID,
        API_NOT_PART_OF_DISCUSSION,
        API_COULD_NOT_ADD,
        API_INCORRECT_LIKE,
        EMPTY_POST_COMMENTS_LIST
    }

    /**
     * Receives the outcome of a request; an async call that fails after being cancelled reports
     * nothing.
     */
    public interface ResponseCallback {
        void onResponse(Call call, Response response);
        void onResponseValidationError(Call call, Status status);
        void onServerError(Call call, Status status);
        void onUnknownError(Call call, Status status);
        void onConnectionProblem(Call call, Status status);
    }

    public interface CacheCallback {
        void onCacheFound(String response);
    }

    private CacheCallback cacheCallback;
    private ResponseValidator responseValidator;
    private ResponseCache responseCache;
    private boolean responseOkFlag;

    public RequestExecutor () {
    }

    public void executeAsync (Call call, @NonNull final ResponseCallback responseCallback) {
        // The cached text for the request URL is delivered synchronously, before the call is
        // enqueued, so it reaches cacheCallback ahead of any network result.
        if (responseCache != null && cacheCallback != null) {
            cacheCallback.onCacheFound(responseCache.findCache(call.request().url().toString()));
        }

        call.enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) {
                if (responseCallback == null) {
                    return;
                }

                if (response.isSuccessful()) {
                    if (responseValidator != null) {
                        // Through the scalars converter the body is a String, so toString() yields
                        // the raw text that the validator parses.
                        Status validationStatus = (Status) responseValidator.getValidationStatus(response.body ().toString());

                        if (responseValidator.validate (validationStatus)) {
                            // A body is saved only after it passes validation, and only when a
                            // validator is set; responses that are not validated are never cached.
                            if (responseCache != null && cacheCallback != null) {
                                responseCache.saveCache (call.request().url().toString(), response.body ().toString());
                            }
                            responseCallback.onResponse (call, response);
                        } else {
                            responseCallback.onResponseValidationError (call, validationStatus);
                        }
                    } else {
                        responseCallback.onResponse(call, response);
                    }

                } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                    // 404 is tested first because it also falls inside the 4xx range; for example,
                    // 403 gives HTTP_BAD_REQUEST, 503 gives HTTP_SERVER_ERROR, and an unsuccessful
                    // 3xx code gives HTTP_UNKNOWN.
                    responseCallback.onServerError(call, Status.HTTP_NOT_FOUND);
                } else if (response.code() >= 400 && response.code() < 500) {
                    responseCallback.onServerError(call, Status.HTTP_BAD_REQUEST);
                } else if (response.code() >= 500 && response.code() < 600) {
                    responseCallback.onServerError(call, Status.HTTP_SERVER_ERROR);
                } else {
                    responseCallback.onServerError(call, Status.HTTP_UNKNOWN);
                }
            }

            @Override
            public void onFailure(Call call, Throwable t) {
                // Retrofit reports cancellation through onFailure, so the isCanceled check keeps a
                // cancelled call from being reported as a connection problem.
                if (responseCallback != null && !call.isCanceled ()) {
                    responseCallback.onConnectionProblem(call, Status.HTTP_CONNECTION_PROBLEM);
                }
            }
        });
    }

    /**
     * Blocks the calling thread until the response arrives and never touches the cache; status
     * codes are sorted the same way as in executeAsync.
     */
    public void executeSync (Call call, @NonNull final ResponseCallback callback) {
        try {
            Response response = call.execute();

            if (callback == null) {
                return;
            }

            if (response.isSuccessful()) {
                if (responseValidator != null) {
                    Status validationStatus = (Status) responseValidator.getValidationStatus(response.body ().toString());

                    if (responseValidator.validate (validationStatus)) {
                        callback.onResponse (call, response);
                    } else {
                        callback.onResponseValidationError (call, validationStatus);
                    }
                } else {
                    callback.onResponse(call, response);
                }

            } else if (response.code() == HttpURLConnection.HTTP_NOT_FOUND) {
                callback.onServerError(call, Status.HTTP_NOT_FOUND);
            } else if (response.code() >= 400 && response.code() < 500) {
                callback.onServerError(call, Status.HTTP_BAD_REQUEST);
            } else if (response.code() >= 500 && response.code() < 600) {
                callback.onServerError(call, Status.HTTP_SERVER_ERROR);
            } else {
                callback.onServerError(call, Status.HTTP_UNKNOWN);
            }
        } catch (IOException e) {
            e.printStackTrace();
            // An IOException from execute becomes a connection problem; any other exception,
            // including one thrown by the validator or by a callback method, goes to
            // onUnknownError.
            callback.onConnectionProblem(call, Status.HTTP_CONNECTION_PROBLEM);
        } catch (Exception e) {
            e.printStackTrace();
            callback.onUnknownError(call, Status.HTTP_UNKNOWN);
        }

    }

    public void setResponseValidator (ResponseValidator responseValidator) {
        this.responseValidator = responseValidator;
    }

    /**
     * executeAsync uses caching only when both the cache and the callback are non-null.
     */
    public void setResponseCacher (@NonNull ResponseCache responseCache, @NonNull CacheCallback cacheCallback) {
        this.responseCache = responseCache;
        this.cacheCallback = cacheCallback;
    }
}
