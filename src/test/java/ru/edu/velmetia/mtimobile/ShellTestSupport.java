package ru.edu.velmetia.mtimobile;

import android.content.Intent;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import ru.edu.velmetia.mtimobile.v2.arch.LmsRepository;
import ru.edu.velmetia.mtimobile.v2.database.DefaultDatabase;

/**
 * Helpers of the shell tests. Robolectric keeps an app's static fields from test to test: the database and the v2 repository
 * (which holds the first server's address) are dropped so each test starts clean.
 */
final class ShellTestSupport {

    private ShellTestSupport() {
    }

    static void resetSingletons() throws Exception {
        Field database = DefaultDatabase.class.getDeclaredField("INSTANCE");
        database.setAccessible(true);
        if (database.get(null) != null) ((DefaultDatabase) database.get(null)).close();
        database.set(null, null);
        clear(LmsRepository.class, "lmsRepository");
    }

    /** Runs the body on a thread of its own, as Room refuses the main thread. */
    static void offMainThread(Runnable body) throws Throwable {
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        thread.start();
        thread.join();
        if (failure.get() != null) throw failure.get();
    }

    /** Does the work BaseActivity.onResume queues: SyncService with its action, on a worker thread. */
    static void runSync() throws Throwable {
        final Intent intent = new Intent(SyncService.ACTION_SYNC);
        final SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
        offMainThread(() -> service.onHandleWork(intent));
    }

    private static void clear(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, null);
    }
}
