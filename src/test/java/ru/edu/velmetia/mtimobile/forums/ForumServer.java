/*
 * Stands in for the app's web service in the forum tests: every request is recorded, then answered
 * from a map of canned bodies keyed by function name. The constructor takes alternating keys and
 * results, stores them through answer(), and installs a dispatcher that serves them. Tests may
 * call answer() again at any time to change later responses, and they use count() to check what
 * the app asked for.
 */
package ru.edu.velmetia.mtimobile.forums;

import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import ru.edu.velmetia.mtimobile.TestSupport;

/**
 * TestSupport's server, answering "function?param=value" before plain "function" keys (a result
 * "!code" answers with that exception; "$SERVER/" stands for its own address), and keeping every
 * request (path, then the form body).
 */
final class ForumServer {

    /**
     * Each entry is the request path, a space and the form body. The list is synchronized because
     * the dispatcher adds from server threads while tests read from the test thread.
     */
    final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    final MockWebServer server;

    /**
     * Keyed by function name, optionally with one "?param=value" qualifier; values are already
     * wrapped by TestSupport.envelope.
     */
    private final Map<String, String> bodies = new ConcurrentHashMap<>();

    ForumServer(String... keysAndResults) throws IOException {
        for (int i = 0; i < keysAndResults.length; i += 2) {
            answer(keysAndResults[i], keysAndResults[i + 1]);
        }
        // The dispatcher set just below decides every answer, replacing whatever dispatching
        // serve() sets up.
        server = TestSupport.serve(bodies);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                requests.add(request.getPath() + " " + request.getBody().readUtf8());
                Uri uri = Uri.parse(request.getPath());
                // The function is the wsfunction query parameter with the local_mtimobile_ prefix
                // removed. For example, a last_posts call looks up "last_posts".
                String function = uri.getQueryParameter("wsfunction").replace("local_mtimobile_", "");
                String body = bodies.get(function);
                for (String key : bodies.keySet()) {
                    // Splitting on ? and = turns "last_posts?page=1" into [last_posts, page, 1].
                    // Such a key overrides the plain one only when the request's page parameter is
                    // "1". Keys with more parts never match.
                    String[] k = key.split("[?=]");
                    if (k.length == 3 && k[0].equals(function) && k[2].equals(uri.getQueryParameter(k[1]))) {
                        body = bodies.get(key);
                    }
                }
                // A function with no answer gets 404. The "$SERVER/" token is replaced with this
                // server's own root URL, so bodies can point back at it.
                return body == null ? new MockResponse().setResponseCode(404)
                        : new MockResponse().setBody(body.replace("$SERVER/", server.url("/").toString()));
            }
        });
    }

    void answer(String key, String result) {
        // A result beginning with "!" becomes an exception answer: "!no_user" yields errorcode
        // no_user in place of the result. The replace only takes effect if the envelope contains
        // that exact result text.
        bodies.put(key, result.startsWith("!")
                ? TestSupport.envelope("{}").replace("\"result\":{}", "\"exception\":{\"errorcode\":\"" + result.substring(1) + "\"}")
                : TestSupport.envelope(result));
    }

    /** How many requests named this text in their path or body. */
    int count(String text) {
        int n = 0;
        // Iterating a synchronized list requires holding its lock, or a concurrent add could
        // throw.
        synchronized (requests) {
            for (String r : requests) {
                if (r.contains(text)) n++;
            }
        }
        return n;
    }

    static long now() {
        // Whole seconds since the epoch, the unit the forum timestamps in these answers use.
        return System.currentTimeMillis() / 1000;
    }
}
