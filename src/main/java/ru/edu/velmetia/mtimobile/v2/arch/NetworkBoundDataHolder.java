/*
 * Runs one data request and publishes its progress as LiveData of DataHolder values: loading
 * first, then success or error. Without caching it goes straight to the network. With caching it
 * reads the database once and asks shouldFetch whether to refresh. A refresh shows cached data as
 * loading, validates the Retrofit reply, saves it on a background thread and republishes from a
 * fresh query. Everything starts from the constructor, so subclass hooks run before any subclass
 * constructor body.
 */
package ru.edu.velmetia.mtimobile.v2.arch;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.MutableLiveData;
import android.arch.lifecycle.Observer;
import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.google.gson.JsonSyntaxException;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import ru.edu.velmetia.mtimobile.utils.Logger;

public abstract class NetworkBoundDataHolder<RequestType> {
    private final MediatorLiveData<DataHolder<RequestType>> result = new MediatorLiveData<>();

    public NetworkBoundDataHolder() {
        result.setValue(DataHolder.<RequestType>loading(null));
        if (shouldCache()) {
            final LiveData<RequestType> dbLiveData = loadFromDb();
            result.addSource(dbLiveData, new Observer<RequestType>() {
                @Override
                public void onChanged(@Nullable RequestType data) {
                    // The first emission is only used to decide, so the source is dropped to keep
                    // this observer from running again on later database changes.
                    result.removeSource(dbLiveData);
                    if (shouldFetch(data)) {
                        fetchFromNetwork(dbLiveData);
                    } else {
                        // Re-adding the same LiveData with a new observer makes the mediator
                        // deliver its current value again. The data already loaded is therefore
                        // published as success, and every later change follows.
                        result.addSource(dbLiveData, new Observer<RequestType>() {
                            @Override
                            public void onChanged(@Nullable RequestType newData) {
                                result.setValue(DataHolder.success(newData));
                            }
                        });
                    }
                }
            });
        } else {
            // This LiveData is never set, so getValue() returns null and error results carry no
            // data.
            fetchFromNetwork(new MutableLiveData<RequestType>());
        }
    }

    protected ResponseValidator getValidator() {
        return null;
    }

    /**
     * @return определяет, нужно ли хранить результат в БД
     */
    protected boolean shouldCache() {
        return false;
    }

    /**
     * Проверяет, необходимо ли обновлять данные. Вызвается, если нужно проверить хранятся ли данные в БД
     *
     * @param data данные, хранящиеся в БД
     * @return true, если данные нужно обновить
     */
    protected boolean shouldFetch(RequestType data) {
        return true;
    }

    /**
     * dbLiveData is the database source while caching. Its last value is attached to error
     * results, so a failed refresh can still show cached data.
     */
    private void fetchFromNetwork(final LiveData<RequestType> dbLiveData) {
        LiveData<RequestType> apiResponse = new MutableLiveData<>();
        if (shouldCache()) {
            // While the request runs, DB content is re-emitted as loading so the screen can show
            // cached data. The answer removes this source, so it cannot override what follows.
            result.addSource(dbLiveData, new Observer<RequestType>() {
                @Override
                public void onChanged(@Nullable RequestType newData) {
                    result.setValue(DataHolder.loading(newData));
                }
            });
        }
        // On Android, Retrofit delivers both callbacks on the main thread, which setValue on the
        // mediator requires.
        createCall().enqueue(new Callback<RequestType>() {
            @Override
            public void onResponse(Call<RequestType> call, Response<RequestType> response) {
                // Removing the loading source first keeps a late database emission from replacing
                // the outcome set below.
                result.removeSource(dbLiveData);
                Logger.log(getClass().getSimpleName(), call.request().url().toString());
                if (getValidator() != null) {
                    DataHolder.Error error = getValidator().validate(response);
                    if (error != null) {
                        result.setValue(DataHolder.<RequestType>error(error, dbLiveData.getValue()));
                    } else {
                        if (shouldCache()) {
                            // The body is not published directly. It is saved, then re-read, so
                            // subscribers see what loadFromDb returns.
                            cacheAndReInit(response);
                        } else {
                            result.setValue(DataHolder.success(response.body()));
                        }
                    }
                } else {
                    if (shouldCache()) {
                        cacheAndReInit(response);
                    } else {
                        result.setValue(DataHolder.success(response.body()));
                    }
                }
            }

            @Override
            public void onFailure(Call<RequestType> call, Throwable t) {
                result.removeSource(dbLiveData);
                // Gson throws JsonSyntaxException when the body cannot be parsed into RequestType.
                // Every other failure, such as an I/O error, counts as CONNECTION_PROBLEM.
                if (t instanceof JsonSyntaxException) {
                    result.setValue(DataHolder.<RequestType>error(DataHolder.Error.UNSUPPORTED_EXCEPTION, dbLiveData.getValue()));
                } else {
                    result.setValue(DataHolder.<RequestType>error(DataHolder.Error.CONNECTION_PROBLEM, dbLiveData.getValue()));
                }
            }
        });
    }

    private void cacheAndReInit(final Response<RequestType> response) {
        // saveCallResult runs on the AsyncTask worker thread. onPostExecute returns to the main
        // thread, where the mediator may be changed.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... voids) {
                saveCallResult(response.body());
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                // A new query from loadFromDb is observed, not the original dbLiveData. It is
                // never removed, so each later change to the saved data is published as success.
                result.addSource(loadFromDb(), new Observer<RequestType>() {
                    @Override
                    public void onChanged(@Nullable RequestType newData) {
                        result.setValue(DataHolder.success(newData));
                    }
                });
            }
        }.execute();
    }

    protected abstract void saveCallResult(RequestType item);

    protected abstract Call<RequestType> createCall();

    public final LiveData<DataHolder<RequestType>> getAsLiveData() {
        return result;
    }

    /**
     * Called once in the constructor when caching is on, and again after every save.
     */
    protected abstract LiveData<RequestType> loadFromDb();

}
