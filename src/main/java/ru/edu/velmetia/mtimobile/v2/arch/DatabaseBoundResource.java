/*
 * Wraps a LiveData source in DataHolder states. The result starts as loading with no data, and
 * each value that loadFromDb emits, null included, is then republished as success.
 */
package ru.edu.velmetia.mtimobile.v2.arch;

import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.MediatorLiveData;
import android.arch.lifecycle.Observer;
import android.support.annotation.Nullable;

public abstract class DatabaseBoundResource<Type> {
    private final MediatorLiveData<DataHolder<Type>> result = new MediatorLiveData<>();

    public DatabaseBoundResource() {
        // loadFromDb runs inside this constructor, before any subclass field initializers run, so
        // an override must not depend on subclass fields.
        result.setValue(DataHolder.loading(null));

        LiveData<Type> dbSource = loadFromDb();

        result.addSource(dbSource, new Observer<Type>() {
            @Override
            public void onChanged(@Nullable Type type) {
                result.setValue(DataHolder.success(type));
            }
        });
    }

    public LiveData<DataHolder<Type>> getAsLiveData() {
        return result;
    }

    public abstract LiveData<Type> loadFromDb();
}
