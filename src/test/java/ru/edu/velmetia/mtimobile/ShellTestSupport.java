/*
 * Runs SyncService's sync work synchronously, as BaseActivity.onResume would queue it, on a worker
 * thread because the database refuses the main thread.
 */
package ru.edu.velmetia.mtimobile;

import android.content.Intent;

import org.robolectric.Robolectric;

/**
 * Helper of the shell tests.
 */
final class ShellTestSupport {

    private ShellTestSupport() {
    }

    /** Does the work BaseActivity.onResume queues: SyncService with its action, on a worker thread. */
    static void runSync() throws Throwable {
        final Intent intent = new Intent(SyncService.ACTION_SYNC);
        final SyncService service = Robolectric.buildService(SyncService.class, intent).create().get();
        // onHandleWork is called directly, and offMainThread joins the thread and rethrows its
        // failure in the test.
        TestSupport.offMainThread(() -> service.onHandleWork(intent));
    }
}
