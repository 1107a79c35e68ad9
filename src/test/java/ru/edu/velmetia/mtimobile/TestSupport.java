/*
 * Shared test plumbing: serve resets the app's singletons through resetApp, starts a MockWebServer
 * and points mti.server at it. The server's dispatcher picks each reply from a map the test can
 * change at any time. signIn stores the account that envelope's replies describe (user 7, token7),
 * so the app treats those replies as a live session. waitFor and offMainThread bridge the main
 * looper and worker threads.
 */
package ru.edu.velmetia.mtimobile;

import android.content.Context;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.JobIntentService;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import ru.edu.velmetia.mtimobile.downloadmanager.DownloadDataBase;
import ru.edu.velmetia.mtimobile.other.NotificationUtils;
import ru.edu.velmetia.mtimobile.v2.arch.LmsRepository;
import ru.edu.velmetia.mtimobile.v2.database.DefaultDatabase;
import ru.edu.velmetia.mtimobile.v2.database.MtiDatabaseRepository;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: a MockWebServer that the mti.server setting points the app at, answering
 * by wsfunction (or by path for files and the version check), a signed-in account, the server's
 * envelope, a wait that runs the main looper while the app's background requests finish, and a
 * reset of the app's singletons, which Robolectric keeps from test to test.
 */
public final class TestSupport {

    private TestSupport() {
    }

    /**
     * Drops the app's process-wide singletons (databases, the v2 repository that keeps the first
     * server's address, the download and notification helpers, and JobIntentService's job
     * schedulers of earlier apps), so a test starts as a new process.
     */
    public static void resetApp() {
        // Clears the map of work enqueuers that JobIntentService keeps per service class, so
        // enqueuers tied to an earlier test's app are not reused.
        ReflectionHelpers.<Map<?, ?>>getStaticField(JobIntentService.class, "sClassWorkEnqueuer").clear();
        DefaultDatabase database = ReflectionHelpers.getStaticField(DefaultDatabase.class, "INSTANCE");
        // The open database is closed before its reference is dropped, so a new one can be opened
        // cleanly by the next test.
        if (database != null) database.close();
        ReflectionHelpers.setStaticField(DefaultDatabase.class, "INSTANCE", null);
        ReflectionHelpers.setStaticField(MtiDatabaseRepository.class, "instance", null);
        ReflectionHelpers.setStaticField(LmsRepository.class, "lmsRepository", null);
        ReflectionHelpers.setStaticField(DownloadDataBase.class, "mInstance", null);
        ReflectionHelpers.setStaticField(DownloadDataBase.class, "database", null);
        // The opened flag is reset with the instance, so the next use of DownloadDataBase opens it
        // again.
        ReflectionHelpers.setStaticField(DownloadDataBase.class, "opened", false);
        ReflectionHelpers.setStaticField(NotificationUtils.class, "instance", null);
    }

    /** Runs the body on a thread of its own, as Room refuses the main thread. */
    public static void offMainThread(Runnable body) throws Throwable {
        // The worker's failure is captured and rethrown after join, so an exception or failed
        // assertion inside the body fails the calling test.
        AtomicReference<Throwable> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                body.run();
            } catch (Throwable t) {
                failure.set(t);
            }
        });
        thread.start();
        // join makes the call synchronous: the body has finished before the caller goes on.
        thread.join();
        if (failure.get() != null) throw failure.get();
    }

    /**
     * Starts a server answering each request with the body mapped to its wsfunction (without the
     * local_mtimobile_ prefix) or to its path; anything else gets a 404. The app starts anew.
     */
    public static MockWebServer serve(final Map<String, String> bodies) throws IOException {
        resetApp();
        MockWebServer server = new MockWebServer();
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                Uri uri = Uri.parse(request.getPath());
                String function = uri.getQueryParameter("wsfunction");
                // The key drops the prefix, so wsfunction=local_mtimobile_auth looks up "auth"; a
                // request with no wsfunction, such as /api/getAppVersion.php, is looked up by its
                // path.
                String key = function != null ? function.replace("local_mtimobile_", "") : uri.getPath();
                String body = bodies.get(key);
                // The map is read on every request, so a later put changes the reply; a missing
                // key gets a 404.
                return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
            }
        });
        server.start();
        // Set only after start, because the URL holds the port chosen at start.
        System.setProperty("mti.server", server.url("/").toString());
        return server;
    }

    /** Stores a signed-in account as the sign-in screen does. */
    public static void signIn(String username) {
        Context context = RuntimeEnvironment.getApplication();
        AccountManager account = AccountManager.getInstance();
        // Id 7 and token7 match the user_id and tokens in envelope, so replies built with it look
        // like this account's live session.
        account.setId(context, "7");
        account.setToken(context, "token7");
        account.setUserName(context, username);
        account.setFirstName(context, "Анна");
        account.setLastName(context, "Петрова");
    }

    /** The server's reply around a result, for a live token of user 7. */
    public static String envelope(String result) {
        // server_timestamp is the current time in seconds, and user_info lists two unread
        // help-desk subjects.
        return "{\"params\":{\"request_token\":\"token7\",\"response_token\":\"token7\",\"request_token_active\":1,"
                + "\"user_id\":7,\"page_title\":\"Заголовок\",\"back_button_title\":\"\",\"server_timestamp\":"
                + System.currentTimeMillis() / 1000
                + ",\"user_info\":{\"unviewed_news\":[],\"unread_helpdesk_subjects\":[3,4]}},\"result\":" + result + "}";
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // Each round runs the main looper, then tests the condition, then sleeps 20 ms so
        // background threads can post; after 10 s it fails with an AssertionError.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }
}
